/*
 * Robolectric tests of the Bluetooth download screen talking to a logger through a shadow socket,
 * and of the upload screen sending the downloaded file to the AppHost server. Each test empties
 * the download folder, registers a bonded logger named NAME and opens the download screen. A test
 * either attaches a DataLogger that answers from a list of readings, or writes the logger's reply
 * lines itself with send() through the socket's input stream feeder. Link, progress and dialogs
 * arrive after the socket traffic, so Wait.until polls for each of them.
 */
package in.pridetra.app.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;

import in.pridetra.app.focus.Adapter.deviceListAdapter;
import in.pridetra.app.focus.activity.download_activity;
import in.pridetra.app.focus.activity.upload_activity;
import in.pridetra.app.focus.retrofit.Constants;

import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.AppHost;
import stubs.CompanyServer;
import stubs.DataLogger;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    /**
     * The logger name that prepareDevice registers; it appears in both the download file name and
     * the connected status text.
     */
    private static final String NAME = "FOCUS-LOGGER";
    private final File folder = new File(Constants.folder_URL);
    private ActivityController<download_activity> screen;
    private download_activity activity;

    @Before
    public void setUp() {
        folder.mkdirs();
        for (File f : folder.listFiles()) {
            // Each deletion is asserted, so a leftover file cannot throw off later file counts.
            assertTrue(f.delete());
        }
        AppHost.prepareDevice(NAME);
        // setup() resumes the screen, so its device list and buttons are ready before any tap.
        screen = Robolectric.buildActivity(download_activity.class).setup();
        activity = screen.get();
    }

    /** Taps the bonded logger in the list and waits for the link; returns the end the logger writes to. */
    private OutputStream link() {
        ListView list = activity.findViewById(R.id.list_bt);
        assertTrue(list.getAdapter() instanceof deviceListAdapter);
        assertEquals(1, list.getAdapter().getCount());
        // Row 0 is the bonded logger registered in setUp.
        tap(NAME, 0);
        connected(NAME);
        // Bytes written to this feeder are what the app reads from the socket, which lets the test
        // reply as the logger.
        return shadowOf(socket()).getInputStreamFeeder();
    }

    /** Links to the logger and puts the logger's stand-in at the far end. */
    private void connect(double... readings) throws Exception {
        link();
        // Attaches a DataLogger holding the given readings to the connected socket, so it answers
        // the app's commands itself.
        AppHost.attach(new DataLogger(readings), socket());
    }

    /** Replies as the logger itself, one a line. */
    private static void send(OutputStream logger, String... lines) throws Exception {
        for (String line : lines) {
            // Each line ends with a newline and is sent as US-ASCII; the flush afterwards makes
            // them readable by the app.
            logger.write((line + "\n").getBytes(StandardCharsets.US_ASCII));
        }
        logger.flush();
    }

    private static String record(int number) {
        // Built through UploadTest.rec, so the expected lines take the same form the resume test
        // compares against the file.
        return UploadTest.rec("REC," + number + ",T=21.5,");
    }

    /** Taps the list's row at {@code position}, which shows {@code name}. */
    private void tap(String name, int position) {
        ListView list = activity.findViewById(R.id.list_bt);
        // A ListView has child rows only after measure and layout, so it is laid out at 1000 by
        // 1000 pixels first.
        int exactly = View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY);
        list.measure(exactly, exactly);
        list.layout(0, 0, 1000, 1000);
        View row = list.getChildAt(position);
        // The name is checked before clicking, so a list in another order fails here instead of
        // linking to the wrong device.
        assertEquals(name, ((TextView) row.findViewById(R.id.btname)).getText().toString());
        list.performItemClick(row, position, position);
    }

    private void connected(String name) {
        TextView status = activity.findViewById(R.id.txt_bt_sts_connected);
        // Both the socket and the status text must be present; the text alone would not show that
        // a socket exists.
        Wait.until(() -> socket() != null && status.getText().toString().equals("Bluetooth Connected " + name), "the link");
    }

    private BluetoothSocket socket() {
        try {
            // The checked exception is rethrown unchecked, so socket() can be called inside
            // Wait.until lambdas.
            return AppHost.connectedSocket(activity);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void searchListsAFoundLoggerAndTappingItPairsThenConnects() throws Exception {
        // An unbonded device with a fixed address and a name; only the broadcasts below bring it
        // into the list.
        BluetoothDevice found = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(found).setName("FIELD-LOGGER");
        assertTrue(activity.findViewById(R.id.btndiscoveratble).performClick());
        // These three broadcasts replay a discovery run that finds one new device.
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, found));
        activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        shadowOf(Looper.getMainLooper()).idle();
        // The bonded logger plus the found device make two rows.
        assertEquals(2, ((ListView) activity.findViewById(R.id.list_bt)).getAdapter().getCount());

        tap("FIELD-LOGGER", 1);
        TextView status = activity.findViewById(R.id.txt_bt_sts_connected);
        // Tapping an unbonded device only shows the connecting text; no socket exists until
        // bonding completes.
        assertEquals(Constants.bt_connecting + " FIELD-LOGGER", status.getText().toString());
        assertNull("not bonded yet, so not connected", socket());
        // the user accepts the pairing: the phone reports the logger bonded
        shadowOf(found).setBondState(BluetoothDevice.BOND_BONDED);
        // The bond-state broadcast, carrying the new and previous states, is what lets the app go
        // on to connect.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, found)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING));
        connected("FIELD-LOGGER");
    }

    @Test
    public void downloadWritesEveryRecordThenUploadSendsThemAndMarksTheFile() throws Exception {
        // Three readings give three records, so progress should run 1/3, 2/3, 3/3.
        connect(21.5, 22.0, 25.4);
        // Every text change is recorded, because only the last value would still be visible after
        // the wait.
        List<String> progress = new ArrayList<>();
        ((TextView) activity.findViewById(R.id.txt_progress_hori_sts)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) { progress.add(s.toString()); }
        });
        // before and after bracket both the timestamp in the file name and the clock the app sets
        // on the logger.
        long before = System.currentTimeMillis();
        assertTrue(activity.findViewById(R.id.btnDownload).performClick());
        Wait.until(() -> latest() != null && latest().isShowing(), "the completion dialog");
        long after = System.currentTimeMillis();
        assertEquals("Download completed", shadowOf(latest()).getTitle().toString());
        // indexOf returns -1 for a missing step, which breaks the chain of comparisons, so all
        // three steps must appear and in this order.
        assertTrue("progress seen: " + progress,
                progress.indexOf("1/3") >= 0 && progress.indexOf("1/3") < progress.indexOf("2/3")
                        && progress.indexOf("2/3") < progress.indexOf("3/3"));

        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        // Exactly one file, named NAME_<millis>_0.txt; the _0 suffix marks it as not yet uploaded.
        Matcher name = Pattern.compile(Pattern.quote(NAME) + "_(\\d+)_0\\.txt").matcher(files[0].getName());
        assertTrue(files[0].getName(), name.matches());
        long millis = Long.parseLong(name.group(1));
        assertTrue(millis >= before && millis <= after);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(3, lines.size());
        String[] temps = {"T=21.5,", "T=22.0,", "T=25.4,"};
        SimpleDateFormat rtc = new SimpleDateFormat("ddMMyy,HHmmss");
        rtc.setTimeZone(TimeZone.getTimeZone("GMT"));
        for (int i = 0; i < 3; i++) {
            String line = lines.get(i);
            // Every record must be exactly 492 characters long.
            assertEquals(492, line.length());
            assertTrue(line, line.startsWith("REC," + (i + 1) + ",") && line.contains(temps[i]));
            // the logger stamps records with the clock the app set through $SET_RTC:ddMMyy,HHmmss,
            long set = rtc.parse(line.split(",")[2] + "," + line.split(",")[3]).getTime();
            // The clock format has no milliseconds, so the lower bound drops them from before:
            // 5,250 ms becomes 5,000.
            assertTrue(line, set >= before / 1000 * 1000 && set <= after);
        }

        CompanyServer server = AppHost.startServer();
        try {
            upload_activity upload = Robolectric.buildActivity(upload_activity.class).setup().get();
            RecyclerView rv = upload.findViewById(R.id.rv_upload);
            View row = row(rv);
            // The upload list shows the name without its status suffix, and the status icon stays
            // hidden while the file is pending.
            assertEquals(NAME + "_" + millis + ".txt",
                    ((TextView) row.findViewById(R.id.txt_filename)).getText().toString());
            assertTrue(row.findViewById(R.id.img_sts).getVisibility() != View.VISIBLE);

            assertTrue(upload.findViewById(R.id.btnupload).performClick());
            // A successful upload renames the file with the _1 suffix.
            File uploaded = new File(folder, NAME + "_" + millis + "_1.txt");
            Wait.until(() -> server.records().size() == 3 && uploaded.exists(), "the upload");
            // The server must receive the same lines in file order, and the file keeps its content
            // under the new name.
            assertEquals(lines, new ArrayList<>(server.records()));
            assertEquals(1, folder.listFiles().length);
            assertEquals(lines, Files.readAllLines(uploaded.toPath()));
            // The icon becomes visible only after the upload is recorded, so the list is laid out
            // again until it is.
            Wait.until(() -> row(rv).findViewById(R.id.img_sts).getVisibility() == View.VISIBLE, "the uploaded icon");
        } finally {
            server.stop();
        }
    }

    private static View row(RecyclerView rv) {
        // Laid out on every call, so the current adapter contents are bound before the row is
        // read.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 1000);
        // There is only one file, so the list must hold exactly one row.
        assertEquals(1, rv.getChildCount());
        return rv.getChildAt(0);
    }

    @Test
    public void downloadResumedAfterSilenceCountsTheRecordsAlreadyReceived() throws Exception {
        // No DataLogger here: the test writes every reply line itself.
        OutputStream logger = link();
        TextView progress = activity.findViewById(R.id.txt_progress_hori_sts);
        assertTrue(activity.findViewById(R.id.btnDownload).performClick());
        // The logger's replies: the clock acknowledged, a count of three, then the first record.
        send(logger, "SET_RTC OK", "FILE_COUNT: 3", record(1));
        Wait.until(() -> progress.getText().toString().equals("1/3"), "the first record");
        // the logger falls silent, the app asks again; meanwhile the logger stored one more reading
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
        // The second answer repeats the handshake and sends three records, one more than the
        // original count left, and every one of them must be kept.
        send(logger, "SET_RTC OK", "FILE_COUNT: 3", record(2), record(3), record(4));
        Wait.until(() -> latest() != null && latest().isShowing(), "the completion dialog");

        assertEquals("Download completed", shadowOf(latest()).getTitle().toString());
        assertEquals(1, folder.listFiles().length);
        // Records 1 to 4 appear once each in a single file, so the resumed download adds to what
        // was already received.
        assertEquals(Arrays.asList(record(1), record(2), record(3), record(4)),
                Files.readAllLines(folder.listFiles()[0].toPath()));
    }

    @Test
    public void leavingTheScreenStopsItsTimers() {
        // pause, stop and destroy, in the order that leaving the screen causes.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // After a minute of idle time nothing may remain scheduled; the shadow reports
        // Duration.ZERO when the queue is empty.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }

    @Test
    public void loggerWithoutReadingsReportsDataNotAvailable() throws Exception {
        connect();
        assertTrue(activity.findViewById(R.id.btnDownload).performClick());
        Wait.until(() -> latest() != null && latest().isShowing(), "a dialog");
        assertEquals("Data not available", shadowOf(latest()).getMessage().toString());
        // Any file the attempt leaves behind must be empty.
        for (File f : folder.listFiles()) {
            assertEquals(f.getName(), 0, f.length());
        }
        // The Download button must be usable again after this outcome.
        assertTrue(activity.findViewById(R.id.btnDownload).isEnabled());
    }

    private String currentTemperature(double reading) throws Exception {
        // The given reading is the last one, and it is the one the temperature dialog must show.
        connect(21.5, reading);
        assertTrue(activity.findViewById(R.id.btncurrentemp).performClick());
        Wait.until(() -> latest() != null && latest().isShowing(), "the temperature dialog");
        TextView temp = latest().getWindow().getDecorView().findViewById(R.id.txt_temp);
        assertNotNull(temp);
        return temp.getText().toString();
    }

    @Test
    public void currentTemperatureShowsLastReadingInCelsius() throws Exception {
        assertEquals("25.4°C", currentTemperature(25.4));
    }

    @Test
    public void reading99MeansNoSensor() throws Exception {
        // A reading of 99 is shown as "N.C." instead of a temperature.
        assertEquals("N.C.", currentTemperature(99));
    }

    @Test
    public void temperatureReplyMayEndWithTheValue() throws Exception {
        OutputStream logger = link();
        assertTrue(activity.findViewById(R.id.btncurrentemp).performClick());
        // Here the value follows D= at the very end of the line with no trailing comma, unlike the
        // comma-terminated T= field in records.
        send(logger, "U,1234,GREC,D=25.4");
        Wait.until(() -> latest() != null && latest().isShowing(), "the temperature dialog");
        assertEquals("25.4°C", ((TextView) latest().getWindow().getDecorView().findViewById(R.id.txt_temp)).getText().toString());
    }
}
