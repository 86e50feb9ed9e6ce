package in.pridetra.app.focus.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class mainMethod {


    // call api

    public static <T>void callRetrofit(Call<T> call, retrofitResponse listener) {


        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {

                T resObj=response.body();

                listener.onSuccessResponse(resObj);

            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                listener.onfailure(t.toString());
            }

        });
    }

}
