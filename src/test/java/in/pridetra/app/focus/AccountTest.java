/*
 * Robolectric tests that drive login, the home tiles, the settings screens and logout through the
 * real activities. Network calls are answered by a local company server from AppHost, and a bonded
 * logger named FOCUS-LOGGER is registered on the device. Each test starts with a new server and an
 * empty download folder. Helpers type credentials, open the home screen from the intent the login
 * screen starts, tap grid tiles and confirm logout, then idle the main looper so toasts, dialogs
 * and started intents can be checked. Whether logout goes through depends on the suffix of the
 * files lay() writes: a _0 file blocks it, while _1 files let it proceed.
 */
package in.pridetra.app.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Model.LoginPojo;
import in.pridetra.app.focus.activity.About_fragment;
import in.pridetra.app.focus.activity.Login_acitivity;
import in.pridetra.app.focus.activity.MainActivity;
import in.pridetra.app.focus.activity.SettingActivity;
import in.pridetra.app.focus.activity.config_Fragment;
import in.pridetra.app.focus.activity.download_activity;
import in.pridetra.app.focus.activity.upload_activity;
import in.pridetra.app.focus.common.Database;
import in.pridetra.app.focus.common.UtilsSessionManager;
import in.pridetra.app.focus.retrofit.Constants;
import in.pridetra.app.focus.retrofit.JsonRequest;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.net.URLDecoder;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.AppHost;
import stubs.CompanyServer;

