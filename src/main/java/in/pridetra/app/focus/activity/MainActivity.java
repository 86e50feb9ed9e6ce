/*
 * Shows the home screen after login: a two-column grid of four tiles whose clicks open the
 * download, upload or settings screens, or start logout. On creation it starts and binds the
 * BlueComms service, keeps the bound instance in mServer, and fills a greeting from the stored
 * login record. Logout runs a chain in fixed order. Zero-length files are removed from the
 * Constants.folder_URL folder, then the remaining names are checked by the digit before their
 * extension. The folder must end up empty and internet must be reachable. Only then is the logout
 * request sent and the local tables and session cleared.
 */
package in.pridetra.app.focus.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Adapter.RecyclerViewAdapter;
import in.pridetra.app.focus.Model.DataModel;
import in.pridetra.app.focus.Model.LoginPojo;
import in.pridetra.app.focus.Model.logoutPojo;
import in.pridetra.app.focus.R;
import in.pridetra.app.focus.common.BlueComms;
import in.pridetra.app.focus.common.Database;
import in.pridetra.app.focus.common.GridSpacingItemDecoration;
import in.pridetra.app.focus.common.UtilsSessionManager;
import in.pridetra.app.focus.internetconnection.ConnectionDetector;
import in.pridetra.app.focus.retrofit.ApiService;
import in.pridetra.app.focus.retrofit.Constants;
import in.pridetra.app.focus.retrofit.JsonRequest;
import in.pridetra.app.focus.retrofit.RetroClient;
import in.pridetra.app.focus.retrofit.mainMethod;
import in.pridetra.app.focus.retrofit.retrofitResponse;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MainActivity extends AppCompatActivity implements RecyclerViewAdapter.ItemListener {
    /**
     * Replaced in onCreate with the tile list; each DataModel's first value is the id that
     * onItemClick compares.
     */
    List<DataModel> arrayList = new ArrayList<>();
    RecyclerView recyclerView;
    /**
     * Null until onServiceConnected delivers the binder's instance, and set back to null by
     * onServiceDisconnected.
     */
    public BlueComms mServer;
    Database db;
    TextView txt_user;

    /**
     * True from onServiceConnected until onServiceDisconnected or onDestroy; onDestroy checks it
     * so that only a live binding is unbound.
     */
    boolean mBounded;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

         /*bindservice property*/
        Intent mIntent = new Intent(MainActivity.this, BlueComms.class);
        // Starting the service before binding keeps it running after onDestroy unbinds, since a
        // started service lives until it is stopped; with BIND_AUTO_CREATE alone its life would
        // follow the binding.
        startService(mIntent);
        bindService(mIntent, mConnection, BIND_AUTO_CREATE);

        db = new Database(this);
        // A failure while reading the stored login is only logged, so the greeting keeps its
        // layout text; the name is shown only when it is non-empty.
        try {
            LoginPojo.P loginDetails = db.getLoginDetails();
            txt_user = findViewById(R.id.txt_user);
            if (loginDetails != null && loginDetails.getFirst_name() != null && loginDetails.getFirst_name().length() > 0) {
                txt_user.setText(loginDetails.getFirst_name());
            }
        } catch (Exception e) {
            Log.e("TAG", "error==" + e.toString());
        }
        recyclerView = findViewById(R.id.recyclerView);
        arrayList = new ArrayList<>();
        // The first argument is the id onItemClick switches on, so reordering or adding tiles must
        // keep these ids in step with its branches.
        arrayList.add(new DataModel(0, "Download", R.drawable.ic_download, "#09A9FF"));
        arrayList.add(new DataModel(1, "Upload", R.drawable.ic_upload, "#3E51B1"));
        arrayList.add(new DataModel(2, "Settings", R.drawable.ic_setting, "#673BB7"));
        arrayList.add(new DataModel(3, "Logout", R.drawable.ic_logout, "#4BAA50"));
        // add more data to arraylist as per requirement.
        RecyclerViewAdapter adapter = new RecyclerViewAdapter(MainActivity.this, arrayList, this);
        recyclerView.setAdapter(adapter);
        recyclerView.addItemDecoration(new GridSpacingItemDecoration(40));
        // Two columns, so the four tiles form a 2 by 2 grid.
        GridLayoutManager manager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
    }

    /**
     * Receives the binding result from bindService in onCreate; it fills or clears mServer and
     * mBounded.
     */
    ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceDisconnected(ComponentName name) {
            mBounded = false;
            mServer = null;
            Log.e("TAG", "server issue");
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                mBounded = true;
                // The cast holds only for the LocalBinder that BlueComms returns. If it fails,
                // mBounded is already true while mServer keeps its previous value.
                BlueComms.LocalBinder mLocalBinder = (BlueComms.LocalBinder) service;
                mServer = mLocalBinder.getServerInstance();
                Log.e("TAG", "server Mainactivity issue==" + mServer);
            } catch (Exception e) {
                Log.e("TAG", "serviceee==" + e.toString());
            }

        }
    };

    @Override
    public void onItemClick(DataModel item) {
        try {
            // Ids 0 to 3 match the tiles built in onCreate; any other id does nothing.
            if (item.getPos() == 0) {
                startActivity(new Intent(MainActivity.this, download_activity.class));
            } else if (item.getPos() == 1) {
                startActivity(new Intent(MainActivity.this, upload_activity.class));
            } else if (item.getPos() == 2) {
                startActivity(new Intent(MainActivity.this, SettingActivity.class));
            } else if (item.getPos() == 3) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
                alertDialog.setTitle("Logout");
                alertDialog.setMessage("Do you want to Logout?");
                alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Empty files are removed first so a zero-length file never reaches the
                        // digit check in deletefiles.
                        deletefilesIf_zerokb();
                        // deletefiles clears the folder only when no pending file is found.
                        // deleteprocess then confirms the folder is empty or unlistable, so it
                        // also fails if any delete left a file behind. Either failure shows the
                        // upload reminder instead of logging out.
                        if (deletefiles()) {
                            if (deleteprocess()) {
                                if (new ConnectionDetector(MainActivity.this).isConnectingToInternet()) {
                                    logout(MainActivity.this);
                                } else {
                                    Toast.makeText(getApplicationContext(), "Internet not available", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                Log.e("TAG", "some files not uploaded on server please upload and logout");
                                call_pp_for_file();
                            }

                        } else {
                            call_pp_for_file();
                            Log.e("TAG", "some files not uploaded on server please upload and logout");
                        }

                    }
                });
                alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

                AlertDialog alert = alertDialog.create();
                alert.show();
            }

        } catch (Exception e) {
            Log.e("TAG", "printstacktrce==" + e.toString());
        }


    }

    private void call_pp_for_file() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage("For logout all files need to upload on server");
        alertDialog.setPositiveButton("ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });


        AlertDialog alert = alertDialog.create();
        alert.show();


    }

    /**
     * Returns true when the folder has no entries or list() gives null, which it does for a
     * missing path or one that is not a directory.
     */
    private boolean deleteprocess() {
        File dir = new File(Constants.folder_URL);

        if ((dir.list() == null || dir.list().length == 0)) {
            return true;
        } else {
            return false;
        }

    }

    private void logout(final MainActivity mainActivity) {
        UtilsSessionManager sessionlogin = new UtilsSessionManager(mainActivity);
        Database database = new Database(mainActivity);
        LoginPojo.P loginDetails = database.getLoginDetails();
        JsonRequest jsonRequest = new JsonRequest();
        try {
            // getLoginDetails may return null after a reset; the getToken call then throws into
            // the catch below and no request is sent.
            String request = jsonRequest.makeLogoutJson(loginDetails.getToken());
            ApiService api = RetroClient.getApiService();
            final ProgressDialog dialog = new ProgressDialog(MainActivity.this);
            dialog.setMessage("Please wait...");
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();

            Log.e("TAG", "requestlogout=" + request);
            mainMethod.callRetrofit(api.getLogout(request), new retrofitResponse<logoutPojo>() {
                @Override
                public void onSuccessResponse(logoutPojo obj) {
                    dialog.dismiss();
                    try {
                        // Only s 0 with r 1 counts as success. Tables are reset, a second reset
                        // runs if login details can still be read, and in both branches the
                        // session is logged out if it was logged in.
                        if (obj.getS() == 0 && obj.getR() == 1) {
                            Log.e("TAG", "logoutresponse==" + obj.toString());
                            database.resetAllTables();
                            if (database.getLoginDetails() == null) {
                                if (sessionlogin.isLoggedIn()) {
                                    sessionlogin.logoutUser();
                                }
                            } else {
                                database.resetAllTables();
                                if (sessionlogin.isLoggedIn()) {
                                    sessionlogin.logoutUser();
                                }
                            }

                        } else if (obj.getS() == 1 && obj.getR() == 99) {
                            Toast.makeText(getApplicationContext(), "session Expired", Toast.LENGTH_SHORT).show();
                        } else if (obj.getS() == 1 && obj.getR() == 3) {
                            Toast.makeText(getApplicationContext(), "Data Not Available", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getApplicationContext(), "Invalid Link", Toast.LENGTH_SHORT).show();
                        }

                    } catch (Exception e) {
                        Log.e("TAG", "JSON ERROR in:" + e.getMessage());
                    }
                }

                @Override
                public void onfailure(String message) {
                    // On failure the dialog is closed and nothing local is cleared, so the user
                    // stays logged in.
                    dialog.dismiss();
                    Log.e("TAG", "login failure=" + message);
                    Toast.makeText(MainActivity.this, "Logout Failure", Toast.LENGTH_SHORT).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        Log.d("TAG", "onDestroy: called.");
        if (mBounded) {
            unbindService(mConnection);
            mBounded = false;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {


        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setMessage("Do you want to exit from the app?");
        alertDialog.setPositiveButton("YES", new DialogInterface.OnClickListener() {
            @RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN)
            public void onClick(DialogInterface dialog, int which) {
                // finishAffinity closes this activity and the activities below it in the task that
                // share its affinity, exiting the app's screens.
                finishAffinity();
            }
        });
        alertDialog.setNegativeButton("NO", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        AlertDialog alert = alertDialog.create();
        alert.show();
    }

    /*returns true when no file whose name has 0 or 2 before the extension is left; then clears the folder*/
    private boolean deletefiles() {
        File dir = new File(Constants.folder_URL);
        boolean flag = true;
        // dir.list() is called anew at each use, so every check and index sees the folder's
        // listing at that moment.
        if (dir.list() != null && dir.list().length > 0) {
            for (int i = 0; i < dir.list().length; i++) {
                File child = new File(dir, dir.list()[i]);
                String fileName = child.getName();
                // The character just before the first dot is parsed as a digit. For a name like
                // x_0.txt it is 0, so the file counts as pending, flag becomes false and the scan
                // stops. A name like x_1.txt leaves flag true and the scan goes on.
                Character char_check = fileName.charAt(fileName.indexOf(".") - 1);
                if (Integer.parseInt(String.valueOf(char_check)) == 0 || Integer.parseInt(String.valueOf(char_check)) == 2) {
                    Log.e("TAG", "files for delete==" + fileName);
                    flag = false;
                    break;
                } else {
                    flag = true;
                }
            }
        } else {
            Log.e("TAG", "no fiels in folder");
        }

        // Reached when the folder was empty or every scanned name ended in a digit other than 0 or
        // 2. Then every entry is deleted and each delete result is ignored.
        if (flag) {

            String[] children = dir.list();
            if (children != null && children.length > 0) {
                for (int i = 0; i < children.length; i++) {
                    File child = new File(dir, children[i]);
                    child.delete();

                }
            }

        }
        return flag;


    }

    /*delete files which fiels size is 0*/
    public void deletefilesIf_zerokb() {
        try {
            File dir = new File(Constants.folder_URL);
            File[] listFile = dir.listFiles();
            if (listFile != null) {
                for (int i = 0; i < listFile.length; i++) {
                    // Any file with length 0 or less is deleted before deletefiles runs its digit
                    // check.
                    if (listFile[i].length() <= 0) {
                        listFile[i].delete();
                        Log.e("TAG", "deletefilesIf_zerokb delete==");
                    }
                }

            }
        } catch (Exception e) {
            Log.e("TAG", "error 0 file=" + e.toString());
        }
    }


}
