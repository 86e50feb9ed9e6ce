package in.pridetra.app.focus.retrofit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class mainMethod {


    // call api

    public static <T>void callRetrofit(Call<T> call, retrofitResponse listener) {


        // Asynchronous. On Android, Retrofit delivers these callbacks on the main thread.
        call.enqueue(new Callback<T>() {
            @Override
            public void onResponse(Call<T> call, Response<T> response) {

                T resObj=response.body();

                // An HTTP error status has no body to hand on: it is reported as a failure.
                if (response.isSuccessful()) {
                    listener.onSuccessResponse(resObj);
                } else {
                    // For example, "404 Not Found".
                    listener.onfailure(response.code() + " " + response.message());
                }

            }

            @Override
            public void onFailure(Call<T> call, Throwable t) {
                // Network and conversion errors arrive here as the throwable's text.
                listener.onfailure(t.toString());
            }

        });
    }

}
