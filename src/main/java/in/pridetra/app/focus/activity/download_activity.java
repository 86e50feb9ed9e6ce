/*
 * Runs a screen that finds and connects to a Bluetooth device and then downloads its stored
 * records into a text file. It can also read a single temperature value from the device. The
 * download is a chain of replies: the download button sends the date and time, and the device's
 * RTC reply triggers a count request. The FILE_COUNT reply opens the output file and requests all
 * data. Each later data message is assembled into fixed-length records, and each record is written
 * as one line until the count is reached. Two self-rescheduling timers run beside the callbacks: a
 * one-second watchdog that re-requests stalled downloads, and a 50-second check that abandons
 * stuck connection attempts. The counters and the connecting and reset flags are shared between
 * them.
 */
package in.pridetra.app.focus.activity;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import in.pridetra.app.focus.Adapter.deviceListAdapter;
import in.pridetra.app.focus.R;
import in.pridetra.app.focus.retrofit.Constants;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import me.aflak.bluetooth.Bluetooth;
import me.aflak.bluetooth.interfaces.BluetoothCallback;
import me.aflak.bluetooth.interfaces.DeviceCallback;
import me.aflak.bluetooth.interfaces.DiscoveryCallback;

/**
 * The activity is its own handler for taps on device-list items, for clicks on the three action
 * buttons and for the blink animations. Every Bluetooth event comes back through the three
 * callback fields declared below.
 */
public class download_activity extends AppCompatActivity implements AdapterView.OnItemClickListener, View.OnClickListener, Animation.AnimationListener {

    private static final String TAG = "download_activity";
    /**
     * Tick of the watchdog timer in milliseconds. Each tick without incoming data adds this amount
     * to freezetime.
     */
    private final int interval = 1000;
    /**
     * True from the moment a new device is chosen until it connects or fails. While it is set,
     * onDeviceDisconnected ignores the disconnect of the previously linked device.
     */
    boolean flagConnecting = false;
    /**
     * True between onPause and onResume. onStop reads it together with onpause_state to decide
     * whether to tear the connection down.
     */
    boolean onpause = false;
    /**
     * Set to "onbackpressed" only by onBackPressed, and put back to "test" at the end of onStop.
     */
    String onpause_state = "test";
    /**
     * Number of records the device announced for this session. A value of 0 means no download is
     * pending, and completion is reached when progressStatus equals it.
     */
    int filecount_received = 0;
    int filecount_received_old = 0;
    /**
     * Count of complete, full-length records written to the file in the current session. It keeps
     * its value across watchdog retries, so a retry resumes the count.
     */
    int progressStatus = 0;
    /**
     * Length of the record appended by the current ParseMessage call. It equals Record_count only
     * in the call that wrote a record, and it is zeroed right after the newline and progress step.
     */
    int alldatalenght = 0;
    /**
     * Counts written records plus oversized chunks or fragments that were skipped. progressStatus
     * counts only the written ones.
     */
    int actualrecord = 0;
    LinearLayout btnDownload, scanButton,btncurrentemp;
    deviceListAdapter mDeviceListAdapter;
    BluetoothDevice bt_device_Connected;
    /**
     * Backing list of the device list view. It is filled from bonded devices and from discovery,
     * and updateListView keeps the names unique after trimming.
     */
    List<BluetoothDevice> finalpaireddevices = new ArrayList<>();
    ProgressBar progress, progress_horizontal;
    ListView listbt;
    Toolbar toolbar;
    TextView txt_bt_sts_connected, txt_progress_hori_sts;
    Runnable runnable;
    Runnable runnable1;
    /**
     * Milliseconds without a message in the current stall, grown one tick at a time.
     * freezetime_Final adds up completed 10-second stalls. onMessage zeroes both.
     */
    long freezetime = 0;
    long freezetime_Final = 0;
    private Handler handler;
    private Handler h;
    /**
     * Both writers are non-null only while a download file is open. They are opened on a
     * FILE_COUNT reply and released by closeBufferedWriter.
     */
    FileWriter fileWritter;
    BufferedWriter bufferWritter;
    String currenttime;
    /**
     * When false, the discovery callbacks only refresh the list and hide the spinner, without
     * touching the status text. The scan button sets it to true, and the error path of onItemClick
     * sets it to false.
     */
    boolean flag_to_scan = true;
    /**
     * The value "Manually_disconnect" marks a disconnect that this activity started itself, so
     * bt_disconnect_PP does not show the disconnect dialog for it.
     */
    String flagtoreset_BT_state = "test";
    UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Holds the fragments of a record that arrived split across several messages, until they add
     * up to a full record.
     */
    String first;
    /**
     * Set by buttondownloadProcess. When true, the next FILE_COUNT reply is read as the number of
     * records still remaining, not as a fresh total.
     */
    boolean flag_to_ignore_filecount = false;
    /**
     * Name of the connected device, taken on connect and used as the prefix of the output file
     * name.
     */
    String btname;
    TextView txt_tap_to_connect,txt_retrying,txt_downloading;
    /**
     * Two separate animation instances let the retrying and downloading labels blink on their own.
     * The watchdog cancels animBlink1 when it switches to the retrying label.
     */
    Animation animBlink,animBlink1;

    @Override
    protected void onPause() {
        // Recorded so that onStop can tell an ordinary stop from a back-press exit.
        onpause=true;
        Log.e("TAg", "onpause==");
        super.onPause();
    }


    @Override
    protected void onResume() {
        Log.e("TAg", "onResume==");
        onpause=false;
        super.onResume();
    }

