/*
 * Shows a username and password form, sends the credentials to the login service, and on success
 * stores the response's getP() payload and opens the main screen. A button tap checks connectivity
 * first. callLoginfunc then validates the fields, shows a progress dialog and sends the JSON
 * request through mainMethod.callRetrofit, where the response's S and R codes pick the outcome. A
 * successful, stored login sends an ACTION_DONE broadcast back to this activity, and its receiver
 * creates the session. Three receivers are registered in onCreate and released in onDestroy, and
 * two of them re-enable the form when their broadcasts arrive.
 */
package in.pridetra.app.focus.activity;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import in.pridetra.app.focus.Model.LoginPojo;
import in.pridetra.app.focus.R;
import in.pridetra.app.focus.common.Database;
import in.pridetra.app.focus.common.UtilsSessionManager;
import in.pridetra.app.focus.internetconnection.ConnectionDetector;
import in.pridetra.app.focus.retrofit.ApiService;
import in.pridetra.app.focus.retrofit.JsonRequest;
import in.pridetra.app.focus.retrofit.RetroClient;
import in.pridetra.app.focus.retrofit.mainMethod;
import in.pridetra.app.focus.retrofit.retrofitResponse;

public class Login_acitivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG ="Login_activity" ;
    EditText usernameEdt;
    EditText passwordedt;
    Button loginbtn;
    ProgressBar progressBar;
    private LoginPojo loginPojo;

    JsonRequest jsonRequest;
    /**
     * Created in onCreate, and the ACTION_DONE receiver writes the session through it.
     */
    private UtilsSessionManager sessionManager;
    /**
     * A new instance is created for each login attempt in callLoginfunc, and the response callback
     * uses it to store the payload.
     */
    Database database;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        sessionManager=new UtilsSessionManager(this);
        // Receivers are registered here and unregistered in onDestroy; the two calls must stay
        // paired, or unregisterReceiver throws.
        ContextCompat.registerReceiver(this, broadcastReceiverLogin, new IntentFilter("ACTION_DONE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiverLoginMessage, new IntentFilter("LOGIN_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(this, broadcastReceiverLoginError, new IntentFilter("ERRR_MSG"), ContextCompat.RECEIVER_NOT_EXPORTED);
        progressBar=findViewById(R.id.progresslogin);
        usernameEdt =findViewById(R.id.text_username);
        passwordedt =findViewById(R.id.text_password);
        loginbtn =findViewById(R.id.btn_login);
        // The bar starts hidden and is hidden again by each receiver below.
        progressBar.setVisibility(View.INVISIBLE);
        loginbtn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.btn_login:
                // Connectivity is checked before each attempt, so a tap while offline only shows a
                // toast and sends no request.
                boolean network=new ConnectionDetector(Login_acitivity.this).isConnectingToInternet();

                if (network)
                {
                    callLoginfunc();
                }
                else
                {
                    Toast.makeText(getApplicationContext(),"Internet not available",Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    // Hides the soft keyboard when touching outside the focused EditText
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        View view = getCurrentFocus();

        if (view != null &&   (ev.getAction() == MotionEvent.ACTION_UP   || ev.getAction() == MotionEvent.ACTION_MOVE)   &&   view instanceof EditText  &&  !view.getClass().getName().startsWith("android.webkit.")){
            int scrcoords[] = new int[2];
            view.getLocationOnScreen(scrcoords);
            // Converts the raw screen touch into the focused view's parent coordinates. For a view
            // with left 20 whose screen x is 50, a raw x of 40 gives 40 + 20 - 50 = 10. That is
            // left of 20, so the touch counts as outside.
            float x = ev.getRawX() + view.getLeft() - scrcoords[0];
            float y = ev.getRawY() + view.getTop() - scrcoords[1];
            // A touch outside the field's bounds hides the keyboard, and the event is still
            // dispatched below either way, so the tap also reaches its target.
            if (x < view.getLeft() || x > view.getRight()   || y < view.getTop() || y > view.getBottom())
                ((InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE))   .hideSoftInputFromWindow(getWindow().getDecorView().getApplicationWindowToken(), 0);
        }
        return super.dispatchTouchEvent(ev);
    }

    public void callLoginfunc()
    {
        // Both fields are trimmed first, so input made only of spaces counts as empty and reaches
        // the setError branches.
        String username=usernameEdt.getText().toString().trim();
        String password=passwordedt.getText().toString().trim();

        if ((username!=null) && (username.length()>0) && (!username.isEmpty()) && (password!=null) && (password.length()>0) && (!password.isEmpty()))
        {
            jsonRequest=new JsonRequest();
            database=new Database(this);
            ApiService apiService=RetroClient.getApiService();
            final ProgressDialog dialog = new ProgressDialog(this);
            dialog.setTitle("Login..");
            dialog.setMessage("Please wait...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            String requestlogin=jsonRequest.makeLoginJson(username, password, "");
            mainMethod.callRetrofit(apiService.getLogin(requestlogin), new retrofitResponse<LoginPojo>() {
                @Override
                public void onSuccessResponse(final LoginPojo response) {

                    // The dialog is dismissed first in both callbacks, so it closes whatever the
                    // response holds.
                    dialog.dismiss();
                    try
                    {
                        // S 0 with R 1 is the only success case. S 1 pairs with R 99, 2 or 3 for
                        // the known failures, and any other combination is reported as an invalid
                        // link.
                        if ((response.getS()==0) && (response.getR()==1))
                        {
                            // When addLoginData returns false, no ACTION_DONE broadcast goes out
                            // and no session is created, though the toast and navigation below
                            // still run.
                            boolean inserdata = database.addLoginData(response.getP());
                            if (inserdata) {
                                Log.e("TAG", "responselogin=" + response.getP());
                                Intent intent = new Intent("ACTION_DONE");
                                // setPackage limits delivery to this app, matching the receiver
                                // registered as not exported.
                                intent.setPackage(getPackageName());
                                intent.putExtra("LOGIN_DONE", "1");
                                sendBroadcast(intent);
                            }
                            Toast.makeText(getApplicationContext(), "Login Successfull...", Toast.LENGTH_SHORT).show();
                            usernameEdt.setText("");
                            passwordedt.setText("");
                            Intent intent = new Intent(Login_acitivity.this, MainActivity.class);
                            // The receivers stay registered until this activity is destroyed, so
                            // the broadcast still arrives after it pauses.
                            startActivity(intent);
                        }
                        else if ((response.getS()==1) && (response.getR()==99))
                        {
                            Toast.makeText(getApplicationContext(),"session Expired",Toast.LENGTH_SHORT).show();
                        }
                        else if ((response.getS()==1) && (response.getR()==2))
                        {
                            // Relies on getP() being non-null here; a null is caught below,
                            // which shows "Login Failure".
                            Toast.makeText(getApplicationContext(),response.getP().getMessage(),Toast.LENGTH_SHORT).show();
                        }
                        else if ((response.getS()==1) && (response.getR()==3))
                        {
                            Toast.makeText(getApplicationContext(),"Data Not Available",Toast.LENGTH_SHORT).show();
                        }
                        else{
                            Toast.makeText(getApplicationContext(),"Invalid Link",Toast.LENGTH_SHORT).show();
                        }


                    }
                    catch (Exception e)
                    {
                        // Exceptions thrown anywhere in the branches above end here, so the user
                        // sees Login Failure instead of the callback failing.
                        Log.e(TAG, "JSON ERROR in:" + e.getMessage());
                        Toast.makeText(Login_acitivity.this, "Login Failure", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onfailure(String message) {
                    // The failure message is logged, and the user sees the same Login Failure
                    // toast as for an exception above.
                    dialog.dismiss();
                    Log.e("TAG", "errr=="+message.toString());
                    Toast.makeText(Login_acitivity.this, "Login Failure", Toast.LENGTH_SHORT).show();

                }
            });


        }
        else if (username.length()==0)
        {
            // Only the first empty field gets an error, so an empty username is flagged even when
            // the password is empty too.
            usernameEdt.setError("Please enter username");
        }
        else if (password.length()==0)
        {
            passwordedt.setError("Please enter password");
        }
        else
        {
            Toast.makeText(this,"Please enter credentials",Toast.LENGTH_SHORT).show();
        }

    }
    @Override
    protected void onResume() {

        // Checked on every return to the screen, so the warning repeats each time the activity
        // resumes while offline.
        boolean network=new ConnectionDetector(Login_acitivity.this).isConnectingToInternet();

        if (!network)
        {
            Toast.makeText(Login_acitivity.this,"Internet connection is not available",Toast.LENGTH_SHORT).show();
        }
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        unregisterReceiver(broadcastReceiverLogin);
        unregisterReceiver(broadcastReceiverLoginMessage);
        unregisterReceiver(broadcastReceiverLoginError);
        super.onDestroy();
    }
    /**
     * Reacts to LOGIN_MSG by hiding the progress bar and re-enabling the button and both fields,
     * and it ignores the intent's contents.
     */
    BroadcastReceiver broadcastReceiverLoginMessage = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            progressBar.setVisibility(View.INVISIBLE);
            loginbtn.setEnabled(true);
            usernameEdt.setEnabled(true);
            passwordedt.setEnabled(true);
        }
    };
    /**
     * Reacts to ERRR_MSG the same way as the LOGIN_MSG receiver, so both outcomes return the form
     * to an editable state.
     */
    BroadcastReceiver broadcastReceiverLoginError = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            progressBar.setVisibility(View.INVISIBLE);
            loginbtn.setEnabled(true);
            usernameEdt.setEnabled(true);
            passwordedt.setEnabled(true);
        }
    };
    BroadcastReceiver broadcastReceiverLogin = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // A missing LOGIN_DONE extra makes equals throw on null, and the catch below only
                // prints the stack trace, so no session is created.
                String login_done=intent.getStringExtra("LOGIN_DONE");
                if (login_done.equals("1"))
                {
                    progressBar.setVisibility(View.INVISIBLE);
                    // Runs when the broadcast sent after a stored login arrives, and the session
                    // values are fixed strings, not the entered username.
                    sessionManager.createLoginSession("LEMS","LEMS");
                    Log.e("TAG", "Login_done");
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    };
    /**
     * Only logs the new state and does not touch the form.
     */
    public void onNetworkConnectionChanged(boolean isConnected) {
        if (isConnected) {
            Log.e("TAG", "network available");
        } else {
            Log.e("TAG", "network not available");
        }
    }
    @Override
    public void onBackPressed() {
        // Back does not leave this screen directly, because the dialog asks first.
        AlertDialog.Builder alertDialog=new AlertDialog.Builder(this);
        alertDialog.setTitle("Alert");
        alertDialog.setMessage("Do you want to exit from app?");
        alertDialog.setPositiveButton("yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // finishAffinity closes this activity and any below it in the task with the same
                // affinity, so tapping yes exits the app's stack rather than just this screen.
                finishAffinity();

            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert=alertDialog.create();
        alert.show();
    }
}
