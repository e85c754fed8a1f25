/*
 * Runs the app under Robolectric as an interactive session: run sets up a simulated device,
 * launches the manifest's launcher activity, then reads standard input until end of input or quit,
 * applying one command per line. After every command, settle drives the main looper, launches the
 * activities the app asked for and closes finished ones, and show prints the visible views, a
 * toast, a dialog, a pending permission and new notifications, and writes a PNG. The activity
 * stack and each activity's controller are the state these steps share; top, find, show and the
 * permission answer all work on the activity at the head of the stack.
 */
package com.torleza.vertilincres.residences.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.google.firebase.messaging.RemoteMessage;
import com.saltosystems.justinmobile.sdk.ble.JustinBleService;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.MonitorNotifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;

import lock.DoorLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * The start command's host: launches the app under Robolectric as a device would (Application first, then the
 * launcher activity that the manifest declares), prints the texts on the screen, leaves a PNG of it and then
 * takes commands from standard input, one a line:
 * type ID TEXT, click ID-or-TEXT, hold ID-or-TEXT (a long press), back, wait SECONDS, quit.
 * type ID TEXT, click ID-or-TEXT, back, wait SECONDS, quit; and, for what a device does: allow or deny (the
 * permission dialog), token TEXT and push KEY=VALUE;... (Firebase issues a token, delivers a message),
 * beacon MAJOR MINOR RSSI (AltBeacon ranges a beacon). Services the app starts run; notifications are printed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    /**
     * push adds to the head, so peek returns the most recently started activity still open.
     */
    private final Deque<Activity> stack = new ArrayDeque<>();
    /**
     * Each activity's controller is kept so that settle can close it (destroying the activity)
     * once it finishes.
     */
    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<? extends Activity>> controllers = new java.util.HashMap<>();
    /**
     * Counts the pictures taken, naming them screen-0.png, screen-1.png and on.
     */
    private int shots;

    /**
     * Reads commands until end of input or quit; any other command is applied and followed by
     * settle and show.
     */
    @Test
    public void run() throws Exception {
        // The launch intent names the launcher activity the manifest declares, so start can build
        // that activity by class name.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The device is prepared before the first activity is created, so the app finds Bluetooth,
        // location and the lock service already in place.
        device();
        start(launch);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped, so a command script can hold
            // notes.
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            // At most three parts, so the text for type keeps its spaces: "type edt_from 11:00 PM"
            // gives the id edt_from and the text "11:00 PM".
            String[] parts = line.split(" ", 3);
            try {
                switch (parts[0]) {
                    case "type":
                        ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                        break;
                    case "click":
                        // substring(6) drops "click ", so a name may hold spaces, as in "click
                        // Reserve a time slot".
                        View view = find(line.substring(6));
                        if (view == null) System.out.println("! nothing on the screen is called " + line.substring(6));
                        else if (view.isClickable() || row(view) == null) view.performClick();
                        else row(view).performClick();
                        break;
                    case "hold":
                        // substring(5) drops "hold ", so the rest of the line is the name.
                        View held = find(line.substring(5));
                        if (held == null) System.out.println("! nothing on the screen is called " + line.substring(5));
                        else held.performLongClick();
                        break;
                    case "back":
                        top().onBackPressed();
                        break;
                    case "wait":
                        // Waits in real time while moving the looper 50 ms at a time: "wait 1.5"
                        // gives 1500 ms, about 30 rounds.
                        long until = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
                        while (System.currentTimeMillis() < until) {
                            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                            Thread.sleep(50);
                        }
                        break;
                    case "allow":
                    case "deny":
                        answerPermission(parts[0].equals("allow"));
                        break;
                    case "token":
                        firebase().onNewToken(parts[1]);
                        break;
                    case "push":
                        // Every KEY=VALUE pair after "push " becomes a data entry; a pair with no
                        // = gets an empty value, so "push title=Hi;body" gives title=Hi and body
                        // empty.
                        RemoteMessage.Builder message = new RemoteMessage.Builder("portal@fcm.googleapis.com");
                        for (String pair : line.substring(5).split(";")) {
                            String[] kv = pair.split("=", 2);
                            message.addData(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
                        }
                        firebase().onMessageReceived(message.build());
                        break;
                    case "beacon":
                        // Split on every space, so beacon needs all three values; with fewer, the
                        // out-of-range index is caught below and printed.
                        String[] b = line.split(" ");
                        rangeBeacon(b[1], b[2], Integer.parseInt(b[3]));
                        break;
                    case "pick":
                        pick(parts[1]);
                        break;
                    case "quit":
                        return;
                    case "reader":
                        ReaderConnectionCallback.tapAtReader(Long.parseLong(parts[1]));
                        break;
                    default:
                        System.out.println("! commands: type ID TEXT, click ID-or-TEXT, hold ID-or-TEXT, back, wait SECONDS, allow, deny, "
                                + "token TEXT, push KEY=VALUE;..., beacon MAJOR MINOR RSSI, pick FILE, reader DOOR, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    // -- what Android, Firebase and AltBeacon do on a device -------------------------------------------
    private MyFirebaseMessagingService firebase;
    /**
     * The shadow keeps returning the last request even after it is answered, so the answered one
     * is remembered and compared by identity.
     */
    private ShadowActivity.PermissionsRequest answered;
    /**
     * Notifications already printed, so each one appears once however many screens follow.
     */
    private final Set<Notification> shownNotifications = new HashSet<>();

    /**
     * A phone with Bluetooth LE and location on, its install-time Bluetooth permissions, the lock SDK's local
     * service to bind, and the door lock in reach (stubs/salto/lock; not with LOCK_OUT_OF_REACH=1).
     */
    static void device() {
        Application app = RuntimeEnvironment.getApplication();
        // Sets Robolectric's clock to the real time, so the dates the app computes, such as today
        // and tomorrow, match the real calendar.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        LocationManager location = app.getSystemService(LocationManager.class);
        shadowOf(location).setLocationEnabled(true);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only these two are granted up front; any runtime permission the app asks for waits for
        // allow or deny.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Binding to the lock SDK's service hands back the binder of a service instance
        // Robolectric builds here.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, JustinBleService.class),
                Robolectric.setupService(JustinBleService.class).onBind(null));
        DoorLock.advertise(bluetooth);
        imagesAsStreams();
    }

    /** Firebase hands tokens and messages to the app's messaging service. */
    private MyFirebaseMessagingService firebase() {
        if (firebase == null) firebase = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        return firebase;
    }

    private ShadowActivity.PermissionsRequest pendingPermission() {
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // null once the last request has been answered, so a screen shows each request once.
        return request == answered ? null : request;
    }

    /** The answer to the permission dialog, as Android gives it to the activity. */
    private void answerPermission(boolean allow) {
        ShadowActivity.PermissionsRequest request = pendingPermission();
        if (request == null) {
            System.out.println("! no permission is asked for");
            return;
        }
        answered = request;
        // A new int array is all zeros, which is PERMISSION_GRANTED, so allow leaves it as is;
        // deny fills it with PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        // Granting in the application as well makes later permission checks agree with the answer
        // given.
        if (allow) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        else Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        // Android ends the request before it hands the answer on, so the activity may ask again from it
        ReflectionHelpers.setField(top(), "mHasCurrentPermissionsRequest", false);
        top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** AltBeacon's part: the beacon's region is entered, then the beacon is ranged at the distance its signal gives. */
    static void rangeBeacon(String major, String minor, int rssi) {
        BeaconManager manager = BeaconManager.getInstanceForApplication(RuntimeEnvironment.getApplication());
        // With no monitored region the app has not started looking for beacons, so nothing is
        // delivered.
        if (manager.getMonitoredRegions().isEmpty()) {
            System.out.println("! the app is not looking for beacons");
            return;
        }
        // Only the first monitored region is entered, and its first id becomes the beacon's, so
        // the ranged beacon belongs to that region.
        Region region = manager.getMonitoredRegions().iterator().next();
        for (MonitorNotifier notifier : manager.getMonitoringNotifiers()) notifier.didEnterRegion(region);
        // The beacon's distance is then computed from the given rssi against the tx power set on
        // it below.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        Beacon beacon = new Beacon.Builder().setId1(region.getId1().toString()).setId2(major).setId3(minor)
                .setTxPower(-59).setRssi(rssi).build();
        // Every ranging notifier is told about the one beacon, once for each ranged region.
        for (Region ranged : manager.getRangedRegions()) {
            for (RangeNotifier notifier : manager.getRangingNotifiers()) notifier.didRangeBeaconsInRegion(Collections.singletonList(beacon), ranged);
        }
    }

    /** Runs the services the app started, as Android would. */
    private static void startServices() {
        Intent service;
        // Drains the started-service queue: each entry gets a new service instance, created and
        // then given one start command with flags 0 and start id 1.
        while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = Class.forName(service.getComponent().getClassName()).asSubclass(Service.class);
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            } catch (ClassNotFoundException e) {
                System.out.println("! no such service: " + service);
            }
        }
    }

    private Activity top() {
        return stack.peek();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        // Only intents that name a component reach here; settle prints the others instead.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume and makes it visible, as a
        // launch does on a device.
        org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        stack.push(controller.get());
    }

    /** Lets the main thread run, starts the activities the app asked for and destroys the finished ones. */
    private void settle() throws ClassNotFoundException {
        // At most 20 rounds of 500 ms of looper time each; a round that launches an activity loops
        // again, so a chain of launches settles before the screen is shown.
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = null;
            // Iteration runs from the head, so a launch asked for by the newest activity is taken
            // first.
            for (Activity activity : stack) {
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null) break;
            }
            // Launches made from the application context are queued on the application, not on an
            // activity.
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            // An intent without a component has no activity here to build, so it is only printed.
            if (next != null) {
                System.out.println("(handed to another app: " + next + ")");
                continue;
            }
            // Only once nothing more is launched are finishing activities closed and dropped from
            // the stack and the map, and then the queued services run; if all 20 rounds launch
            // something, this step is not reached.
            for (Activity finished : stack) if (finished.isFinishing()) controllers.remove(finished).close();
            stack.removeIf(Activity::isFinishing);
            startServices();
            return;
        }
    }

    /** The dialog on top: the last shown that still shows. */
    /** The newest dialog still showing: when one closes, the one beneath it is on the screen again. */
    private Dialog dialog() {
        // Dismissed dialogs stay in this list, so it is scanned from the newest back to the first
        // one still showing.
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i).isShowing()) return shown.get(i);
        }
        return null;
    }

    /** A view by id name, else the first shown view whose text or description is that (a dialog's views first). */
    private View find(String name) {
        // getIdentifier gives 0 when no id has that name, and then only the text and menu searches
        // apply.
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        Dialog dialog = dialog();
        if (dialog != null) {
            View v = id != 0 ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (v == null) v = byText(dialog.getWindow().getDecorView(), name);
            if (v != null) return v;
        }
        View root = top().getWindow().getDecorView();
        // An open drawer covers the screen, so its entries are searched before the screen's own
        // views.
        View drawer = openDrawer(root);
        View v = drawer == null ? null : byText(drawer, name);
        if (v != null || drawer != null && (v = menuItem(drawer, name)) != null) return v;
        v = id != 0 ? root.findViewById(id) : null;
        // Screen lookup order: the view with that id, then a view with that text or description,
        // then an entry of a NavigationView or Toolbar menu.
        return v != null ? v : v == null && (v = byText(root, name)) != null ? v : menuItem(root, name);
    }

    /** The drawer shown over the screen (it takes the taps there), or null. */
    private static View openDrawer(View view) {
        // A closed drawer yields null for its whole subtree, and the search goes on among its
        // siblings.
        if (view instanceof NavigationView && view.getParent() instanceof DrawerLayout) {
            return ((DrawerLayout) view.getParent()).isDrawerVisible(view) ? view : null;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = openDrawer(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** An entry of a NavigationView's menu that its list has not laid out (scrolled off), or of a toolbar's overflow menu, as a view that taps it. */
    private View menuItem(View view, String title) {
        if (view instanceof NavigationView || view instanceof androidx.appcompat.widget.Toolbar) {
            Menu menu = view instanceof NavigationView ? ((NavigationView) view).getMenu() : ((androidx.appcompat.widget.Toolbar) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Titles match ignoring case, and the first matching entry wins.
                if (item.getTitle() != null && title.equalsIgnoreCase(item.getTitle().toString())) {
                    View tap = new View(view.getContext());
                    // The view is never attached; clicking it runs the entry's action through the
                    // menu, as choosing that entry does.
                    tap.setOnClickListener(v -> menu.performIdentifierAction(item.getItemId(), 0));
                    return tap;
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = menuItem(group.getChildAt(i), title);
                if (found != null) return found;
            }
        }
        return null;
    }

    private View byText(View view, String text) {
        // A hidden or gone view is skipped along with all its children.
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || description != null && text.equalsIgnoreCase(description.toString())) {
            View v = view;
            while (!v.isClickable() && v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
            // A match inside a list row with no clickable ancestor returns a view that taps that
            // row.
            return !v.isClickable() && v.getParent() instanceof AdapterView ? row(v) : v;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = byText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Prints the activity's name and its visible views, then a new toast, the showing dialog, a
     * pending permission and notifications not yet printed, and finally draws the screen to a PNG.
     */
    private void show() throws Exception {
        Activity activity = top();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        printToast();
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        ShadowActivity.PermissionsRequest asked = pendingPermission();
        if (asked != null) System.out.println("(asks for " + String.join(", ", asked.requestedPermissions) + ": allow or deny)");
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (shownNotifications.add(n)) {
                System.out.println("(notification: " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " - "
                        + n.extras.getCharSequence(Notification.EXTRA_TEXT) + ")");
            }
        }
        String file = "target/screen-" + (shots++) + ".png";
        // The decor view's size in pixels; at the configured w360dp-h640dp-mdpi one dp is one
        // pixel, so 360 by 640.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
            // A dialog is drawn centred over a darkened screen: a dialog 300 pixels wide on a
            // 360-pixel screen is shifted 30 pixels right.
            canvas.drawColor(0x99000000);
            View d = dialog.getWindow().getDecorView();
            canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("(picture of the screen: " + file + ")");
    }

    private void print(View view, String indent) {
        // Skips views not shown or with no visible part on screen; a WebView is printed even
        // without a visible area.
        if (!view.isShown() || !(view instanceof WebView) && !view.getGlobalVisibleRect(new Rect())) return;
        // Only ids of the app's own resources, with 0x7f in the top byte, are printed by name;
        // 0x7f0a0123 >>> 24 is 0x7f, while framework and generated ids are left out.
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString();
            // An empty field shows its hint in parentheses, and any EditText is printed in square
            // brackets.
            if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty() || id != null) {
                System.out.println(indent + (view instanceof EditText ? "[" + text + "]" : text) + (id != null ? "  #" + id : ""));
            }
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("(web page: " + url + ")" + (id != null ? "  #" + id : ""));
            // Content loaded as data with no URL is printed as its text.
            if (shadowOf((WebView) view).getLastLoadDataWithBaseURL() != null && url == null) {
                System.out.println(text(shadowOf((WebView) view).getLastLoadDataWithBaseURL().data));
            }
            // http and https pages are fetched and their text printed, with spaces in the URL sent
            // as %20.
            if (url != null && url.startsWith("http")) {
                try (InputStream in = new URL(url.replace(" ", "%20")).openStream()) {
                    String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println(text(page));
                } catch (IOException e) {
                    System.out.println("(the page did not load: " + e + ")");
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are printed with the same indent, so the output is one flat list of the
            // visible texts.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }

    /** The list row that view is in, as a view whose click taps that row and whose long press long-presses it; null if in no list. */
    private static View row(View view) {
        View v = view;
        while (v.getParent() instanceof View && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
        if (!(v.getParent() instanceof AdapterView)) return null;
        AdapterView<?> list = (AdapterView<?>) v.getParent();
        View r = v, tap = new View(v.getContext());
        // The click reaches the list's item-click listener with the row's current position and
        // item id, as a tap on the row does.
        tap.setOnClickListener(x -> list.performItemClick(r, list.getPositionForView(r), list.getItemIdAtPosition(list.getPositionForView(r))));
        tap.setOnLongClickListener(x -> r.performLongClick());
        return tap;
    }

    /** The text of an HTML page, its tags, scripts and head left out. */
    private static String text(String page) {
        // Scripts and the head go first, matched across lines, then every remaining tag becomes a
        // space; Html.fromHtml decodes entities and whitespace is collapsed, so
        // "<head><title>T</title></head><p>A &amp; B</p>" becomes "A & B".
        return Html.fromHtml(page.replaceAll("(?s)<script.*?</script>|<head.*?</head>", " ")
                .replaceAll("<[^>]*>", " ")).toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Number of toasts already printed.
     */
    private int toasts;

    /** A toast shown since the last screen. */
    private void printToast() {
        // Only the latest toast is printed, even when several were shown since the last screen.
        if (org.robolectric.shadows.ShadowToast.shownToastCount() > toasts) {
            toasts = org.robolectric.shadows.ShadowToast.shownToastCount();
            System.out.println("(toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast() + ")");
        }
    }

    /** The gallery or the camera the app opened last answers with the picture at path (the camera writes it to its output file). */
    private void pick(String path) throws IOException {
        // Takes the last activity the top activity started for a result; pick answers that
        // request.
        ShadowActivity.IntentForResult asked = shadowOf(top()).getNextStartedActivityForResult();
        if (asked == null) {
            System.out.println("! no gallery or camera is open");
            return;
        }
        // A camera request carries an output file, so the picture is copied there first, creating
        // its folders and replacing an existing file.
        android.net.Uri output = asked.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        if (output != null) {
            new java.io.File(output.getPath()).getParentFile().mkdirs();
            java.nio.file.Files.copy(java.nio.file.Paths.get(path), java.nio.file.Paths.get(output.getPath()),
                    java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // The result is always RESULT_OK with the picture's file URI as data, for the gallery and
        // the camera alike.
        shadowOf(top()).receiveResult(asked.intent, Activity.RESULT_OK,
                new Intent().setData(android.net.Uri.fromFile(new java.io.File(path).getAbsoluteFile())));
    }

    /** As on Android, which has no content handlers for images, URL.getContent() hands an image over as a stream. */
    static void imagesAsStreams() {
        try {
            // Types other than images get null, which leaves the default handlers in place; an
            // image's content comes back as the connection's raw stream.
            java.net.URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new java.net.ContentHandler() {
                @Override
                public Object getContent(java.net.URLConnection c) throws IOException {
                    return c.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // set once for the whole JVM
        }
    }
}