/**
 * Robolectric runs the activities on the JVM with a shadow main looper, so queued UI work runs
 * only when the looper is idled.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Created in setUp and stopped in tearDown, so each test gets its own server.
     */
    private CompanyServer server;
    private Application app;
    /**
     * The folder the app downloads into and the config screen shows; the files in it decide
     * whether logout may proceed.
     */
    private final File folder = new File(Constants.folder_URL);

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        // Registers a bonded Bluetooth device with this name; the download screen lists it later.
        AppHost.prepareDevice("FOCUS-LOGGER");
        app = RuntimeEnvironment.getApplication();
        folder.mkdirs();
        // Emptying the folder makes the upload list start with no data, so only files the test
        // writes can affect logout.
        for (File f : folder.listFiles()) {
            f.delete();
        }
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Runs everything queued on the main looper, including callbacks that RetroClient posts there,
     * so toasts, dialogs and started intents become visible.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the credentials and taps Login; when a request goes out, the user looks away (the
     * screen pauses) until the server's reply, then comes back.
     */
    private static void submit(ActivityController<Login_acitivity> screen, String user, String password, boolean expectReply) {
        Activity login = screen.get();
        ((EditText) login.findViewById(R.id.text_username)).setText(user);
        ((EditText) login.findViewById(R.id.text_password)).setText(password);
        // The count is taken before the click, so the wait below reacts only to a toast raised by
        // this reply.
        int toasts = ShadowToast.shownToastCount();
        login.findViewById(R.id.btn_login).performClick();
        // A rejected local check sends no request and shows no toast, so waiting for one would
        // only time out.
        if (expectReply) {
            // The screen is paused while the request is in flight, which checks that the reply is
            // still handled when the screen is not in the foreground.
            screen.pause();
            Wait.until(() -> ShadowToast.shownToastCount() > toasts, "the login reply");
            screen.resume();
        }
        // Drains whatever the click or the reply queued, so started intents and field errors can
        // be read.
        idle();
    }

    /** Logs asha in through the login screen and opens the home screen it starts. */
    private MainActivity loginAndOpenHome() {
        // setup() takes the screen through create, start and resume, so its views and listeners
        // exist.
        ActivityController<Login_acitivity> screen = Robolectric.buildActivity(Login_acitivity.class).setup();
        Login_acitivity login = screen.get();
        submit(screen, "asha", "focus123", true);
        // The login screen starts the home screen itself, so the intent is taken from the shadow
        // and used to build it.
        Intent next = shadowOf(login).getNextStartedActivity();
        assertNotNull("home screen started", next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from the same intent, so any extras the login screen added reach MainActivity.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        idle();
        return home;
    }

    /** Clicks home tile {@code pos}, laying the grid out first if needed. */
    private static void tapTile(MainActivity home, int pos) {
        RecyclerView grid = home.findViewById(R.id.recyclerView);
        // A grid that has never been laid out has no view holders; measuring it and laying it out
        // at 1080 by 1920 creates them.
        if (grid.findViewHolderForAdapterPosition(pos) == null) {
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            grid.layout(0, 0, 1080, 1920);
        }
        RecyclerView.ViewHolder tile = grid.findViewHolderForAdapterPosition(pos);
        assertNotNull("tile " + pos + " laid out", tile);
        // The tap goes to the cardView inside the tile, and idling afterwards lets the started
        // activity or dialog appear.
        tile.itemView.findViewById(R.id.cardView).performClick();
        idle();
    }

    private static Activity open(Intent intent, Class<? extends Activity> expected) {
        assertNotNull("a screen was started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(expected, intent).setup().get();
        idle();
        return screen;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Writes one short record line into a file with the given name; the logout tests vary only the
     * name's _0 or _1 suffix.
     */
    private void lay(String name) throws Exception {
        try (FileWriter w = new FileWriter(new File(folder, name))) {
            w.write("***U,1234,GREC,21.5\n");
        }
    }

    /**
     * Tile 3 is logout: this taps it, checks the question and presses the positive button, leaving
     * any follow-up dialog or request to the caller.
     */
    private static AlertDialog confirmLogout(MainActivity home) {
        tapTile(home, 3);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Do you want to Logout?", shadowOf(ask).getMessage().toString());
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return ask;
    }

    @Test
    public void goodLoginStoresTokenCreatesSessionAndGreetsUser() {
        MainActivity home = loginAndOpenHome();

        // A new Database on the same application context reads the row the login screen wrote.
        LoginPojo.P stored = new Database(app).getLoginDetails();
        assertNotNull("login row stored", stored);
        assertNotNull(stored.getToken());
        assertFalse("token stored", stored.getToken().isEmpty());
        assertTrue("session created", new UtilsSessionManager(app).isLoggedIn());
        assertEquals("Asha", text(home, R.id.txt_user));
    }

    @Test
    public void wrongPasswordShowsServerMessageAndEmptyUsernameIsFlagged() {
        ActivityController<Login_acitivity> screen = Robolectric.buildActivity(Login_acitivity.class).setup();
        Login_acitivity login = screen.get();

        // The server answers with its own message, which must appear as the toast; no home screen,
        // login row or session may follow.
        submit(screen, "asha", "wrong", true);
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull("no home screen", shadowOf(login).getNextStartedActivity());
        assertNull("nothing stored", new Database(app).getLoginDetails());
        assertFalse("no session", new UtilsSessionManager(app).isLoggedIn());

        int toasts = ShadowToast.shownToastCount();
        // A username of only spaces must be caught on the device: the field shows an error and the
        // toast count does not change, which shows no request was sent.
        submit(screen, "  ", "focus123", false);
        EditText user = login.findViewById(R.id.text_username);
        assertNotNull(user.getError());
        assertEquals("Please enter username", user.getError().toString());
        assertEquals("no request, no toast", toasts, ShadowToast.shownToastCount());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginRequestCarriesTheTokenItIsGiven() throws Exception {
        String url = new JsonRequest().makeLoginJson("asha", "focus123", "");
        // The login data follows "&data=" URL-encoded; the marker's six characters are skipped
        // before the rest is decoded and parsed as JSON.
        JSONObject data = new JSONObject(URLDecoder.decode(url.substring(url.indexOf("&data=") + 6), "UTF-8"));
        // The token field holds exactly the value passed to makeLoginJson.
        assertEquals("", data.getString("token"));
    }

    @Test
    public void homeTilesAndSettingsCardsOpenTheirScreens() {
        MainActivity home = loginAndOpenHome();

        // Tiles 0, 1 and 2 open download, upload and settings; each started intent is checked for
        // its class and then opened.
        tapTile(home, 0);
        Activity download = open(shadowOf(home).getNextStartedActivity(), download_activity.class);
        ListView devices = download.findViewById(R.id.list_bt);
        assertNotNull(devices);
        // setUp bonded exactly one logger, so the device list has one row.
        assertEquals("the bonded logger is listed", 1, devices.getAdapter().getCount());

        tapTile(home, 1);
        Activity upload = open(shadowOf(home).getNextStartedActivity(), upload_activity.class);
        assertNotNull(upload.findViewById(R.id.rv_upload));
        // setUp emptied the folder, so the upload screen shows its no-data text.
        assertEquals(View.VISIBLE, upload.findViewById(R.id.txt_no_data).getVisibility());

        tapTile(home, 2);
        Activity settings = open(shadowOf(home).getNextStartedActivity(), SettingActivity.class);

        settings.findViewById(R.id.card_about).performClick();
        Activity about = open(shadowOf(settings).getNextStartedActivity(), About_fragment.class);
        String aboutText = text(about, R.id.txt_about);
        assertTrue(aboutText, aboutText.contains("Focus"));
        assertTrue(aboutText, aboutText.contains("1.0"));

        settings.findViewById(R.id.card_config).performClick();
        Activity config = open(shadowOf(settings).getNextStartedActivity(), config_Fragment.class);
        String configText = text(config, R.id.txt_config);
        assertTrue(configText, configText.contains(Constants.folder_URL));
        // The record length shown must equal the length DownloadTest checks every downloaded line
        // against.
        assertTrue(configText, configText.contains("492"));
    }

    @Test
    public void logoutThatCannotGoThroughKeepsTheSession() throws Exception {
        MainActivity home = loginAndOpenHome();
        String token = new Database(app).getLoginDetails().getToken();
        // A _0 suffix marks a file not yet uploaded and _1 one already uploaded; a single pending
        // file is enough to refuse logout.
        lay("FOCUS-LOGGER_1700000000000_0.txt");
        lay("FOCUS-LOGGER_1700000000001_1.txt");

        AlertDialog ask = confirmLogout(home);

        // The refusal is a second dialog, separate from the question that was just answered.
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue("refusal shown", refusal != ask && refusal.isShowing());
        assertEquals("For logout all files need to upload on server",
                shadowOf(refusal).getMessage().toString());
        assertTrue("session kept", new UtilsSessionManager(app).isLoggedIn());
        LoginPojo.P stored = new Database(app).getLoginDetails();
        assertNotNull("login row kept", stored);
        assertEquals(token, stored.getToken());
        // After a refusal, the session, the login row with its token and the pending file must all
        // be unchanged.
        assertTrue("pending file kept", new File(folder, "FOCUS-LOGGER_1700000000000_0.txt").exists());
        assertNull("no screen started", shadowOf(home).getNextStartedActivity());

        // With the pending file gone only an uploaded one remains, so this time the app sends the
        // logout request.
        new File(folder, "FOCUS-LOGGER_1700000000000_0.txt").delete();
        // This scripted server answers with 500; the app must report "Logout Failure" and keep the
        // session and the token.
        HttpServer failing = ScriptedServer.start("500");
        try {
            confirmLogout(home);
            Wait.until(() -> "Logout Failure".equals(ShadowToast.getTextOfLatestToast()), "an HTTP error reported as a failure");
        } finally {
            failing.stop(0);
        }
        assertTrue("session kept", new UtilsSessionManager(app).isLoggedIn());
        assertEquals(token, new Database(app).getLoginDetails().getToken());

        // no login row left to take a token from: nothing is sent, and the app keeps running
        new Database(app).resetAllTables();
        // With no stored token there is nothing to send: the question is still shown and answered,
        // but the session stays and no screen opens.
        confirmLogout(home);
        assertTrue("session kept", new UtilsSessionManager(app).isLoggedIn());
        assertNull("no screen started", shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void logoutWithOnlyUploadedFilesEndsSessionAndEmptiesFolder() throws Exception {
        MainActivity home = loginAndOpenHome();
        // Both files end in _1, so nothing blocks logout and the request goes to the server.
        lay("FOCUS-LOGGER_1700000000000_1.txt");
        lay("FOCUS-LOGGER_1700000000001_1.txt");

        confirmLogout(home);
        // tables are emptied only after the server accepts the stored token
        Wait.until(() -> new Database(app).getLoginDetails() == null, "the server's logout reply");
        // Drains the main looper so work queued after the reply, such as starting the login
        // screen, has run before the checks.
        idle();

        assertFalse("session cleared", new UtilsSessionManager(app).isLoggedIn());
        // A successful logout deletes every file in the download folder, uploaded ones included.
        assertEquals("folder emptied", 0, folder.list().length);
        Intent next = shadowOf(home).getNextStartedActivity();
        assertNotNull("login screen started", next);
        assertEquals(Login_acitivity.class.getName(), next.getComponent().getClassName());
        // CLEAR_TASK must be set so the screens behind the login screen are removed.
        assertTrue("clears the task", (next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }
}
