/*
 * Builds complete request URLs for the API. Login and logout wrap their data in a JSON envelope
 * holding a command code c, a payload p, t, a token and a UTC timestamp ct, then URL-encode it as
 * the data parameter; upload instead appends content to the upload address as is.
 */
package in.pridetra.app.focus.retrofit;

import android.util.Log;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONObject;

public class JsonRequest {

    /**
     * Overwritten by each login or logout call, so one instance must not be shared by concurrent
     * callers.
     */
    JSONObject jsonObj ,jsonObjP;

    String jsonRequest;

    private static final String TAG ="JsonRequest";

    public String makeuploadrequest(String content) {

        try {
                        jsonRequest = Constants.Upload_URL  +  content;
        }
        catch (Exception e) {
            Log.e(TAG, "Error is :JsonRequest :" +e.getMessage());
        }
        return jsonRequest;
    }

    public String makeLoginJson(String username, String password, String token )  {

        String timestamp="";

        try {
            // A new formatter is made per call; the quoted Z is a literal, made true by setting
            // the zone to UTC.
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp= utc.format(new Date());
            jsonObjP = new JSONObject();

            jsonObjP.put("username", username);
            jsonObjP.put("password", password);

            jsonObj = new JSONObject();

            jsonObj.put(Constants.KEY_C,"1");
            jsonObj.put(Constants.KEY_P, jsonObjP);
            jsonObj.put(Constants.KEY_T,"0");
            jsonObj.put(Constants.KEY_TOK, token);
            jsonObj.put(Constants.KEY_CT,timestamp);

            // Gives URL, then "&controller=login&data=" and the encoded JSON, so the query starts
            // "?&".
            return Constants.URL + "&" + Constants.CONTROLLER_CAP + Constants.CONTROL_LOGIN
                    + Constants.DATA +  URLEncoder.encode(jsonObj.toString(), "UTF-8");

        } catch (Exception e) {
            // Any failure yields an empty string rather than a URL.
            Log.i(TAG, e.getMessage());
            return "";
        }
    }

    public String makeLogoutJson(String token )  {

        String timestamp="";

        try {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            timestamp= utc.format(new Date());
            jsonObjP = new JSONObject();

            jsonObj = new JSONObject();

            // Logout uses the same controller as login; only c, 2 here instead of 1, tells them
            // apart.
            jsonObj.put(Constants.KEY_C,"2");
            jsonObj.put(Constants.KEY_P, jsonObjP);
            jsonObj.put(Constants.KEY_T,"0");
            jsonObj.put(Constants.KEY_TOK, token);
            jsonObj.put(Constants.KEY_CT,timestamp);

            return Constants.URL + "&" + Constants.CONTROLLER_CAP + Constants.CONTROL_LOGIN
                    + Constants.DATA +  URLEncoder.encode(jsonObj.toString(), "UTF-8");

        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            return "";
        }
    }

}
