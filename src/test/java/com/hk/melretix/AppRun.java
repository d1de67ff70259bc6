/*
 * Runs a scripted user session through Robolectric and logs what each screen shows. run() copies
 * System.out into a buffer, sets the requested static flags and radio peripherals, and opens the
 * first activity. It then carries out each step and calls report after it. Activities live on a
 * stack of controllers, kept aligned with two deques: one holds the request code each screen was
 * opened with, the other the intent that opened it. open, close and closeUnder change all three
 * together. After every step, settle runs the main looper, follows the activities and services the
 * app starts, and removes finishing screens, passing their results downward.
 */
package com.hk.melretix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app (or the Bluetooth demo) in Robolectric against the replacement backend and plays
 * what a user does, printing each screen's texts and writing a screenshot after every step.
 * Not part of the test run: README gives the command. Properties:
 * run.activity (default the launcher MainActivity), run.extras ("key=value,...", "key:int=5" for a
 * number, "key:list=a|b" for a list of texts),
 * run.steps (";"-separated: tap:ID, longtap:ID, type:ID=TEXT, typelog:ID=REGEX (types group 1 of the last
 * match in what was printed, e.g. a code the backend "texted"), item:ID=POS, longitem:ID=POS (a long
 * press on a list's row), check:ID, back, key:CODE,
 * wait:MS, dialog:TEXT, text:TEXT (taps the shown view with this text), swipe:ID=DX (a finger moved DX
 * pixels sideways across the view, negative is left), web:ID (loads a WebView's page from the local
 * server), open:CLASS (starts that app activity over the current one, with run.extras), broadcast:ACTION
 * (sends that broadcast in the app, with run.extras), shot, slide:ID=DY
 * (a slow drag by DY px on the view), picture:NAME=WxH (puts a picture on the device, as a camera would),
 * outside:ok|cancel (plays the outside activity last opened: a camera or crop writes its picture to the
 * intent's "output" file), menu:ID (options menu item), permit (allows the last permission request),
 * bluetooth:on|off (the radio switched, as the system broadcasts it); item:=POS
 * taps a row of the first list), run.out (screenshot folder, default target/run), run.flags ("Class.FIELD,...": static
 * booleans set true before the start), run.ble ("MAC=NAME,...": peripherals the Bluetooth radio
 * reports in LE scans and lets connect).
 * Views are also found in the pop-up window that is showing.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    /**
     * Head is the foreground screen: push and peek work at the head, and iterating an ArrayDeque
     * also starts there, so copying it into a list puts the top at index 0.
     */
    private final Deque<ActivityController<? extends Activity>> stack = new ArrayDeque<>();
    /**
     * Parallel to stack, position for position: the request code each screen was opened with, or
     * -1 when no result was asked for.
     */
    private final Deque<Integer> requestCodes = new ArrayDeque<>();
    /**
     * Parallel to stack: the intent as it was before open copied it. It is handed back through
     * receiveResult so the receiving screen sees its own request.
     */
    private final Deque<Intent> requestIntents = new ArrayDeque<>();
    /**
     * Number of the next screenshot; report turns it into 00.png, 01.png and so on, and it grows
     * only when a screenshot is written.
     */
    private int shots;
    /**
     * Service classes already started; startService skips any class already in the set, so each
     * runs at most once per session.
     */
    private final java.util.Set<Class<?>> services = new java.util.HashSet<>();
    /**
     * Intent of the last outside-the-app activity that was started for a result; null when it was
     * started without one or after playOutside has answered it.
     */
    private Intent outside;
    /**
     * The screen that was on top when outside was opened; playOutside answers only while this same
     * screen is still on top.
     */
    private Activity outsideFrom;
    /**
     * Everything printed during the run, searched by typelog. StringBuffer's methods are
     * synchronized, so appends from several threads do not overlap within one call.
     */
    private final StringBuffer printed = new StringBuffer();

    /**
     * Order matters: output is redirected before anything prints, flags and peripherals are set
     * before the first activity is built, and every step is followed by a report.
     */
    @Test
    public void run() throws Exception {
        // The real console, kept so the wrapping stream can still write to it.
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                // Single bytes go through the array overload, so every byte reaches both the
                // console and the buffer.
                write(new byte[]{(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                console.write(b, off, len);
                // Each chunk is decoded as UTF-8 on its own and appended, so typelog searches text
                // rather than bytes.
                printed.append(new String(b, off, len, StandardCharsets.UTF_8));
            }
        }, true, "UTF-8"));
        // Obtained before the first activity is built; the returned value is not kept here.
        TestBackend.get();
        // run.activity must be a fully qualified class name, because open loads it with
        // Class.forName.
        String name = System.getProperty("run.activity", "com.hk.melretix.activity.MainActivity");
        // A MAIN/LAUNCHER intent, so the first screen receives the intent a home-screen launch
        // would give it.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), name));
        putExtras(intent);
        // Each entry is split at its last dot, so "a.b.Config.DEBUG" sets field DEBUG of class
        // a.b.Config. getField finds only public fields, and setBoolean with a null target needs
        // the field to be static. Entries without a dot are skipped, including the single empty
        // entry the empty default splits into.
        for (String flag : System.getProperty("run.flags", "").split(",")) {
            if (flag.contains(".")) {
                Class.forName(flag.substring(0, flag.lastIndexOf('.')))
                        .getField(flag.substring(flag.lastIndexOf('.') + 1)).setBoolean(null, true);
            }
        }
        // Each entry is split at its first '=', so "AA:BB:CC:DD:EE:FF=Band" gives the address with
        // its colons intact and the name "Band".
        for (String pair : System.getProperty("run.ble", "").split(",")) {
            if (pair.contains("=")) {
                radioDevice(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
            }
        }
        // -1 marks the first screen as not opened for a result, so closing it passes no result on.
        open(intent, -1);
        report("start");
        // Steps are split on ';' and trimmed, and blank ones are skipped. The report after each
        // one is labelled with the step text and writes the next numbered screenshot.
        for (String step : System.getProperty("run.steps", "").split(";")) {
            if (!step.trim().isEmpty()) {
                step(step.trim());
                report(step.trim());
            }
        }
    }

    /**
     * Reads run.extras again on every call, so the first screen, open: and broadcast: steps all
     * get the same extras. Because entries are split on ',', a value cannot contain a comma. The
     * split at the first '=' lets a value contain '='. For example, "count:int=5" puts the int 5
     * under "count", "names:list=a|b" puts ["a", "b"] under "names", and "mode=x" puts the text
     * "x".
     */
    private static void putExtras(Intent intent) {
        for (String pair : System.getProperty("run.extras", "").split(",")) {
            if (pair.contains("=")) {
                String key = pair.substring(0, pair.indexOf('='));
                String value = pair.substring(pair.indexOf('=') + 1);
                // Cutting 4 characters removes ":int"; Integer.parseInt throws
                // NumberFormatException when the value is not a number.
                if (key.endsWith(":int")) {
                    intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
                } else if (key.endsWith(":list")) {
                    intent.putStringArrayListExtra(key.substring(0, key.length() - 5),
                            new java.util.ArrayList<>(java.util.Arrays.asList(value.split("\\|"))));
                } else {
                    intent.putExtra(key, value);
                }
            }
        }
    }

    /**
     * The step is split at its first ':' and the argument at its first '='. "type:name=Ann" gives
     * kind "type", id "name" and value "Ann", while "back" gives kind "back" and an empty arg.
     * dialog:, text:, key: and the others that read arg use the whole argument, so their text may
     * contain '='. top is taken before the step runs, so it names the screen the step acts on even
     * if the step opens another.
     */
    private void step(String step) throws Exception {
        String kind = step.contains(":") ? step.substring(0, step.indexOf(':')) : step;
        String arg = step.contains(":") ? step.substring(step.indexOf(':') + 1) : "";
        String id = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
        String value = arg.contains("=") ? arg.substring(arg.indexOf('=') + 1) : "";
        Activity top = top();
        switch (kind) {
            case "tap":
                find(id).performClick();
                break;
            case "typelog": {
                // The regex runs over everything printed so far and the loop keeps group 1 of the
                // last match. The pattern therefore needs a capturing group, or group(1) throws
                // IndexOutOfBoundsException.
                Matcher match = Pattern.compile(value).matcher(printed);
                String found = null;
                while (match.find()) {
                    found = match.group(1);
                }
                // Focus is requested before the text is set, so focus listeners run first, as when
                // a user taps into a field before typing.
                find(id).requestFocus();
                ((EditText) find(id)).setText(found);
                break;
            }
            case "longtap":
                find(id).performLongClick();
                break;
            case "type":
                find(id).requestFocus();
                ((EditText) find(id)).setText(value);
                break;
            case "longitem": {
                AdapterView<?> adapterView = (AdapterView<?>) find(id);
                int pos = Integer.parseInt(value);
                // getChildAt counts only the rows that exist on screen, so the adapter position is
                // shifted by the first visible one: position 12 with first visible 10 gives child
                // 2.
                View child = adapterView.getChildAt(pos - adapterView.getFirstVisiblePosition());
                adapterView.getOnItemLongClickListener().onItemLongClick(adapterView, child, pos,
                        adapterView.getItemIdAtPosition(pos));
                break;
            }
            case "check":
                ((CompoundButton) find(id)).toggle();
                break;
            case "item": {
                // A plain ViewGroup, such as rows added straight to a layout, is handled by taking
                // its child at the position; any other view fails the cast with
                // ClassCastException.
                View list = find(id);
                int pos = Integer.parseInt(value);
                if (list instanceof AdapterView) {
                    AdapterView<?> adapterView = (AdapterView<?>) list;
                    View child = adapterView.getChildAt(pos - adapterView.getFirstVisiblePosition());
                    // A row that handles its own taps (no item listener) is tapped itself.
                    if (!adapterView.performItemClick(child, pos, adapterView.getItemIdAtPosition(pos))) {
                        child.performClick();
                    }
                } else {
                    ((ViewGroup) list).getChildAt(pos).performClick();
                }
                break;
            }
            case "back":
                // If the screen finishes on back, settle then finds it finishing and closes it,
                // passing its result on.
                top.onBackPressed();
                break;
            case "key":
                // arg is a numeric KeyEvent code, for example 4 for KEYCODE_BACK; a down event and
                // then an up event make one full press.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, Integer.parseInt(arg)));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, Integer.parseInt(arg)));
                break;
            case "wait":
                // Moves the main looper's clock forward by the given milliseconds and runs every
                // task that falls due on the way.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(arg)));
                break;
            case "dialog": {
                // Matches the exact text anywhere in the latest dialog, including views that are
                // not visible, unlike text:.
                Dialog dialog = ShadowDialog.getLatestDialog();
                View button = findText(dialog.getWindow().getDecorView(), arg);
                button.performClick();
                break;
            }
            case "open": {
                // arg is a fully qualified activity class. The new screen is opened with request
                // code -1, so it returns no result to the one below.
                Intent open = new Intent().setComponent(new ComponentName(RuntimeEnvironment.getApplication(), arg));
                putExtras(open);
                open(open, -1);
                break;
            }
            case "text": {
                // Only views that are visible and have some area on screen can match, so text on
                // hidden pages or inside collapsed views is not tapped.
                View view = findShownText(top.getWindow().getDecorView(), arg);
                if (view == null) {
                    throw new IllegalArgumentException("no shown text " + arg + " on " + top.getClass().getSimpleName());
                }
                view.performClick();
                break;
            }
            case "swipe": {
                // The finger starts at the view's centre in window coordinates, because the events
                // go to the activity and pass through the whole view tree as a real touch does.
                // Twenty moves follow, each 10 ms later with the clock advanced as well, so
                // velocity tracking sees real speed. With DX = -300 the seventh move is at x -
                // 105, the up event lands at x - 300 at t + 210, and a further second lets a fling
                // or settle animation finish.
                View view = find(id);
                int[] at = new int[2];
                view.getLocationInWindow(at);
                float x = at[0] + view.getWidth() / 2f;
                float y = at[1] + view.getHeight() / 2f;
                int dx = Integer.parseInt(value);
                long t = android.os.SystemClock.uptimeMillis();
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
                for (int i = 1; i <= 20; i++) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
                    top.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 10,
                            android.view.MotionEvent.ACTION_MOVE, x + dx * i / 20f, y, 0));
                }
                top.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 210, android.view.MotionEvent.ACTION_UP, x + dx, y, 0));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
                break;
            }
            case "menu": {
                // A throwaway Menu from a PopupMenu is filled by the activity's own
                // onCreateOptionsMenu, then the item is looked up by its resource id name and
                // passed to onOptionsItemSelected.
                Menu menu = new PopupMenu(top, top.getWindow().getDecorView()).getMenu();
                top.onCreateOptionsMenu(menu);
                MenuItem item = menu.findItem(top.getResources().getIdentifier(arg, "id", top.getPackageName()));
                if (item == null) {
                    throw new IllegalArgumentException("no menu item " + arg + " on " + top.getClass().getSimpleName());
                }
                top.onOptionsItemSelected(item);
                break;
            }
            case "permit": {
                // Grants every permission of the activity's last request to the application, then
                // reports all of them granted to the activity's callback with the request's own
                // code.
                ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                java.util.Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
                top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
                break;
            }
            case "bluetooth": {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // The state is read before switching, so the broadcast carries both the previous
                // and the new state, as a real radio state change does.
                int old = adapter.getState();
                shadowOf(adapter).setEnabled(arg.equals("on"));
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                        .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, old)
                        .putExtra(BluetoothAdapter.EXTRA_STATE, adapter.getState()));
                break;
            }
            case "web":
                // The view found must be a WebView, or the cast fails.
                browse((WebView) find(id));
                break;
            case "broadcast": {
                // arg is the action; the broadcast is sent through the application, so any
                // receiver the app has registered for that action gets it.
                Intent broadcast = new Intent(arg);
                putExtras(broadcast);
                RuntimeEnvironment.getApplication().sendBroadcast(broadcast);
                break;
            }
            // Does nothing itself; the report that follows every step writes the screenshot, so
            // this step only adds one more.
            case "shot":
                break;
            case "slide": {
                // Unlike swipe, the events go to the view itself in its own coordinates, starting
                // at its centre. The ten moves are 100 ms apart in event time, but the clock is
                // not advanced between them. With DY = 200 each move adds 20 px, and the up event
                // lands 200 px down at t + 1000.
                View view = find(id);
                float y = view.getHeight() / 2f;
                float dy = Float.parseFloat(value);
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, y, 0));
                for (int i = 1; i <= 10; i++) {
                    view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, y + dy * i / 10, 0));
                }
                view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1000, MotionEvent.ACTION_UP, view.getWidth() / 2f, y + dy, 0));
                View root = top.getWindow().getDecorView();
                // The bitmap is thrown away; the drawing is done so that animations started by the
                // drag begin at the current clock time before the second of idling that follows.
                frame(root, new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                break;
            }
            case "picture": {
                // "cat=640x480" gives name "cat", width 640 and height 480; whatever
                // MediaPictures.put returns is printed.
                String[] size = value.split("x");
                System.out.println("  [picture] " + MediaPictures.put(id, Integer.parseInt(size[0]), Integer.parseInt(size[1])));
                break;
            }
            case "outside":
                // Any argument other than "ok" is played as a cancel.
                playOutside(arg.equals("ok"));
                break;
            default:
                // An unknown kind ends the whole run with this exception.
                throw new IllegalArgumentException("unknown step " + step);
        }
        // Each step settles before its report, so the screen logged is the one after the app has
        // reacted.
        settle();
    }

    /** A peripheral the (Robolectric) radio reports to every LE scan, accepting GATT connections. */
    private static void radioDevice(String mac, String name) {
        // The radio is switched on so the app sees an enabled adapter. Each call adds one scan
        // result, so several run.ble entries give several devices.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        // When the app connects to GATT on this device, the interceptor calls connect on the new
        // connection right away.
        shadowOf(device).setGattConnectionInterceptor(gatt -> gatt.connect());
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(new byte[0]), -60, 0));
    }

    private View find(String idName) {
        Activity top = top();
        // An empty id (item:=POS) means the first list in the activity's view tree; popups and
        // dialogs are not searched in this case.
        if (idName.isEmpty()) {
            View list = firstList(top.getWindow().getDecorView());
            if (list == null) {
                throw new IllegalArgumentException("no list on " + top.getClass().getSimpleName());
            }
            return list;
        }
        // The lookup order is: the showing popup, then the showing dialog, then the activity. The
        // first match wins, so an id used both in a popup and on the screen below it resolves to
        // the popup.
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View view = null;
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            view = popup.getContentView().findViewById(id);
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (view == null && dialog != null && dialog.isShowing()) {
            view = dialog.findViewById(id);
        }
        if (view == null) {
            view = top.findViewById(id);
        }
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return view;
    }

    /** The first list on the screen (item:=POS, for lists made without an id). */
    private static View firstList(View view) {
        // Depth-first, in child order: the first AdapterView reached is returned, even if it is
        // nested deeper than a later sibling list.
        if (view instanceof AdapterView) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = firstList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Loads the WebView's page from the local server as the view would, offering each redirect to its
     * WebViewClient; stops at an address it takes over or one outside this machine.
     */
    private static void browse(WebView view) throws Exception {
        String url = shadowOf(view).getLastLoadedUrl();
        WebViewClient client = shadowOf(view).getWebViewClient();
        while (url != null) {
            String host = new URL(url).getHost();
            if (!host.equals("127.0.0.1") && !host.equals("localhost")) {
                System.out.println("  [web] not loaded (outside this machine): " + url);
                return;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            int code = connection.getResponseCode();
            String location = connection.getHeaderField("Location");
            connection.disconnect();
            System.out.println("  [web] " + url + " -> " + code);
            // Only 3xx codes with a Location go on: 302 / 100 is 3 and continues, while 200 / 100
            // is 2 and stops.
            if (code / 100 != 3 || location == null) {
                return;
            }
            url = new URL(new URL(url), location).toString();
            if (client != null && client.shouldOverrideUrlLoading(view, url)) {
                return;
            }
        }
    }

    private static View findShownText(View view, String text) {
        // A view that is not VISIBLE, or has no area on screen, is skipped together with all its
        // children. contentEquals compares characters, so styled text matches its plain form.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShownText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static View findText(View view, String text) {
        // Matches the exact text without checking visibility; used for dialogs.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Lets the app work (network answers, handlers), following the screens it opens and closes. */
    private void settle() throws Exception {
        // The budget is wall-clock time (run.settle ms, default 1500), not looper time, because
        // answers from other threads take real time to arrive. The loop returns early only when no
        // screen is left, so it usually runs to the end of the budget. New activities and services
        // restart the pass at once, without the 20 ms sleep.
        long end = System.currentTimeMillis() + Long.getLong("run.settle", 1500);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            // Only the top screen's requests to start activities are followed; the isEmpty check
            // keeps top() from being called on an empty stack.
            ShadowActivity.IntentForResult next = stack.isEmpty() ? null : shadowOf(top()).getNextStartedActivityForResult();
            if (next != null) {
                open(next.intent, next.requestCode);
                continue;
            }
            Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            if (service != null) {
                startService(service);
                continue;
            }
            // Repeats because closing one screen can leave a screen below it that is also
            // finishing.
            while (!stack.isEmpty() && top().isFinishing()) {
                close();
            }
            closeUnder();
            if (stack.isEmpty()) {
                return;
            }
            Thread.sleep(20);
        }
    }

    /** Runs a service the app starts, once per class, as the system would. */
    private void startService(Intent intent) throws Exception {
        // The component's class must be a Service subclass. It is created and then given one start
        // command with flags 0 and start id 1. A second start of the same class is ignored, intent
        // and all.
        Class<? extends android.app.Service> cls = Class.forName(intent.getComponent().getClassName())
                .asSubclass(android.app.Service.class);
        if (services.add(cls)) {
            System.out.println("== starts " + cls.getSimpleName());
            Robolectric.buildService(cls, intent).create().startCommand(0, 1);
        }
    }

    private void open(Intent intent, int requestCode) {
        // An intent with no explicit component is resolved through the package manager. An
        // implicit intent that no app activity handles, such as one for a camera or crop activity,
        // resolves to null and is recorded as outside.
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        if (component == null) {
            System.out.println("== opens outside the app: " + intent);
            outside = requestCode >= 0 ? intent : null;
            outsideFrom = stack.isEmpty() ? null : top();
            return;
        }
        Class<? extends Activity> cls;
        try {
            // A component whose class cannot be loaded is only logged; unlike the unresolved case
            // above, outside and outsideFrom are left as they were.
            cls = Class.forName(component.getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println("== opens outside the app: " + intent);
            return;
        }
        if (!stack.isEmpty()) {
            // The current top is paused before the new screen goes through setup(), which takes it
            // through create, start and resume and makes it visible.
            stack.peek().pause();
        }
        System.out.println("== opens " + cls.getSimpleName() + (requestCode >= 0 ? " for result " + requestCode : ""));
        // The copy carries the resolved component, so the new activity's getIntent() names it; the
        // unchanged original is kept for handing results back.
        Intent copy = new Intent(intent).setComponent(component);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, copy).setup();
        stack.push(controller);
        // All three deques are pushed together so their heads stay aligned with the same screen.
        requestCodes.push(requestCode);
        requestIntents.push(intent);
        // Runs whatever the new screen posted while starting, before the next step or report looks
        // at it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void close() {
        // Pops the three deques together, then takes the finished screen through pause, stop and
        // destroy. When the stack becomes empty the app counts as closed and no result is handed
        // on.
        ActivityController<? extends Activity> done = stack.pop();
        int requestCode = requestCodes.pop();
        Intent request = requestIntents.pop();
        Activity finished = done.get();
        done.pause().stop().destroy();
        if (stack.isEmpty()) {
            System.out.println("== the app closed");
            return;
        }
        Activity top = top();
        if (requestCode >= 0) {
            System.out.println("== " + finished.getClass().getSimpleName() + " gives result " + shadowOf(finished).getResultCode()
                    + " to " + top.getClass().getSimpleName() + " (" + requestCode + ")");
            // The result code and data the finished screen set are handed to the new top along
            // with the intent it was opened with.
            shadowOf(top).receiveResult(request, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        }
        // The screen below gets its result before it resumes, the order Android uses for
        // onActivityResult and onResume.
        stack.peek().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A screen that finished under the top one (it started another, then closed) goes too, giving its result below. */
    private void closeUnder() {
        // Handles a screen that finished while covered. The deques are copied into lists with
        // index 0 as the top; the scan starts at 1 because settle closes a finishing top itself.
        // The first finishing screen found is stopped and destroyed, with no pause because it was
        // paused when covered. If it was opened for a result, that result goes to the screen below
        // it. The screen above it gets code -1, and the deques are rebuilt from the lists in the
        // same top-first order. For example, with [C, B, A] and B finishing, A receives B's
        // result, C's code becomes -1, and the stack is [C, A]. The scan then starts over because
        // indices have shifted.
        for (boolean found = true; found; ) {
            found = false;
            List<ActivityController<? extends Activity>> screens = new ArrayList<>(stack);
            List<Integer> codes = new ArrayList<>(requestCodes);
            List<Intent> intents = new ArrayList<>(requestIntents);
            for (int i = 1; i < screens.size() && !found; i++) {
                Activity finished = screens.get(i).get();
                if (finished.isFinishing()) {
                    found = true;
                    System.out.println("== " + finished.getClass().getSimpleName() + " closes under " + top().getClass().getSimpleName());
                    screens.get(i).stop().destroy();
                    if (codes.get(i) >= 0 && i + 1 < screens.size()) {
                        Activity below = screens.get(i + 1).get();
                        System.out.println("== " + finished.getClass().getSimpleName() + " gives result " + shadowOf(finished).getResultCode()
                                + " to " + below.getClass().getSimpleName() + " (" + codes.get(i) + ")");
                        shadowOf(below).receiveResult(intents.get(i), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
                    }
                    // the screen it started for a result has no one to give it to now
                    codes.set(i - 1, -1);
                    screens.remove(i);
                    codes.remove(i);
                    intents.remove(i);
                    stack.clear();
                    stack.addAll(screens);
                    requestCodes.clear();
                    requestCodes.addAll(codes);
                    requestIntents.clear();
                    requestIntents.addAll(intents);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
        }
    }

    /**
     * Answers the outside activity last opened for a result, as the host's would: with ok, a picture is
     * written to its "output" file first (the intent's picture cut square at outputX, else a new one).
     */
    private void playOutside(boolean ok) throws Exception {
        // Only a pending request opened from the current top can be answered. outside is cleared
        // first, so each request is answered once.
        if (outside == null || outsideFrom != top()) {
            throw new IllegalStateException("no outside activity waits for a result");
        }
        Intent request = outside;
        outside = null;
        // Without an output extra, or on cancel, no file is written and only the result code is
        // returned.
        Uri output = request.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (ok && output != null) {
            // The URI's path is used directly as a local file path.
            File file = new File(output.getPath());
            Bitmap source = request.getData() == null ? null : BitmapFactory.decodeFile(request.getData().getPath());
            if (source == null) {
                MediaPictures.write(file, 640, 480, Color.rgb(120, 200, 120));
            } else {
                // When the intent's data decodes as a picture, a centred square is cut from it and
                // scaled to outputX, defaulting to the square's side. A 640x480 source gives side
                // 480, cut from x 80 to 560; with outputX 300 it is written as a 300x300 JPEG at
                // quality 90.
                int side = Math.min(source.getWidth(), source.getHeight());
                int size = request.getIntExtra("outputX", side);
                Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - side) / 2, (source.getHeight() - side) / 2, side, side);
                try (FileOutputStream out = new FileOutputStream(file)) {
                    Bitmap.createScaledBitmap(square, size, size, true).compress(Bitmap.CompressFormat.JPEG, 90, out);
                }
            }
            System.out.println("  [outside] wrote " + file + " (" + file.length() + " bytes)");
        }
        // The result carries an empty Intent as its data, whatever file was written.
        shadowOf(top()).receiveResult(request, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, new Intent());
    }

    /**
     * Draws the screen at the clock's time, as a device's frame does, so view animations (a pull-to-refresh
     * spinner) start, run and end with the clock and call their listeners.
     */
    private static void frame(View root, Canvas canvas) throws Exception {
        // Sets View's hidden drawing-time field, inside the attach info, to the clock's uptime, so
        // animations that read the frame time move with the Robolectric clock. A root with no
        // attach info is drawn without it. A missing field throws NoSuchFieldException, which ends
        // the run.
        java.lang.reflect.Field attach = View.class.getDeclaredField("mAttachInfo");
        attach.setAccessible(true);
        Object info = attach.get(root);
        if (info != null) {
            java.lang.reflect.Field time = info.getClass().getDeclaredField("mDrawingTime");
            time.setAccessible(true);
            time.setLong(info, SystemClock.uptimeMillis());
        }
        root.draw(canvas);
    }

    /**
     * On an empty stack peek returns null and get() throws NullPointerException, so callers need
     * at least one screen.
     */
    private Activity top() {
        return stack.peek().get();
    }

    private void report(String step) throws Exception {
        // With no screen left, only this line prints; no screenshot is written and the shot number
        // does not advance.
        System.out.println("== after " + step + ": " + (stack.isEmpty() ? "no screen" : top().getClass().getName()));
        if (stack.isEmpty()) {
            return;
        }
        StringBuilder texts = new StringBuilder();
        View root = top().getWindow().getDecorView();
        // Indented by two spaces for the screen and four for a popup or dialog; depth in the tree
        // adds no indent.
        collect(root, texts, "  ");
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        if (popup != null && popup.isShowing()) {
            texts.append("  [pop-up]\n");
            collect(popup.getContentView(), texts, "    ");
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            texts.append("  [dialog]\n");
            collect(dialog.getWindow().getDecorView(), texts, "    ");
        }
        System.out.print(texts);
        // The latest toast ever shown is printed again after every later step, because nothing
        // here clears it.
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("  [toast] " + ShadowToast.getTextOfLatestToast());
        }
        File dir = new File(System.getProperty("run.out", "target/run"));
        dir.mkdirs();
        // At least 1 pixel each way, because createBitmap rejects a zero size when the root has
        // not been laid out.
        int width = Math.max(root.getWidth(), 1);
        int height = Math.max(root.getHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        frame(root, canvas);
        // The popup is measured to the screen's full width and at most its height, then drawn on
        // top of the screen.
        if (popup != null && popup.isShowing()) {
            View content = popup.getContentView();
            content.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
            content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
            ViewGroup.LayoutParams window = content.getRootView().getLayoutParams();
            if (window instanceof android.view.WindowManager.LayoutParams
                    && (((android.view.WindowManager.LayoutParams) window).gravity & android.view.Gravity.VERTICAL_GRAVITY_MASK) == android.view.Gravity.TOP) {
                // Shown from the top (at a place or below a view): drawn where it sits.
                canvas.translate(0, ((android.view.WindowManager.LayoutParams) window).y);
            } else {
                // Any other gravity places the popup at the bottom: on a 1920-pixel screen a
                // 600-pixel popup is moved down by 1320.
                canvas.translate(0, height - content.getMeasuredHeight());
            }
            content.draw(canvas);
        }
        // Two digits up to 99, so files sort by step; the hundred-and-first screenshot is named
        // 100.png.
        File file = new File(dir, String.format("%02d.png", shots++));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  [screenshot] " + file);
    }

    private static void collect(View view, StringBuilder out, String indent) {
        // INVISIBLE and GONE views are skipped along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and fields are TextViews too, so their labels and typed text are listed along
        // with plain text.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            String idName = "";
            if (view.getId() != View.NO_ID) {
                try {
                    // Generated ids have no resource entry, so getResourceEntryName throws
                    // Resources.NotFoundException, a RuntimeException, and the line gets no id
                    // prefix.
                    idName = view.getResources().getResourceEntryName(view.getId()) + ": ";
                } catch (RuntimeException e) {
                    idName = "";
                }
            }
            out.append(indent).append(idName).append(((TextView) view).getText()).append('\n');
        }
        // A list whose adapter reports no rows adds none of its child views to the listing.
        if (view instanceof ViewGroup && !(view instanceof AbsListView && ((AbsListView) view).getCount() == 0)) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out, indent);
            }
        }
    }
}
