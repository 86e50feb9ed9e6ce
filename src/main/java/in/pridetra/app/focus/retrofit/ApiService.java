/*
 * Retrofit POST endpoints that take their whole address, query string included, from the caller
 * through @Url and send no body.
 */
package in.pridetra.app.focus.retrofit;

import in.pridetra.app.focus.Model.LoginPojo;
import in.pridetra.app.focus.Model.logoutPojo;

import retrofit2.Call;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {
    @POST
    Call<LoginPojo> getLogin(@Url String url);

    @POST
    Call<logoutPojo> getLogout(@Url String url);

    @POST
    Call<String> getUpload(@Url String url);

}
