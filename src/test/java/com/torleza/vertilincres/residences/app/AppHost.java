package com.torleza.vertilincres.residences.app;

import static org.robolectric.Shadows.shadowOf;

import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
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
import java.util.Deque;

/**
 * The start command's host: launches the app under Robolectric as a device would (Application first, then the
 * launcher activity that the manifest declares), prints the texts on the screen, leaves a PNG of it and then
 * takes commands from standard input, one a line:
 * type ID TEXT, click ID-or-TEXT, back, wait SECONDS, quit.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {
    private final Deque<Activity> stack = new ArrayDeque<>();
    private int shots;

    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        start(launch);
        show();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            String[] parts = line.split(" ", 3);
            try {
                switch (parts[0]) {
                    case "type":
                        ((EditText) find(parts[1])).setText(parts.length > 2 ? parts[2] : "");
                        break;
                    case "click":
                        View view = find(line.substring(6));
                        if (view == null) System.out.println("! nothing on the screen is called " + line.substring(6));
                        else view.performClick();
                        break;
                    case "back":
                        top().onBackPressed();
                        break;
                    case "wait":
                        long until = System.currentTimeMillis() + (long) (Double.parseDouble(parts[1]) * 1000);
                        while (System.currentTimeMillis() < until) {
                            shadowOf(Looper.getMainLooper()).idle();
                            Thread.sleep(50);
                        }
                        break;
                    case "quit":
                        return;
                    case "reader":
                        ReaderConnectionCallback.tapAtReader(Long.parseLong(parts[1]));
                        break;
                    default:
                        System.out.println("! commands: type ID TEXT, click ID-or-TEXT, back, wait SECONDS, reader DOOR, quit");
                }
            } catch (RuntimeException e) {
                System.out.println("! " + e);
            }
            settle();
            show();
        }
    }

    private Activity top() {
        return stack.peek();
    }

    private void start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        stack.push(Robolectric.buildActivity(type, intent).setup().get());
    }

    /** Lets the main thread run, starts the activities the app asked for and drops the finished ones. */
    private void settle() throws ClassNotFoundException {
        for (int round = 0; round < 20; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Intent next = null;
            for (Activity activity : stack) {
                next = shadowOf(activity).getNextStartedActivity();
                if (next != null) break;
            }
            if (next == null) next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                start(next);
                continue;
            }
            if (next != null) {
                System.out.println("(handed to another app: " + next + ")");
                continue;
            }
            stack.removeIf(Activity::isFinishing);
            return;
        }
    }

    private Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    /** A view by id name, else the first shown view whose text or description is that (a dialog's views first). */
    private View find(String name) {
        int id = top().getResources().getIdentifier(name, "id", top().getPackageName());
        Dialog dialog = dialog();
        if (dialog != null) {
            View v = id != 0 ? dialog.getWindow().getDecorView().findViewById(id) : null;
            if (v == null) v = byText(dialog.getWindow().getDecorView(), name);
            if (v != null) return v;
        }
        View root = top().getWindow().getDecorView();
        View v = id != 0 ? root.findViewById(id) : null;
        return v != null ? v : v == null && (v = byText(root, name)) != null ? v : menuItem(root, name);
    }

    /** An entry of a NavigationView's menu that its list has not laid out (scrolled off), as a view that taps it. */
    private View menuItem(View view, String title) {
        if (view instanceof NavigationView) {
            Menu menu = ((NavigationView) view).getMenu();
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                if (item.getTitle() != null && title.equalsIgnoreCase(item.getTitle().toString())) {
                    View tap = new View(view.getContext());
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
        if (view.getVisibility() != View.VISIBLE) return null;
        CharSequence description = view.getContentDescription();
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())
                || description != null && text.equalsIgnoreCase(description.toString())) {
            View v = view;
            while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
            return v;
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

    private void show() throws Exception {
        Activity activity = top();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        View root = activity.getWindow().getDecorView();
        print(root, "");
        Dialog dialog = dialog();
        if (dialog != null) {
            System.out.println("--- dialog ---");
            print(dialog.getWindow().getDecorView(), "");
        }
        String file = "target/screen-" + (shots++) + ".png";
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);
        if (dialog != null) {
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
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) return;
        String id = view.getId() > 0 && view.getId() >>> 24 == 0x7f ? view.getResources().getResourceEntryName(view.getId()) : null;
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            String text = t.getText().toString();
            if (text.isEmpty() && t.getHint() != null) text = "(" + t.getHint() + ")";
            if (!text.isEmpty() || id != null) {
                System.out.println(indent + (view instanceof EditText ? "[" + text + "]" : text) + (id != null ? "  #" + id : ""));
            }
        }
        if (view instanceof WebView) {
            String url = shadowOf((WebView) view).getLastLoadedUrl();
            System.out.println("(web page: " + url + ")" + (id != null ? "  #" + id : ""));
            if (url != null && url.startsWith("http")) {
                try (InputStream in = new URL(url).openStream()) {
                    String page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                    System.out.println(Html.fromHtml(page.replaceAll("(?s)<script.*?</script>|<head.*?</head>", " ")
                            .replaceAll("<[^>]*>", " ")).toString().replaceAll("\\s+", " ").trim());
                } catch (IOException e) {
                    System.out.println("(the page did not load: " + e + ")");
                }
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent);
        }
    }
}
