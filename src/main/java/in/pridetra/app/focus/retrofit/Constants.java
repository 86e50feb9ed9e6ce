/*
 * Shared values for the app: the API and upload addresses with the pieces JsonRequest joins into
 * query strings, a download folder path, device command strings and Bluetooth status texts.
 */
package in.pridetra.app.focus.retrofit;

import android.os.Environment;

public class Constants {

    public final static String URL="https://api.service.example/cg_itc_be/getinfo.php?";

    public final static String CONTROLLER_CAP="controller=";

    public final static  String CONTROL_LOGIN="login";

    /**
     * Starts with & because it follows the controller value directly in the query.
     */
    public final static String  DATA="&data=";
    public final static String  KEY_C="c";

    public final static String  KEY_P="p";
    public final static String KEY_TOK="token";
    public final static String KEY_DAY_AVG_VAL1="0";
    public final static String KEY_T="t";
    public final static String KEY_CT="ct";

    /**
     * Ends at content= so the upload text is appended directly, without encoding.
     */
    public final static String Upload_URL="https://api.service.example/cg_itc_sms/rsms_demo.php?content=";
    /**
     * Evaluated once when the class loads; the trailing slash lets a file name be appended
     * straight on.
     */
    public static final String folder_URL = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/FileFromBluetooth/";
    /**
     * Not final: any code can change it, and the change is seen app-wide.
     */
    public static int Record_count =492;
    public static String command_file_count = "$GET_FILE_COUNT";
    public static String command_set_datetime = "$SET_RTC:";
    public static String command_file_all_data = "$GET_FILE_ALLDATA";
    public static String command_file_single_data = "$GET_FILE_DATA";
    public static String command_file_empty = "FILE_IS_EMPTY";
    public static String command_poll_int = "$SET_POLL_INT:";
    public static String command_grec = "***U,1234,GREC,";

    public static String bt_enabled = "Bluetooth Enabled";
    public static String bt_not_enabled = "Bluetooth Not Enabled";
    public static String bt_connecting = "Connecting to ";
    public static String bt_connected = "Bluetooth Connected";
    public static String bt_not_connected = "Not connected to any Bluetooth device";
    public static String bt_no_device_found = "No bluetooth device found.";
    public static String bt_disconnected = "Bluetooth Disconnected";
    public static String bt_search = "Searching for devices..";
    public static String bt_could_not_connect = "Could not connect to";

}
