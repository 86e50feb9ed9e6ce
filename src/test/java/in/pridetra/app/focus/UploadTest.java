/*
 * Robolectric tests of the upload screen. Each test first writes files into Constants.folder_URL
 * and then opens the activity. Files are named LOGGER_<millis>_<status>.txt. The tests expect the
 * status suffix to be 0 for not yet sent, 1 for sent and 2 for failed, and expect the list to show
 * the name without the suffix. setUp empties the folder, fixes the default time zone to UTC and
 * starts a CompanyServer through AppHost, which points the app at it through the focus.server
 * property; tests that need another server overwrite that property after setUp. Uploads are
 * awaited by polling the folder for renames while the paused main looper is run.
 */
package in.pridetra.app.focus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.sun.net.httpserver.HttpServer;
import in.pridetra.app.focus.Adapter.uploadDataAdapter;
import in.pridetra.app.focus.Model.filePojo;
import in.pridetra.app.focus.activity.upload_activity;
import in.pridetra.app.focus.retrofit.Constants;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import stubs.AppHost;
import stubs.CompanyServer;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {
    /**
     * The activity reads and renames files in this folder, so every test starts by emptying it.
     */
    private final File dir = new File(Constants.folder_URL);
    /**
     * Saved before setUp changes it, so tearDown can restore the JVM-wide default for the tests
     * that follow.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private CompanyServer server;

    @Before
    public void setUp() throws Exception {
        // Fixing the zone makes the asserted date and time strings the same on any machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        dir.mkdirs();
        File[] old = dir.listFiles();
        // listFiles gives null when the folder cannot be listed, which is treated as nothing to
        // delete.
        for (File f : old == null ? new File[0] : old) f.delete();
        // startServer also sets focus.server, so each activity opened in a test talks to this
        // fresh server.
        server = AppHost.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        TimeZone.setDefault(zone);
    }

    /** A record of Constants.Record_count characters. */
    static String rec(String head) {
        StringBuilder s = new StringBuilder(head);
        while (s.length() < Constants.Record_count) s.append('0');
        return s.toString();
    }

    private File file(String name, long modified, String... records) throws Exception {
        File f = new File(dir, name);
        try (FileWriter w = new FileWriter(f)) {
            // One record per line; since heads and padding are ASCII, each line adds Record_count
            // + 1 bytes to the file.
            for (String r : records) w.write(r + "\n");
        }
        // Gives each file the same millisecond value as its name, so the list shows the same time
        // whichever of the two the app reads; the assertion stops the test if the file system
        // refuses the timestamp.
        assertTrue(f.setLastModified(modified));
        return f;
    }

    private static upload_activity open() {
        return Robolectric.buildActivity(upload_activity.class).setup().get();
    }

    private static RecyclerView list(upload_activity a) {
        // Runs pending main-looper work first, so the adapter holds the current rows before they
        // are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView rv = a.findViewById(R.id.rv_upload);
        // Without an explicit measure and layout the RecyclerView creates no child views, and
        // findViewByPosition would return null for every row.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        return rv;
    }

    private static String text(RecyclerView rv, int row, int id) {
        // Throws NullPointerException if the row was not laid out by list().
        return ((TextView) rv.getLayoutManager().findViewByPosition(row).findViewById(id)).getText().toString();
    }

    private static void assertIcon(RecyclerView rv, int row, int drawable) {
        ImageView icon = rv.getLayoutManager().findViewByPosition(row).findViewById(R.id.img_sts);
        assertEquals("icon visibility of row " + row, View.VISIBLE, icon.getVisibility());
        // Compares the resource id that the shadow drawable was created from, because two Drawable
        // objects cannot be compared by the resource they show.
        assertEquals("icon of row " + row, drawable, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    private static List<String> sorted(List<String> l) {
        // Copies first, so the lists from Arrays.asList or from the server are never reordered in
        // place.
        List<String> s = new ArrayList<>(l);
        Collections.sort(s);
        return s;
    }

    @Test
    public void listShowsNameDateTimeAndSizeOldestFirst() throws Exception {
        // The newer file is written first, so the expected row order has to come from the app's
        // sorting and not from creation order.
        file("LOGGER_1704164645000_0.txt", 1704164645000L, rec("REC,1,T=21.5,"));
        file("LOGGER_1700000000000_0.txt", 1700000000000L,
                rec("REC,1,T=21.5,"), rec("REC,2,T=21.6,"), rec("REC,3,T=21.7,"));

        RecyclerView rv = list(open());

        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("LOGGER_1700000000000.txt", text(rv, 0, R.id.txt_filename));
        assertEquals("14 Nov 2023", text(rv, 0, R.id.txt_date));
        assertEquals("10:13 PM", text(rv, 0, R.id.txt_time));
        // One record is asserted as 493 B, so three records make 3 × 493 = 1479 bytes; 1479 / 1024
        // ≈ 1.44, which is shown as 1.4 KB.
        assertEquals("1.4 KB", text(rv, 0, R.id.txt_filesize));
        assertEquals("LOGGER_1704164645000.txt", text(rv, 1, R.id.txt_filename));
        assertEquals("02 Jan 2024", text(rv, 1, R.id.txt_date));
        assertEquals("03:04 AM", text(rv, 1, R.id.txt_time));
        assertEquals("493 B", text(rv, 1, R.id.txt_filesize));
    }

    @Test
    public void uploadSendsEveryPendingRecordAndMarksFilesUploaded() throws Exception {
        String done = rec("REC,1,T=20.0,");
        String failed = rec("REC,2,T=20.5,");
        String new1 = rec("REC,3,T=21.5,");
        String new2 = rec("REC,4,T=22.0,");
        // One file in each state (_2 failed earlier, _0 never sent, _1 already sent); only the
        // first two must be sent.
        file("LOGGER_1700000100000_2.txt", 1700000100000L, failed);
        file("LOGGER_1700000200000_0.txt", 1700000200000L, new1, new2);
        file("LOGGER_1700000300000_1.txt", 1700000300000L, done);
        upload_activity a = open();

        a.findViewById(R.id.btnupload).performClick();
        // The renames signal that sending has finished, so the wait checks the folder rather than
        // the server.
        Wait.until(() -> new File(dir, "LOGGER_1700000100000_1.txt").exists()
                && new File(dir, "LOGGER_1700000200000_1.txt").exists(), "both pending files renamed _1");

        // Both sides are sorted because only the set of records sent is checked, not their order
        // across files; the record of the _1 file must not appear.
        assertEquals(sorted(Arrays.asList(failed, new1, new2)), sorted(server.records()));
        assertTrue("list refreshed after the last file sent", a.findViewById(R.id.btnclear).isEnabled());
        // Three entries left means the files were renamed, not copied.
        assertEquals(3, dir.list().length);
        assertFalse(new File(dir, "LOGGER_1700000100000_2.txt").exists());
        assertFalse(new File(dir, "LOGGER_1700000200000_0.txt").exists());
        RecyclerView rv = list(a);
        assertEquals(3, rv.getAdapter().getItemCount());
        for (int row = 0; row < 3; row++) assertIcon(rv, row, R.drawable.ic_excellent);
    }

    @Test
    public void recordRejectedByServerMarksFileFailedAndStopsSending() throws Exception {
        String good = rec("REC,1,T=21.5,");
        // Shorter than Record_count and not padded through rec, so it is the record the test name
        // says the server rejects.
        String shortRec = "REC,2,T=21.6,000";
        String next = rec("REC,1,T=22.0,");
        file("LOGGER_1700000000000_0.txt", 1700000000000L, good, shortRec, rec("REC,3,T=21.7,"));
        file("LOGGER_1700000100000_0.txt", 1700000100000L, next);
        upload_activity a = open();

        a.findViewById(R.id.btnupload).performClick();
        File failed = new File(dir, "LOGGER_1700000000000_2.txt");
        // Runs one main-looper task at a time instead of idling the looper. This lets the test see
        // the state right after the first file is marked failed, before the second file can also
        // finish.
        for (long end = System.currentTimeMillis() + 10000; !failed.exists() && System.currentTimeMillis() < end; Thread.sleep(5)) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertTrue("file renamed _2", failed.exists());
        // At that moment the second file must still be in progress and the upload button disabled,
        // so one failed file neither ends the batch nor frees the button early.
        assertFalse("the newer file is still being sent", new File(dir, "LOGGER_1700000100000_1.txt").exists());
        assertFalse("no second upload meanwhile", a.findViewById(R.id.btnupload).isEnabled());
        Wait.until(() -> new File(dir, "LOGGER_1700000100000_1.txt").exists(), "the newer file renamed _1");

        // Exact order: the third record of the first file is never sent after the rejection, and
        // sending moves on to the next file.
        assertEquals(Arrays.asList(good, shortRec, next), server.records());
        assertFalse(new File(dir, "LOGGER_1700000000000_0.txt").exists());
        RecyclerView rv = list(a);
        assertIcon(rv, 0, R.drawable.ic_need_attention);
        assertIcon(rv, 1, R.drawable.ic_excellent);
    }

    @Test
    public void errorStatusForOneRecordMarksFileFailed() throws Exception {
        file("LOGGER_1700000000000_0.txt", 1700000000000L, rec("REC,1,T=21.5,"), rec("REC,2,T=21.6,"));
        // Sets focus.server to itself, replacing the server from setUp. The first request gets
        // HTTP 500 and every later one BT_UL_SUCCESS, so a single failed record is enough to mark
        // the file _2.
        HttpServer failing = ScriptedServer.start("500", "BT_UL_SUCCESS");
        try {
            upload_activity a = open();
            a.findViewById(R.id.btnupload).performClick();
            Wait.until(() -> !new File(dir, "LOGGER_1700000000000_0.txt").exists(), "the file renamed");
            assertTrue(new File(dir, "LOGGER_1700000000000_2.txt").exists());
        } finally {
            // Stopped here because tearDown only stops the server from setUp.
            failing.stop(0);
        }
    }

    @Test
    public void recycledRowOfAFileBeingSentStopsBlinking() {
        // The sixth constructor argument is the status: 3 for the first row and 0 for the second.
        List<filePojo> rows = new ArrayList<>(Arrays.asList(
                new filePojo("14 Nov 2023", "10:13 PM", "493 B", "A.txt", 1L, 3, "A_0.txt"),
                new filePojo("14 Nov 2023", "10:13 PM", "493 B", "B.txt", 2L, 0, "B_0.txt")));
        uploadDataAdapter adapter = new uploadDataAdapter(open(), rows);
        // A bare FrameLayout serves as the parent, so the row layout can be inflated without a
        // RecyclerView.
        uploadDataAdapter.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        View icon = holder.itemView.findViewById(R.id.img_sts);
        adapter.onBindViewHolder(holder, 0);
        assertNotNull("status 3 blinks", icon.getAnimation());
        // Rebinding the same holder to a status 0 row mimics recycling; the animation from the
        // earlier bind must be cleared.
        adapter.onBindViewHolder(holder, 1);
        assertNull(icon.getAnimation());
    }

    @Test
    public void unreachableServerMarksFileFailed() throws Exception {
        file("LOGGER_1700000000000_0.txt", 1700000000000L, rec("REC,1,T=21.5,"));
        // A second server takes the field, so tearDown still stops a live server. The first server
        // is then stopped, leaving a port that refuses connections.
        CompanyServer gone = server;
        server = AppHost.startServer();
        String url = gone.url();
        gone.stop();
        // Overrides the URL that startServer just set for the new server, so the app targets the
        // stopped one.
        System.setProperty("focus.server", url);
        upload_activity a = open();

        a.findViewById(R.id.btnupload).performClick();
        Wait.until(() -> new File(dir, "LOGGER_1700000000000_2.txt").exists(), "file renamed _2");

        assertFalse(new File(dir, "LOGGER_1700000000000_0.txt").exists());
        assertIcon(list(a), 0, R.drawable.ic_need_attention);
    }

    @Test
    public void clearDeletesUploadedFilesOnlyAndWarnsAboutTheOthers() throws Exception {
        // Two sent files (_1), one unsent (_0) and one failed (_2); answering Yes must delete only
        // the _1 files.
        file("LOGGER_1700000000000_1.txt", 1700000000000L, rec("REC,1,T=21.5,"));
        file("LOGGER_1700000100000_0.txt", 1700000100000L, rec("REC,2,T=21.5,"));
        file("LOGGER_1700000200000_1.txt", 1700000200000L, rec("REC,3,T=21.5,"));
        file("LOGGER_1700000300000_2.txt", 1700000300000L, rec("REC,4,T=21.5,"));
        upload_activity a = open();

        a.findViewById(R.id.btnclear).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Yes", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        List<String> left = Arrays.asList(dir.list());
        assertEquals(sorted(Arrays.asList("LOGGER_1700000100000_0.txt", "LOGGER_1700000300000_2.txt")), sorted(left));
        assertEquals("Can't delete files which are not uploaded on server", ShadowToast.getTextOfLatestToast());
        RecyclerView rv = list(a);
        assertEquals(2, rv.getAdapter().getItemCount());
        assertEquals("LOGGER_1700000100000.txt", text(rv, 0, R.id.txt_filename));
        assertEquals("LOGGER_1700000300000.txt", text(rv, 1, R.id.txt_filename));

        // Answering No must leave both buttons enabled, because the unsent and failed files
        // remain.
        a.findViewById(R.id.btnclear).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("No: files still await upload", a.findViewById(R.id.btnupload).isEnabled());
        assertTrue(a.findViewById(R.id.btnclear).isEnabled());

        a.findViewById(R.id.btnclear).performClick();
        // File.delete removes only an empty folder, so its files go first. Confirming Yes then
        // finds no folder, and the screen must show its no-data text instead of failing.
        for (File f : dir.listFiles()) f.delete();
        assertTrue(dir.delete());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("the folder is gone", View.VISIBLE, a.findViewById(R.id.txt_no_data).getVisibility());
    }
}
