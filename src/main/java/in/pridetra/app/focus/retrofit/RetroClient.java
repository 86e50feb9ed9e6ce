package in.pridetra.app.focus.retrofit;

import android.os.Handler;
import android.os.Looper;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Builds the ApiService. Every call passes its full address (see Constants); when the system
 * property "focus.server" is set (for example http://127.0.0.1:8080), requests go to that scheme,
 * host and port instead, with path and query unchanged.
 */
public class RetroClient {

    /**
     * Retrofit requires a base URL even when each call passes its own full address.
     */
    private static final String ROOT_URL = "https://api.service.example/";

    private static Retrofit getRetrofitInstance() {
        OkHttpClient.Builder client = new OkHttpClient.Builder();
        String server = System.getProperty("focus.server");
        if (server != null && server.length() > 0) {
            // HttpUrl.get throws IllegalArgumentException on a malformed value, so building the
            // service fails.
            final HttpUrl target = HttpUrl.get(server);
            // Only scheme, host and port are swapped. The path, query and other headers of each
            // request pass through untouched.
            client.addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                    .url(chain.request().url().newBuilder()
                            .scheme(target.scheme()).host(target.host()).port(target.port()).build())
                    .build()));
        }
        Handler mainThread = new Handler(Looper.getMainLooper());
        return new Retrofit.Builder()
                .baseUrl(ROOT_URL)
                .client(client.build())
                .callbackExecutor(mainThread::post)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }

    public static ApiService getApiService() {
        // Builds a new client each time, so a changed focus.server property takes effect on the
        // next call.
        return getRetrofitInstance().create(ApiService.class);
    }
}