    /**
     * Reads the temperature from a "D=" reply. The value is the text between the first "=" after
     * "D=" and the first comma after it, so "D=25.4,..." shows "25.4°C". Without a following
     * comma, the value runs to the end of the reply.
     */
    private void parseGRECMesg(final String message) {
        // The spinner shown by getCurrentTemp is hidden for every reply routed here, even one
        // without "D=".
        progress.setVisibility(View.GONE);
        if (message.contains("D=")) {
            // Cutting at "D=" first makes the later "=" search land on that marker, whatever text
            // comes before it. For example, "T,D=3.0" gives the result "D=3.0", with "=" at index
            // 1 and no comma, so the value is "3.0".
            int parseStartindex = message.indexOf("D=");
            String result = message.substring(parseStartindex);
            Log.e("TAG", "result=" + result);
            int parseStartindex1 = result.indexOf("=");
            int parseEndindex1 = result.indexOf(",");
            if (parseEndindex1 < 0) {
                parseEndindex1 = result.length();
            }
            final String finalresult = result.substring(parseStartindex1 + 1, parseEndindex1);
            Log.e("TAG", "finalresult=" + finalresult);
            final AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
            // The dialog cannot be cancelled by tapping outside it, so only its OK button closes
            // it. That button is also what re-enables the buttons grayed by getCurrentTemp.
            builder.setCancelable(false);
            LayoutInflater inflater = getLayoutInflater();
            View dialogView = inflater.inflate(R.layout.custom_current_temp_layout, null);
            builder.setView(dialogView);
            final TextView txt_temp = dialogView.findViewById(R.id.txt_temp);
            final TextView txt_ok = dialogView.findViewById(R.id.btn_ok);
            // 99 is reported when no sensor is connected
            if (finalresult.equals("99") || finalresult.equals("99.0")) {
                txt_temp.setText("N.C.");
            } else {
                txt_temp.setText(finalresult + "°C");
            }
            final AlertDialog alertDialog = builder.create();
            alertDialog.show();
            txt_ok.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    alertDialog.dismiss();
                    btndownloadVisisbleBlue();
                    btncurrenttempvisibleBlue();
                    btnSearchVisisbleBlue();
                }
            });
        }
    }

    /**
     * Arms the watchdog. It is set true by the download button and cleared by the scan button,
     * hide_ProgressDownload and closeBufferedWriter, so completion or failure stops the retries.
     */
    private boolean btndownloadclick = false;

    /**
     * The count is the trimmed text from index 11 on, which is the length of "FILE_COUNT:". The
     * marker must therefore open the message: "FILE_COUNT: 120" gives 120. A non-numeric rest
     * throws NumberFormatException to the caller.
     */
    private void parseMessage_FileCount(String message) {
        if (flag_to_ignore_filecount) {
            // A retry after some records have arrived adds the reported remainder to the records
            // already written. For example, 40 written plus 80 remaining gives 120. If that
            // matches the stored total, nothing changes.
            if (progressStatus > 0) {
                int remaining = Integer.parseInt((message.substring(11)).trim());
                int finalfilecount = progressStatus + remaining;
                Log.e("TAG", "finalfilecount==" + finalfilecount);
                if (finalfilecount == filecount_received) {
                    Log.e("TAG", "ignore filecount");
                } else {
                    if (remaining > 0) {
                        // A changed total replaces the stored count with the records received
                        // plus the remaining ones, since progressStatus keeps its value.
                        filecount_received = finalfilecount;
                    } else {
                        // With records already written and nothing remaining, the total becomes 0,
                        // which sends control into the empty branch below and ends the session.
                        filecount_received = 0;
                    }
                    Log.e("TAG", "need to consider filecountttt");
                }
            } else {
                // If a retry happens before any record was written, the reply is taken as a fresh
                // total.
                filecount_received = Integer.parseInt((message.substring(11)).trim());
            }
        } else {
            filecount_received = Integer.parseInt((message.substring(11)).trim());
        }
        // A positive count resets the bar to 0 but keeps progressStatus, so a resumed download
        // shows, for example, "40/120". It then asks the device for all data.
        if (filecount_received > 0) {
            progress_horizontal.setProgress(0);
            Log.e("TAG", "testttt==progress" + progressStatus);
            txt_progress_hori_sts.setText(progressStatus + "/" + filecount_received);
            bluetooth.send(Constants.command_file_all_data);
            Log.e("TAG", "send== isnle command");
        } else {
            btndownloadVisisbleBlue();
            btncurrenttempvisibleBlue();
            btnSearchVisisbleBlue();
            flag_to_ignore_filecount = false;
            hide_ProgressDownload();
            // alert is the completion dialog from resetDownload. While it is still showing, the
            // empty count came after a finished download, so no second dialog is opened.
            if (alert!=null)
            {
                if (!alert.isShowing()) {
                    showFileEmpty_PP();
                } else {
                    Log.e("TAG","file reached till end");
                }
            }else {
                showFileEmpty_PP();
            }

        }
    }

    /**
     * Used whenever a connected device is idle. Besides enabling the button, it stops and hides
     * both blinking status labels.
     */
    public void btndownloadVisisbleBlue() {
        btnDownload.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setClickable(true);
        btnDownload.setEnabled(true);
        txt_retrying.clearAnimation();
        txt_retrying.setVisibility(View.GONE);
        txt_downloading.clearAnimation();
        txt_downloading.setVisibility(View.GONE);
    }

    /**
     * Keeps the button in view but disabled while an exchange with the device is running.
     */
    public void btndownloadVisisbleGray() {
        btnDownload.setBackgroundColor(getResources().getColor(R.color.site_gray));
        btnDownload.setVisibility(View.VISIBLE);
        btnDownload.setClickable(false);
        btnDownload.setEnabled(false);
    }

    /**
     * Also re-enables the device list, so a tap on it can start a new connection again.
     */
    public void btnSearchVisisbleBlue() {
        scanButton.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setClickable(true);
        scanButton.setEnabled(true);
        listbt.setClickable(true);
        listbt.setEnabled(true);
        listbt.setBackground(getResources().getDrawable(R.drawable.searchview_border));
    }

    /**
     * Also locks the device list, so the device cannot be switched in the middle of an exchange.
     */
    public void btnSearchVisisbleGray() {
        scanButton.setBackgroundColor(getResources().getColor(R.color.site_gray));
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setClickable(false);
        scanButton.setEnabled(false);
        listbt.setClickable(false);
        listbt.setEnabled(false);
        listbt.setBackground(getResources().getDrawable(R.drawable.gray_border));
    }

    public void btncurrenttempvisibleGray() {
        btncurrentemp.setBackgroundColor(getResources().getColor(R.color.site_gray));
        btncurrentemp.setVisibility(View.VISIBLE);
        btncurrentemp.setClickable(false);
        btncurrentemp.setEnabled(false);
    }

    /**
     * Also hides the spinner, because it is called when a temperature or connection step has
     * finished.
     */
    public void btncurrenttempvisibleBlue() {
        progress.setVisibility(View.GONE);
        btncurrentemp.setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        btncurrentemp.setVisibility(View.VISIBLE);
        btncurrentemp.setClickable(true);
        btncurrentemp.setEnabled(true);
    }

    /**
     * Used when no device is connected. Both device actions disappear, along with any blinking
     * status label.
     */
    public void btndownloadHidden() {
        btncurrentemp.setVisibility(View.GONE);
        btnDownload.setVisibility(View.GONE);
        txt_retrying.clearAnimation();
        txt_retrying.setVisibility(View.GONE);
        txt_downloading.clearAnimation();
        txt_downloading.setVisibility(View.GONE);
    }

    /**
     * Clears every per-session counter, the pending fragment and the stall timers, and disarms the
     * watchdog. It does not close the output file, so callers that end a session also call
     * closeBufferedWriter.
     */
    public void hide_ProgressDownload() {
        txt_progress_hori_sts.setText("");
        progress_horizontal.setProgress(0);
        progressStatus = 0;
        actualrecord = 0;
        alldatalenght = 0;
        filecount_received = 0;
        filecount_received_old = 0;
        first = "";
        freezetime = 0;
        freezetime_Final = 0;
        btndownloadclick = false;
        flag_to_ignore_filecount = false;
        txt_progress_hori_sts.setVisibility(View.GONE);
        progress_horizontal.setVisibility(View.GONE);
        txt_downloading.setVisibility(View.GONE);
        txt_downloading.clearAnimation();
    }

    /**
     * Called for every data message. The isShown check keeps the downloading blink from being
     * restarted each time, and the retrying label is hidden once data flows again.
     */
    public void show_ProgressDownload() {
        txt_progress_hori_sts.setVisibility(View.VISIBLE);
        progress_horizontal.setVisibility(View.VISIBLE);
        if (txt_retrying.isShown()) {
            txt_retrying.setVisibility(View.GONE);
            txt_retrying.clearAnimation();
        } else {
            Log.e("TAG", "already shown issue");
        }
        if (!txt_downloading.isShown()) {
            txt_downloading.setVisibility(View.VISIBLE);
            txt_downloading.startAnimation(animBlink1);
        }
    }

    /**
     * Decides what a Bluetooth shutdown means. A pending reset flag drops the link and marks it
     * manual. Otherwise, unless the activity is finishing, a manual mark is used up without a
     * dialog. If neither applies, the "Bluetooth Disconnected" dialog is shown; because
     * alert_disconnnect is never cleared, it appears at most once per activity instance.
     */
    public void bt_disconnect_PP()
    {
        if (flagtoreset_BT)
        {
            Log.e("TAG","eroor onconnnect");
            if (bluetooth.isConnected()) {
                bluetooth.disconnect();
                flagtoreset_BT=false;
                flagtoreset_BT_state="Manually_disconnect";
            }
        }else {
            if (!isFinishing()) {
                // The mark is consumed first. If a link is still up, it is dropped and marked
                // again, so the disconnect that follows stays silent as well.
                if (flagtoreset_BT_state.equals("Manually_disconnect")) {
                    flagtoreset_BT_state = "test";
                    Log.e("TAG","Manually_disconnect");
                    if (bluetooth.isConnected()) {
                        bluetooth.disconnect();
                        flagtoreset_BT=false;
                        flagtoreset_BT_state="Manually_disconnect";
                    }

                } else {
                    if (alert_disconnnect == null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
                        builder.setMessage("Bluetooth Disconnected");
                        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        alert_disconnnect = builder.create();
                        alert_disconnnect.show();
                    }
                }
            }
        }
    }
    AlertDialog alert_disconnnect;

    /**
     * Closing the buffered writer flushes the written records into the file and ends the session's
     * file. The UI reset sits inside the try, so it runs only after a successful close. The
     * buttons then follow the live connection state.
     */
    public void closeBufferedWriter() {
        try {
            if (bufferWritter != null) {
                bufferWritter.close();
                bufferWritter = null;
                fileWritter = null;
            } else {
                bufferWritter = null;
                fileWritter = null;
            }
            if (bluetooth.isConnected()) {
                btndownloadVisisbleBlue();
                btncurrenttempvisibleBlue();
            } else {
                btndownloadHidden();
            }
            flagConnecting = false;
            btnSearchVisisbleBlue();
            btndownloadclick = false;
            flag_to_ignore_filecount = false;
            txt_retrying.setVisibility(View.GONE);
            txt_retrying.clearAnimation();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The connection is torn down (disconnect, stop discovery, stop and disable the helper) when
     * the activity stopped without a pause, or when a back press marked the exit. A stop after a
     * pause with no such mark, such as going to the background, keeps the link.
     */
    @Override
    protected void onStop() {
        Log.e("TAG","onstop called");
        super.onStop();
        try {
            Log.e("TAG", "onpause onstop stte==" + onpause_state);

            if (onpause) {
                if (onpause_state.equals("onbackpressed")) {
                    if (bluetooth.isConnected()) {
                        // The manual mark is set before disconnecting, so the resulting shutdown
                        // path does not show the disconnect dialog.
                        flagtoreset_BT_state="Manually_disconnect";
                        bluetooth.disconnect();
                    }
                    if (scanning) {
                        bluetooth.stopScanning();
                    }
                    bluetooth.onStop();
                    bluetooth.disable();
                    Log.e("TAG", "bluetooth onstop");
                } else {
                    Log.e("TAG", "onpause issue");
                }
            } else {
                if (bluetooth.isConnected()) {
                    flagtoreset_BT_state="Manually_disconnect";
                    bluetooth.disconnect();
                }
                if (scanning) {
                    bluetooth.stopScanning();
                }
                bluetooth.onStop();
                bluetooth.disable();
                Log.e("TAG", "onpause false else ");
            }
            onpause_state = "test";
        } catch (Exception e) {
            Log.e("TAG", "error onstop=" +e.toString());
        }

    }

    @Override
    protected void onDestroy() {
        // Both timers repost themselves, so they must be removed here or they would keep firing on
        // a destroyed activity.
        handler.removeCallbacks(runnable);
        h.removeCallbacks(runnable1);
        super.onDestroy();
    }

    private Bluetooth bluetooth;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Every activity result is forwarded with its request code to the Bluetooth helper.
        bluetooth.onActivityResult(requestCode, resultCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_download);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(" Download ");
        // The helper is built with the fixed service UUID and given the UI callbacks. onStart is
        // called only after all callbacks are set.
        bluetooth = new Bluetooth(this, MY_UUID);
        bluetooth.setCallbackOnUI(this);
        bluetooth.setBluetoothCallback(bluetoothCallback);
        bluetooth.setDiscoveryCallback(discoveryCallback);
        bluetooth.setDeviceCallback(deviceCallback);
        bluetooth.onStart();

        animBlink =
                AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blink);
        animBlink1 =
                AnimationUtils.loadAnimation(
                        getApplicationContext(), R.anim.blink);
        animBlink.setAnimationListener(this);
        animBlink1.setAnimationListener(this);

        listbt = findViewById(R.id.list_bt);
        listbt.setOnItemClickListener(this);
        progress = findViewById(R.id.progress);
        txt_bt_sts_connected = findViewById(R.id.txt_bt_sts_connected);
        txt_tap_to_connect = findViewById(R.id.txt_tap_to_connect);
        txt_downloading = findViewById(R.id.txt_downloading);
        txt_retrying = findViewById(R.id.txt_retrying);
        txt_downloading.setAnimation(animBlink1);
        txt_retrying.setAnimation(animBlink);
        // The first status line depends only on whether the adapter is on. No device counts as
        // connected at start.
        if (bluetooth.isEnabled()) {
            txt_bt_sts_connected.setText(Constants.bt_not_connected);
            bt_device_Connected = null;
        } else {
            txt_bt_sts_connected.setText(Constants.bt_not_enabled);
        }

        btncurrentemp = findViewById(R.id.btncurrentemp);
        btnDownload = findViewById(R.id.btnDownload);
        // The download and temperature buttons stay hidden until onDeviceConnected shows them.
        btndownloadHidden();
        scanButton = findViewById(R.id.btndiscoveratble);
        scanButton.setOnClickListener(this);
        btnDownload.setOnClickListener(this);
        btncurrentemp.setOnClickListener(this);
        progress_horizontal = findViewById(R.id.pb);
        txt_progress_hori_sts = findViewById(R.id.txt_progress_hori_sts);

        // With the adapter off, the list stays empty and the enable prompt is shown. onBluetoothOn
        // fills the list later.
        if (bluetooth.isEnabled()) {
            Log.e("TAG", "after background onstart clled");
            updateListView();
        } else {
            bluetooth.showEnableDialog(download_activity.this);
        }
        Log.e("TAG", "oncreate called");
        handler = new Handler();
        // Watchdog: re-requests the download when no data arrives for 10 s, gives up after 60 s
        handler.postDelayed(runnable = new Runnable() {
            public void run() {
                if (btndownloadclick) {
                    if (bluetooth.isConnected()) {
                        Log.e("TAG", "freezetimefinal==" + freezetime_Final);
                        // Each stall adds about 10 seconds: the counter rises 1000 per tick to
                        // 10000, and the next tick adds it to freezetime_Final and re-requests.
                        // After six stalls, freezetime_Final reaches 60000. About 66 seconds
                        // without data, the file is closed and the retry dialog appears.
                        if (freezetime_Final >= 1000*60) {
                            freezetime_Final = 0;
                            freezetime = 0;
                            closeBufferedWriter();
                            RetryPP();
                        } else if (freezetime >= (1000*10)) {
                            freezetime_Final = freezetime_Final + freezetime;
                            Log.e("TAG", "freezetitme==" + freezetime);
                            Log.e("TAG", "freezetime_Final" + freezetime_Final);
                            freezetime = 0;
                            // A re-request is made only while the written count has not passed the
                            // total. It resends the date and time with the ignore flag set, so the
                            // next FILE_COUNT is read as a remainder.
                            if (progressStatus<=filecount_received) {
                                buttondownloadProcess(true);
                            }else{
                                Log.e("TAG","file reach till end");
                            }
                        } else {
                            if (freezetime > 0) {
                                freezetime = freezetime + interval;
                            } else {
                                freezetime = interval;
                            }
                            Log.e("TAG", "freezetime==" + freezetime);
                        }
                        // The retrying label shows only between the first stall and the 60-second
                        // cap, and not on the tick that just sent a re-request. Any message zeroes
                        // both counters and ends it.
                        if (freezetime_Final<(1000*60) &&freezetime_Final>0 && freezetime>0) {
                            animBlink1.cancel();
                            txt_retrying.setVisibility(View.VISIBLE);
                            txt_retrying.startAnimation(animBlink);
                            txt_downloading.setVisibility(View.GONE);
                            txt_downloading.clearAnimation();
                            Log.e("TAG","freeee state");
                        }
                    } else {
                        Log.e("TAG", "nodeviceconnected");
                    }
                }
                // The runnable reschedules itself unconditionally, so it keeps running
                // regardless of download state until onDestroy removes it.
                handler.postDelayed(runnable, interval);
            }
        }, interval);
        h = new Handler();
        // Aborts a connection attempt that is still pending after 50 s
        h.postDelayed(runnable1 = new Runnable() {
            public void run() {
                Log.e("TAG", "timer====");
                if (progress.isShown()) {
                    if (txt_bt_sts_connected.getText() != null) {
                        // Matching relies on the status text set in DeviceNotConnected containing
                        // "Connecting to". The check runs on a fixed 50-second cycle, not from the
                        // tap, so an attempt started 45 seconds into a cycle is cut off about 5
                        // seconds later.
                        if (txt_bt_sts_connected.getText().toString().contains("Connecting to")) {
                            progress.setVisibility(View.GONE);
                            Log.e("TAG", "timer 123====");
                            if (bluetooth.isEnabled()) {
                                // The reset flag makes bt_disconnect_PP drop the link without a
                                // dialog if a Bluetooth shutdown follows. The list is refreshed in
                                // both branches.
                                flagtoreset_BT=true;
                                flagtoreset_BT_state = "test";
                                if (bluetooth.isConnected()) {
                                    bluetooth.disconnect();
                                } else {
                                    bt_device_Connected = null;
                                    txt_bt_sts_connected.setText(Constants.bt_not_connected);
                                }
                                updateListView();
                            } else {
                                bt_device_Connected = null;
                                txt_bt_sts_connected.setText(Constants.bt_not_enabled);
                                updateListView();
                            }
                        }
                    }
                }
                h.postDelayed(runnable1, 50000);
            }
        }, 50000);
    }

    /**
     * Kept so that parseMessage_FileCount can tell whether the completion dialog is still on
     * screen.
     */
    AlertDialog alert;

    /**
     * True between the start and the end of a visible discovery. It is checked before stopScanning
     * is called.
     */
    private boolean scanning = false;
    /**
     * Set by the error and timeout paths and read by bt_disconnect_PP. It is cleared again by
     * onDeviceDisconnected and by the adapter-off callbacks.
     */
    private boolean flagtoreset_BT=false;
    private BluetoothCallback bluetoothCallback = new BluetoothCallback() {
        @Override
        public void onBluetoothTurningOn() {

        }

        @Override
        public void onBluetoothOn() {
            // Once the adapter is on, the list is rebuilt from the bonded devices and searching is
            // allowed.
            txt_bt_sts_connected.setText(Constants.bt_enabled);
            btnSearchVisisbleBlue();
            progress.setVisibility(View.GONE);
            updateListView();
        }

        @Override
        public void onBluetoothTurningOff() {
            txt_bt_sts_connected.setText(Constants.bt_not_enabled);
            progress.setVisibility(View.GONE);
                // The flags are cleared before bt_disconnect_PP is called, so unless the activity
                // is finishing, turning Bluetooth off shows the disconnect dialog, at most once.
                flagtoreset_BT=false;
                flagtoreset_BT_state="test";
                bt_disconnect_PP();
                txt_tap_to_connect.setVisibility(View.GONE);
                btndownloadHidden();
                btnSearchVisisbleBlue();
        }

        @Override
        public void onBluetoothOff() {
            txt_bt_sts_connected.setText(Constants.bt_not_enabled);
            progress.setVisibility(View.GONE);
            hide_ProgressDownload();
            // Here bt_disconnect_PP runs before the flags are cleared, so a pending reset or
            // manual mark still decides whether the dialog appears.
            bt_disconnect_PP();
            txt_tap_to_connect.setVisibility(View.GONE);
            flagtoreset_BT_state="test";
            flagtoreset_BT=false;
            btndownloadHidden();
            btnSearchVisisbleBlue();
        }

        @Override
        public void onUserDeniedActivation() {
            Toast.makeText(download_activity.this, "Bluetooth Not Enabled", Toast.LENGTH_SHORT).show();
        }

    };

    /**
     * Notified when the device connects, disconnects, sends a message or an error occurs.
     */
    private DeviceCallback deviceCallback = new DeviceCallback() {
        @Override
        public void onDeviceConnected(BluetoothDevice device) {
            // Ends the connecting phase and clears the retry flag. The device name is stored for
            // the output file name, and the list is rebuilt so the adapter can mark the connected
            // device.
            progress.setVisibility(View.GONE);
            btndownloadVisisbleBlue();
            btncurrenttempvisibleBlue();
            flag_to_ignore_filecount = false;
            btname=device.getName();
            flagConnecting = false;
            bt_device_Connected = device;
            txt_bt_sts_connected.setText(Constants.bt_connected + " " + device.getName());
            updateListView();

        }

        @Override
        public void onDeviceDisconnected(BluetoothDevice device, String message) {
            // The disconnect of the old link that DeviceNotConnected triggers is ignored while
            // flagConnecting is set. Any other disconnect resets the screen and closes the file,
            // leaving what was written on disk.
            if (!flagConnecting) {
                try {
                    progress.setVisibility(View.GONE);
                    hide_ProgressDownload();
                    // These branches only pick the status text. The stored device is cleared
                    // afterwards in every case.
                    if (bt_device_Connected != null) {
                        if (bt_device_Connected.getName() != null) {
                            txt_bt_sts_connected.setText(Constants.bt_could_not_connect + " " + bt_device_Connected.getName());
                        } else {
                            txt_bt_sts_connected.setText(Constants.bt_not_connected);
                            bt_device_Connected = null;
                        }
                    } else {
                        txt_bt_sts_connected.setText(Constants.bt_not_connected);
                        bt_device_Connected = null;
                    }
                    btnSearchVisisbleBlue();
                    btndownloadHidden();
                    flagtoreset_BT=false;
                    txt_retrying.setVisibility(View.GONE);
                    txt_retrying.clearAnimation();
                        bt_device_Connected = null;
                    updateListView();
                    closeBufferedWriter();
                } catch (Exception e) {
                    Log.e("TAG","ondevicediconnected=="+e.toString());
                }
            }
        }

        @Override
        public void onMessage(byte[] message) {
            // Any reply counts as activity for the watchdog. The checks below run in order, so a
            // message carrying several markers goes to the first matching branch.
            freezetime = 0;
            freezetime_Final = 0;
            // The bytes are decoded with the platform default charset. One call may carry only
            // part of a record, which ParseMessage assembles.
            String readMessage = new String(message);
            Log.e("TAG", "taggg==" + readMessage);
            if (readMessage.contains("FILE_COUNT:")) {
                Log.e("TAG", "taggg==" + readMessage);
                // The count is parsed and the all-data request sent before the output file is
                // opened below.
                parseMessage_FileCount(readMessage);
                try {
                    // The output file is opened only once per download session. closeBufferedWriter
                    // nulls both writers, so the next FILE_COUNT after a close starts a new file.
                    if(fileWritter==null || bufferWritter==null) {
                        File dir = new File(Constants.folder_URL);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        currenttime = String.valueOf(System.currentTimeMillis());
                        // The file is named <device name>_<current millis>_0.txt inside
                        // Constants.folder_URL, with the directory created first if needed.
                        String fileName = btname + "_" + currenttime + "_" +"0";
                        Log.e("TAG", "currenttime==" + currenttime);
                        Log.e("TAG", "filename==" + fileName);
                        File file = new File(dir, fileName + ".txt");
                        file.setReadOnly();
                        try {
                            // The writer opens in append mode, so an existing file of the same
                            // name is extended, not replaced.
                            fileWritter = new FileWriter(file, true);
                            bufferWritter = new BufferedWriter(fileWritter);
                        } catch (IOException e) {
                            closeBufferedWriter();
                            e.printStackTrace();
                        }
                    }else{
                        Log.e("TAG","file already created");
                    }
                } catch (Exception e) {
                    closeBufferedWriter();
                    e.printStackTrace();
                }
            } else if (readMessage.contains("SET_RTC") || readMessage.contains("DATE")) {
                // A date or time reply means the device took the time sent by
                // buttondownloadProcess. The next step of the exchange is the count request.
                freezetime = 0;
                freezetime_Final = 0;
                Log.e("TAG", "RTC Output");
                bluetooth.send(Constants.command_file_count);
            } else if (readMessage.contains("D=")) {
                parseGRECMesg(readMessage);
            }
            else {
                // Everything not matched above is treated as record data.
                ParseMessage(readMessage);
                Log.e("TAG", "taggg==" + readMessage);
            }
        }

        @Override
        public void onError(int errorCode) {
            // A device error drops the link with the reset flag set, clears the session and
            // rebuilds the list without a connected device.
            progress.setVisibility(View.GONE);
            btnSearchVisisbleBlue();
            if(bluetooth.isConnected()){
                bluetooth.disconnect();
            }
            flagtoreset_BT=true;
            flagtoreset_BT_state="test";
            txt_bt_sts_connected.setText(Constants.bt_disconnected);
            hide_ProgressDownload();
            btndownloadHidden();
            flagConnecting = false;
            txt_retrying.setVisibility(View.GONE);
            txt_retrying.clearAnimation();
            bt_device_Connected = null;
            updateListView();
            Log.e("TAG", "errrorr==" + errorCode);

        }

        @Override
        public void onConnectError(BluetoothDevice device, String message) {
            progress.setVisibility(View.GONE);
            btnSearchVisisbleBlue();
            btndownloadHidden();
            flagtoreset_BT=true;
            flagtoreset_BT_state = "test";
            if(bluetooth.isConnected()){
                bluetooth.disconnect();
            }
            hide_ProgressDownload();
            flagConnecting = false;
            txt_retrying.setVisibility(View.GONE);
            txt_retrying.clearAnimation();
            // bt_device_Connected still holds the target chosen in DeviceNotConnected, so the
            // status can name it before the field is cleared.
            if (bt_device_Connected != null) {
                if (bt_device_Connected.getName() != null) {
                    txt_bt_sts_connected.setText(Constants.bt_could_not_connect + " " + bt_device_Connected.getName());
                } else {
                    txt_bt_sts_connected.setText(Constants.bt_not_connected);
                    bt_device_Connected = null;
                }
            } else {
                txt_bt_sts_connected.setText(Constants.bt_not_connected);
                bt_device_Connected = null;
            }
            bt_device_Connected = null;
            updateListView();

            Log.e("TAG", "onConnectError==" + message);
        }
    };

    private DiscoveryCallback discoveryCallback = new DiscoveryCallback() {
        @Override
        public void onDiscoveryStarted() {
            // A discovery started by the error path of onItemClick runs with flag_to_scan false
            // and changes no visible state.
            if (flag_to_scan) {
                progress.setVisibility(View.VISIBLE);
                scanning = true;
            } else {
                Log.e("TAG", "issue scannnn");
            }
        }

        @Override
        public void onDiscoveryFinished() {
            // Once discovery ends, the status shows the still-connected device and brings its
            // buttons back. If the list has no entries, it shows the no-device text.
            if (flag_to_scan) {
                if (finalpaireddevices != null) {
                    if (finalpaireddevices.size() > 0) {
                        if (bluetooth.isConnected()) {
                            if (bt_device_Connected != null) {
                                if (bt_device_Connected.getName().length() > 0) {
                                    txt_bt_sts_connected.setText(Constants.bt_connected + " " + bt_device_Connected.getName());
                                    btndownloadVisisbleBlue();
                                    btncurrenttempvisibleBlue();
                                } else {
                                    txt_bt_sts_connected.setText(Constants.bt_not_connected);
                                    bt_device_Connected = null;
                                }
                            } else {
                                txt_bt_sts_connected.setText(Constants.bt_not_connected);
                                bt_device_Connected = null;
                            }
                        } else {
                            txt_bt_sts_connected.setText(Constants.bt_not_connected);
                            bt_device_Connected = null;
                            btndownloadHidden();
                        }
                        Log.e("TAG", "pareddevicesss vlue" + finalpaireddevices.toString());
                    } else {
                        txt_bt_sts_connected.setText(Constants.bt_no_device_found);
                    }
                } else {
                    txt_bt_sts_connected.setText(Constants.bt_no_device_found);
                }

                progress.setVisibility(View.GONE);
                scanning = false;
            }else{
                progress.setVisibility(View.GONE);
                scanning = false;
            }
        }

        @Override
        public void onDeviceFound(BluetoothDevice device) {
            if (flag_to_scan) {
                // Devices without a name are skipped. Names are compared after trimming, so a
                // found device whose name matches a listed one is not added again.
                if (device.getName() != null && device.getName().trim().length() > 0) {
                    if (finalpaireddevices.size() > 0) {
                        boolean flag_index = false;
                        for (int i = 0, size = finalpaireddevices.size(); i < size; i++) {
                            if (finalpaireddevices.get(i).getName().trim().equals(device.getName().trim())) {
                                flag_index = true;
                                break;
                            }
                        }
                        if (flag_index) {
                            Log.e("TAG", "list aleary have device");
                        } else {
                            Log.e("TAG", "new device found");
                            finalpaireddevices.add(device);
                        }
                        mDeviceListAdapter = new deviceListAdapter(download_activity.this, finalpaireddevices, bt_device_Connected);
                        listbt.setAdapter(mDeviceListAdapter);
                    } else {
                        finalpaireddevices.add(device);
                    }
                }
                // updateListView runs after every found device in both branches, so the bonded
                // devices are re-added and the list is deduplicated again.
                updateListView();
            }else{
                updateListView();
            }
        }

        @Override
        public void onDevicePaired(BluetoothDevice device) {
            progress.setVisibility(View.GONE);
            if (bluetooth.isEnabled()) {
                if (bt_device_Connected != null) {
                    if (bt_device_Connected.getName() != null) {
                        if (bt_device_Connected.getName().length() > 0) {
                            bluetooth.connectToDevice(bt_device_Connected);
                        }
                    }
                }
            } else {
                txt_bt_sts_connected.setText(Constants.bt_not_enabled);
            }
        }

        @Override
        public void onDeviceUnpaired(BluetoothDevice device) {
            progress.setVisibility(View.GONE);
            String Message = "";
            if (device.getName() != null) {
                Message = "Unable to paired with " + device.getName();
            } else {
                Message = "Unable to paired with ";
            }
            Toast.makeText(getApplicationContext(), Message, Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(int errorCode) {
            progress.setVisibility(View.GONE);
            hide_ProgressDownload();
            flagConnecting = false;
            txt_bt_sts_connected.setText("");
            Log.e("TAG", "error on discovery==" + errorCode);
        }
    };

    /**
     * Each call appends every named bonded device, then removes later entries with the same
     * trimmed name, so repeated calls do not grow the list. For example, [A, B] plus bonded {A, C}
     * gives [A, B, A, C], which becomes [A, B, C].
     */
    private void updateListView(){
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();

        for (BluetoothDevice device : pairedDevices) {
            if (device.getName() != null && device.getName().length() > 0) {
                finalpaireddevices.add(device);
            }
        }

        if (finalpaireddevices.size() > 0) {

            // Drop devices whose trimmed name already appears earlier in the list
            for (int i = 0; i < finalpaireddevices.size(); i++) {
                for (int z = i + 1; z < finalpaireddevices.size(); z++) {
                    if (finalpaireddevices.get(i).getName().trim().equals(finalpaireddevices.get(z).getName().trim())) {
                        finalpaireddevices.remove(z);
                        // Stepping z back after the removal makes the element that moved into slot
                        // z get checked too.
                        z--;
                    }
                }
            }
            // The adapter is rebuilt with the connected device, and the tap hint shows only when
            // the list has entries.
            mDeviceListAdapter = new deviceListAdapter(download_activity.this, finalpaireddevices, bt_device_Connected);
            listbt.setAdapter(mDeviceListAdapter);
            txt_tap_to_connect.setVisibility(View.VISIBLE);
        }else{
            txt_tap_to_connect.setVisibility(View.GONE);
        }
    }

    public void callPP(int position) {
        AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
        builder.setMessage("Do you want to connect to the device ?");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Pairing is judged by the trimmed name, not the address, so any bonded device with the same
     * name counts. The method returns false when either name is null or empty, or when nothing is
     * bonded.
     */
    private boolean isPaireddevices(BluetoothDevice bt) {
        boolean flag = false;
        Set<BluetoothDevice> pairedDevices = BluetoothAdapter.getDefaultAdapter().getBondedDevices();
        if (pairedDevices.size() > 0) {
            for (BluetoothDevice device : pairedDevices) {
                if (device.getName() != null && bt.getName() != null) {

                    if (device.getName().length() > 0 && bt.getName().length() > 0) {
                        if (device.getName().trim().equals(bt.getName().trim())) {
                            flag = true;
                            Log.e("TAG", "name not null");
                            break;
                        } else {
                            Log.e("TAG", "name  null1");
                        }
                    } else {
                        Log.e("TAG", "name  null2");
                    }
                } else {
                    Log.e("TAG", "name  null3");
                }

            }
        }
        return flag;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int id = menuItem.getItemId();
        // The toolbar's up arrow goes through onBackPressed, so the rule that blocks leaving
        // during a download applies to it as well.
        if (id == android.R.id.home) {
            onBackPressed();
        }
        return super.onOptionsItemSelected(menuItem);

    }

    /**
     * Sets the bar's maximum to the current total and shows the download state. It then sorts each
     * chunk by its length against Record_count: equal is written, longer is skipped, shorter is
     * buffered. For a record length of 100, chunks of 60 and 40 make one record; 60 and 50 make
     * 110, and that record is dropped.
     */
    private void ParseMessage(String msg)
    {
        try {
            progress_horizontal.setMax(filecount_received);
            show_ProgressDownload();
            Log.e("TAG","parsemessage called");
            try {
                Log.e("TAG","mesglenghtt==" + msg.length());

                        // The device's empty marker ends the session through resetDownload, which
                        // also shows the completion dialog.
                        if (msg.trim().equals(Constants.command_file_empty)) {
                            resetDownload();
                            Log.e("TAG","Constants.command_file_empty");
                        } else {
                            // A full-length chunk is written directly, and any pending fragment is
                            // discarded.
                            if (msg.length() == Constants.Record_count) {
                                Log.e("TAG", "file count match" + Constants.Record_count);
                                bufferWritter.append(msg);
                                alldatalenght = msg.length();
                                actualrecord++;
                                Log.e("TAG", "bufferWritter.append===350");
                                first = "";
                            } else if (msg.length() > Constants.Record_count) {
                                Log.e("TAG", "file count is greater than " + Constants.Record_count);
                                actualrecord++;
                                first = "";
                            } else if (msg.length() < Constants.Record_count) {
                                Log.e("TAG", "file count is less than " + Constants.Record_count);
                                // Partial record: accumulate fragments until a full record is assembled
                                if (first != null) {
                                    if (first.length() > 0) {
                                        Log.e("TAG","first length before"+first.length());
                                        first = first + msg;
                                        Log.e("TAG","first length after"+first.length());
                                        if (first.length() == Constants.Record_count) {
                                            bufferWritter.append(first);
                                            alldatalenght = first.length();
                                            actualrecord++;
                                            Log.e("TAG", "after append file count match" + first.length());
                                            first = "";
                                        } else if (first.length() > Constants.Record_count) {
                                            Log.e("TAG", "after append first count is greater skip" + first.length());
                                            first = "";
                                            actualrecord++;
                                        }else {
                                            // Still shorter than a record, so the fragment waits
                                            // for the next message.
                                            Log.e("TAG", "after append file count is less next time add first");
                                        }
                                    } else {
                                        first = msg;
                                        Log.e("TAG","first length null=="+first.length());
                                    }
                                } else {
                                    first = msg;
                                    Log.e("TAG","first null=="+first.length());
                                }

                            }else{
                                Log.e("TAG", "no condition");
                            }
                            Log.e("TAG", "actualrecord==" + actualrecord);
                            // Only a call that wrote a record reaches this step. The newline keeps
                            // one record per line. Reaching the announced total closes the session
                            // through resetDownload.
                            if (alldatalenght == Constants.Record_count) {
                                progressStatus++;
                                bufferWritter.newLine();
                                progress_horizontal.setProgress(progressStatus);
                                Log.e("TAG", "testttt==progress" + progressStatus);
                                txt_progress_hori_sts.setText(progressStatus + "/" + filecount_received);
                                if (filecount_received == progressStatus) {
                                    Log.e("TAG", "alldatacount reset dowunload=" + progressStatus);
                                    resetDownload();
                                }
                                alldatalenght = 0;
                            } else {
                                Log.e("TAG", "recordcount not match==" + alldatalenght);
                            }
                        }
            } catch (IOException e1) {
                closeBufferedWriter();
                hide_ProgressDownload();
                Log.e("TAG", "while error=" + e1.toString());
            }
        } catch (Exception e) {
            try {
                Log.e("Exception", "Error=" + e.toString());
                closeBufferedWriter();
                hide_ProgressDownload();
            } catch (Exception e1) {
                closeBufferedWriter();
                e1.printStackTrace();
            }
        }
    }

    /**
     * Always shows a fresh "Download completed" dialog and dismisses an earlier one first. It then
     * zeroes the counters, restores the buttons, disarms the watchdog through
     * hide_ProgressDownload and closes the file, which is reached both on a full count and on the
     * empty marker.
     */
    private void resetDownload() {
                if (alert == null) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
                    builder.setTitle("Download completed");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert = builder.create();
                    alert.show();
                } else {
                    if (alert.isShowing()) {
                        alert.dismiss();
                    }
                    alert = null;
                    AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
                    builder.setTitle("Download completed");
                    builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    alert = builder.create();
                    alert.show();
                    Log.e("TAG", "dialog is already showing");

                }
                progressStatus = 0;
                filecount_received = 0;
                filecount_received_old = 0;
                progress_horizontal.setProgress(progressStatus);
                txt_progress_hori_sts.setText(progressStatus + "/" + filecount_received);
                flagConnecting = false;
                flag_to_ignore_filecount = false;
                btndownloadVisisbleBlue();
                btncurrenttempvisibleBlue();
                btnSearchVisisbleBlue();
                hide_ProgressDownload();
                Log.e("TAG", "write to text file");
                try {
                    closeBufferedWriter();
                } catch (Exception e1) {
                    closeBufferedWriter();
                    e1.printStackTrace();
                    hide_ProgressDownload();
                }
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap on the device already connected, matched by name, only reselects it. Any other tap
        // starts a new connection. If an exception occurs, the link is dropped and a silent
        // discovery is started.
        try {
            if (bluetooth.isEnabled()) {
                if (bt_device_Connected != null) {
                    if (bt_device_Connected.getName() != null) {
                        if (bt_device_Connected.getName().equals(finalpaireddevices.get(position).getName())) {
                            flagConnecting = false;
                            Log.e("TAG", "device connected");
                            bt_device_Connected = finalpaireddevices.get(position);
                        } else {
                            DeviceNotConnected(position);
                        }
                    } else {
                        DeviceNotConnected(position);
                    }
                } else {
                    DeviceNotConnected(position);
                }
            } else {
                progress.setVisibility(View.GONE);
                txt_bt_sts_connected.setVisibility(View.VISIBLE);
                txt_bt_sts_connected.setText(Constants.bt_not_enabled);
            }
        } catch (Exception e) {
            Log.e("TAG", "callpp errorr==" + e.toString());
            txt_bt_sts_connected.setText(Constants.bt_not_connected);
            bt_device_Connected = null;
            progress.setVisibility(View.GONE);
            flagtoreset_BT=true;
            flagtoreset_BT_state="test";
                if (bluetooth.isConnected()) {
                        bluetooth.disconnect();
                }
            flag_to_scan=false;
            bluetooth.startScanning();
        }

    }

    /**
     * flagConnecting and the manual mark are set before the current link is dropped, so its
     * disconnect callback neither resets the screen nor shows a dialog. The target is stored
     * first, because the pairing, error and timeout paths read it. A paired target is connected at
     * once; otherwise pairing starts and onDevicePaired connects.
     */
    private void DeviceNotConnected(int position){
        flagConnecting = true;
        btndownloadHidden();
        btnSearchVisisbleBlue();
        flagtoreset_BT=true;
        flagtoreset_BT_state="Manually_disconnect";
        if (scanning) {
            bluetooth.stopScanning();
        }
        if(bluetooth.isConnected()){
            bluetooth.disconnect();
        }
        Log.d(TAG, "onItemClick: You Clicked on a device.");
        progress.setVisibility(View.VISIBLE);
        boolean flag = isPaireddevices(finalpaireddevices.get(position));
        Log.e("TAG", "flag==" + flag);
        bt_device_Connected = finalpaireddevices.get(position);
        txt_bt_sts_connected.setText(Constants.bt_connecting + " " + finalpaireddevices.get(position).getName());
        if (flag) {
            if (bluetooth.isEnabled()) {
                Log.e("TAG", "connectToDevice");
                bluetooth.connectToDevice(finalpaireddevices.get(position),true,false);
            } else {
                Log.e("TAG", "bt not enabled");
                txt_bt_sts_connected.setText(Constants.bt_not_enabled);
                progress.setVisibility(View.GONE);
            }
        } else {
            Log.e("TAG", "paired issue");
            bluetooth.pair(finalpaireddevices.get(position));
        }
    }

    @Override
    public void onClick(View view) {
        // The download button arms the watchdog and starts a fresh exchange whose count is read as
        // a new total.
        if (view.getId() == R.id.btnDownload) {
            btndownloadclick=true;
            buttondownloadProcess(false);
        }else if (view.getId()==R.id.btncurrentemp) {
            getCurrentTemp();
        } else if (view.getId()== R.id.btndiscoveratble) {
            // Scanning disarms the watchdog and hides the device actions. The list is refreshed
            // from the bonded devices before discovery adds more.
            btndownloadclick=false;
            btndownloadHidden();
            if (bluetooth.isEnabled()) {
                flag_to_scan = true;
                progress.setVisibility(View.VISIBLE);
                txt_bt_sts_connected.setText(Constants.bt_search);
                updateListView();
                bluetooth.startScanning();
            } else {
                progress.setVisibility(View.GONE);
                txt_bt_sts_connected.setVisibility(View.VISIBLE);
                txt_bt_sts_connected.setText(Constants.bt_not_enabled);
                Toast.makeText(getApplicationContext(), "Bluetooth Not Enabled", Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * All controls are grayed while the temperature request runs. parseGRECMesg hides the spinner,
     * and its OK button restores the controls.
     */
    private void getCurrentTemp() {
        if (bluetooth.isConnected()) {
            progress.setVisibility(View.VISIBLE);
            btnSearchVisisbleGray();
            btndownloadVisisbleGray();
            btncurrenttempvisibleGray();
            bluetooth.send(Constants.command_grec);
        } else {
            btnSearchVisisbleBlue();
            btndownloadVisisbleGray();
            btncurrenttempvisibleGray();
            txt_bt_sts_connected.setText(Constants.bt_not_connected);
            bt_device_Connected = null;
            Toast.makeText(getApplicationContext(), Constants.bt_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving is blocked while the download bar is visible. onStop runs after this method
        // returns, so the "onbackpressed" mark is already in place when onStop checks it.
        if (progress_horizontal.isShown()) {
            Log.e("TAg","backpressed not allowed");
        }else {
            Log.e("TAg", "backpressed allowed");
            super.onBackPressed();
            onpause_state="onbackpressed";
        }
    }

    /**
     * First step of every download and every retry. The current time is sent as six-digit ddMMyy
     * and HHmmss fields in GMT, each followed by a comma; for example, 09:05:03 GMT gives the time
     * field 090503.
     */
    public void buttondownloadProcess(boolean flag_ignore_filecount) {
        // Stored here and read when the FILE_COUNT reply arrives, since the reply comes back
        // through onMessage.
        flag_to_ignore_filecount=flag_ignore_filecount;
        Date currentTime = Calendar.getInstance().getTime();
        String formatdate = null, formattime = null;
        DateFormat dateFormat = new SimpleDateFormat("ddMMyy");
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        DateFormat timeformat = new SimpleDateFormat("HHmmss");
        timeformat.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            formatdate = dateFormat.format(currentTime);
            formattime = timeformat.format(currentTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        System.out.println("formatdate===" + formatdate);
        System.out.println("formattime===" + formattime);
        if (bluetooth.isConnected()) {
            // The buttons stay gray during the exchange. They are re-enabled by completion, an
            // empty count or closeBufferedWriter.
            btndownloadVisisbleGray();
            btncurrenttempvisibleGray();
            btnSearchVisisbleGray();
            String command = Constants.command_set_datetime + formatdate + "," + formattime + ",";
            bluetooth.send(command);
        } else {
            btnSearchVisisbleBlue();
            btndownloadVisisbleGray();
            btncurrenttempvisibleGray();
            txt_bt_sts_connected.setText(Constants.bt_not_connected);
            bt_device_Connected = null;
            Toast.makeText(getApplicationContext(), Constants.bt_not_connected, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shown by the watchdog after closeBufferedWriter has cleared flagConnecting. The disconnect
     * from Yes is therefore handled by onDeviceDisconnected, which resets the screen.
     */
    public void RetryPP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
        builder.setMessage("Unable to download, Connection disconnected Retry again");
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (bluetooth.isConnected()) {
                    bluetooth.disconnect();
                }
                flagtoreset_BT=false;
                flagtoreset_BT_state="test";
                if (bluetooth.isConnected()) {
                    bluetooth.disconnect();
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }



    @Override
    public void onAnimationRepeat(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        if (animation == animBlink){
        }else if (animation == animBlink1){
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * The dialog is kept in a local variable, not in the alert field, so the showing check in
     * parseMessage_FileCount never sees it.
     */
    public void showFileEmpty_PP() {
        AlertDialog.Builder builder = new AlertDialog.Builder(download_activity.this);
        builder.setMessage("Data not available");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }

}
