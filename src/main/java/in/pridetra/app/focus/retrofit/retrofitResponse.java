/*
 * Callback pair: one receives the parsed body, the other an error text.
 */
package in.pridetra.app.focus.retrofit;

public interface retrofitResponse<T> {

    void onSuccessResponse(T job);

    void onfailure(String error);
}
