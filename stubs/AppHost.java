/*
 * The app's start, with Robolectric as the Android host (a stand-in for a phone). It starts the
 * company server's stand-in and points the app at it ("focus.server"), turns Bluetooth on with one
 * bonded data logger (stand-in: DataLogger) and launches the activity the manifest marks as
 * launcher. Then each line on standard input is what a user's finger does:
 *   type <view id> <text>  |  tap <text on screen>  |  back  |  quit
 * After each step it prints the texts on screen and new toasts, and saves the screen as
 * target/screen.png. The static helpers are the host's part that the tests share.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import in.pridetra.app.focus.activity.download_activity;
import in.pridetra.app.focus.common.BlueComms;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.aflak.bluetooth.Bluetooth;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppHost.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /** Starts the company server's stand-in and points the app at it. */
    public static CompanyServer startServer() throws Exception {
        CompanyServer server = CompanyServer.start(0);
        System.setProperty("focus.server", server.url());
        return server;
    }

    /** Turns Bluetooth on with one bonded device of that name; hands BlueComms' binder to binders. */
    public static BluetoothDevice prepareDevice(String name) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BlueComms.class),
                Robolectric.setupService(BlueComms.class).onBind(null));
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        return device;
    }

    /** The socket the screen's own Bluetooth object has connected, or null. */
    public static BluetoothSocket connectedSocket(Activity screen) throws Exception {
        Field field = screen.getClass().getDeclaredField("bluetooth");
        field.setAccessible(true);
        Bluetooth bluetooth = (Bluetooth) field.get(screen);
        try {
            return bluetooth.isConnected() ? bluetooth.getSocket() : null;
        } catch (NullPointerException e) {
            return null; // connected, but the library has not set up its reader yet
        }
    }

    /** Puts the logger at the far end of the socket. */
    public static void attach(DataLogger logger, BluetoothSocket socket) {
        logger.attach(shadowOf(socket).getOutputStreamSink(), shadowOf(socket).getInputStreamFeeder());
    }

    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final DataLogger logger = new DataLogger(21.5, 22.0, 25.4);
    private BluetoothSocket attached;
    private int toasts;

    @Test
    public void run() throws Exception {
        startServer();
        prepareDevice("FOCUS-LOGGER");
        Application app = RuntimeEnvironment.getApplication();
        open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        show();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            String[] step = line.trim().split(" ", 3);
            if (step[0].equals("type") && step.length == 3) {
                EditText field = window().findViewById(app.getResources().getIdentifier(step[1], "id", app.getPackageName()));
                field.setText(step[2]);
            } else if (step[0].equals("tap") && step.length > 1) {
                tap(line.trim().substring(4).trim());
            } else if (step[0].equals("back") && dialog() != null) {
                dialog().onBackPressed();
            } else if (step[0].equals("back")) {
                top().onBackPressed();
            } else if (!line.trim().isEmpty()) {
                System.out.println("? type <view id> <text> | tap <text> | back | quit");
                continue;
            }
            show();
        }
    }

    private void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            screens.get(screens.size() - 1).pause().stop();
        }
        while ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0 && !screens.isEmpty()) {
            screens.remove(screens.size() - 1).destroy();
        }
        Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        screens.add(Robolectric.buildActivity(screen, intent).setup());
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** Runs the phone until its screen has been still for three seconds, following the screens the app opens and closes. */
    private void settle() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String seen = "";
        for (long still = System.currentTimeMillis(); System.currentTimeMillis() - still < 3000 && !screens.isEmpty(); Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                open(next);
            }
            while (!screens.isEmpty() && top().isFinishing()) {
                screens.remove(screens.size() - 1).pause().stop().destroy();
                if (!screens.isEmpty()) {
                    screens.get(screens.size() - 1).restart().resume();
                }
            }
            if (screens.isEmpty()) {
                return;
            }
            BluetoothSocket socket = top() instanceof download_activity ? connectedSocket(top()) : null;
            if (socket != null && socket != attached) {
                attach(logger, socket);
                attached = socket;
            }
            String now = screenText() + ShadowToast.shownToastCount();
            if (!now.equals(seen)) {
                seen = now;
                still = System.currentTimeMillis();
            }
        }
    }

    /** The top screen's last dialog still showing, or null. */
    private Dialog dialog() {
        List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
        Collections.reverse(dialogs);
        for (Dialog dialog : dialogs) {
            Context owner = dialog.getContext();
            while (!(owner instanceof Activity) && owner instanceof ContextWrapper) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (dialog.isShowing() && owner == top()) {
                return dialog;
            }
        }
        return null;
    }

    /** The window on top: the dialog, else the top screen. */
    private View window() {
        Dialog dialog = dialog();
        return (dialog != null ? dialog.getWindow() : top().getWindow()).getDecorView();
    }

    private void tap(String text) {
        if (!tap(window(), text)) {
            System.out.println("nothing to tap on screen reads \"" + text + "\"");
        }
    }

    /** Taps the first visible text that a finger can press: its clickable view or its list row. */
    private static boolean tap(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equalsIgnoreCase(text)) {
            for (View target = view; target.getParent() instanceof View; target = (View) target.getParent()) {
                if (target.isClickable()) {
                    return target.performClick();
                }
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    return list.performItemClick(target, list.getPositionForView(target), 0) || true;
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tap(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private String screenText() {
        StringBuilder text = new StringBuilder("== " + top().getClass().getSimpleName() + "\n");
        print(top().getWindow().getDecorView(), text);
        if (dialog() != null) {
            print(window(), text.append("-- dialog\n"));
        }
        return text.toString();
    }

    private void show() throws Exception {
        settle();
        if (screens.isEmpty()) {
            System.out.println("== the app has closed");
            return;
        }
        System.out.print(screenText());
        int shown = ShadowToast.shownToastCount();
        if (shown > toasts) {
            System.out.println("-- toast: " + ShadowToast.getTextOfLatestToast());
            toasts = shown;
        }
        View screen = top().getWindow().getDecorView();
        View root = window();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        screen.draw(canvas);
        if (root != screen) {
            canvas.drawColor(0x99000000);
            canvas.translate((screen.getWidth() - root.getWidth()) / 2f, (screen.getHeight() - root.getHeight()) / 2f);
            root.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void print(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            boolean secret = (field.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
            String typed = secret ? field.getText().toString().replaceAll(".", "*") : field.getText().toString();
            text.append("[").append(view.getResources().getResourceEntryName(view.getId())).append(": ")
                    .append(field.length() > 0 ? typed : field.getHint()).append("]")
                    .append(field.getError() != null ? "  ! " + field.getError() : "").append("\n");
        } else if (view instanceof TextView && ((TextView) view).length() > 0) {
            text.append(((TextView) view).getText()).append("\n");
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i), text);
        }
    }
}
