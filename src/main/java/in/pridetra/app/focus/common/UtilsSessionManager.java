/*
 * Keeps the login flag, name and email in the private "LoginSession" preferences.
 * createLoginSession sets them, isLoggedIn reads the flag, and logoutUser wipes them and sends the
 * user to the login screen.
 */
package in.pridetra.app.focus.common;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import in.pridetra.app.focus.activity.Login_acitivity;

/**
 * Login session kept in SharedPreferences.
 */
public class UtilsSessionManager {

    private static final String PREF_NAME = "LoginSession";
    private static final String IS_LOGIN = "IsLoggedIn";
    private static final String KEY_NAME = "name";
    private static final String KEY_EMAIL = "email";

    private final Context context;
    private final SharedPreferences pref;

    public UtilsSessionManager(Context context) {
        this.context = context;
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void createLoginSession(String name, String email) {
        // commit writes synchronously, so the flag is already stored when this returns.
        pref.edit().putBoolean(IS_LOGIN, true).putString(KEY_NAME, name).putString(KEY_EMAIL, email).commit();
    }

    public boolean isLoggedIn() {
        // False until a session is created, and false again after logoutUser clears the file.
        return pref.getBoolean(IS_LOGIN, false);
    }

    /**
     * Clears the session and returns to the login screen, closing every other screen.
     */
    public void logoutUser() {
        // clear removes every key in this preferences file, not just the flag.
        pref.edit().clear().commit();
        Intent intent = new Intent(context, Login_acitivity.class);
        // NEW_TASK is required when the context is not an activity; CLEAR_TASK removes the screens
        // below, so back cannot return to them.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
