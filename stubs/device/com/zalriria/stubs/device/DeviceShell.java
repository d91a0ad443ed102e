package com.zalriria.stubs.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import com.zalriria.stubs.server.StubServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * STAND-IN for the device's shell: starts the server stand-in and the app from its launcher
 * entry on the Device stand-in, then reads one command a line from standard input and prints,
 * after each, the foreground activity, its visible views, the toasts shown and any result.
 *
 * Commands: tap ID | touch X Y | type ID TEXT | pick SPINNER_ID INDEX | back | menu ID
 *   | row LIST_ID INDEX | swipe PAGER_ID left|right | recreate | alert TEXT | link URL | loaded
 *   | wifi on|off | wait [MS] | start CLASS [KEY=VALUE | KEY:int=N ...] | shot FILE.png | quit
 * A showing dialog is printed and takes taps, touches and Back first. Clickable views print their
 * centre (@X,Y) in the front window, for touch. Start with the argument "offline" for a device
 * with no network.
 *
 * Run from the project folder: mvn -q test-compile exec:java [-Dexec.args=offline]
 */
public class DeviceShell {
    public static void main(String[] args) {
        // A system property: the session runs in Robolectric's class loader, with its own copy of this class
        System.setProperty("device.offline", String.valueOf(args.length > 0 && args[0].equals("offline")));
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.out.println("shell stopped: " + f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Session {
        Device device;

        @Test
        public void run() throws Exception {
            StubServer server = new StubServer();
            server.start();
            device = new Device(!Boolean.getBoolean("device.offline"), StubServer.DEFAULT_PORT);
            try {
                device.launch();
                device.settle(1000);
                print();
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                String line;
                while ((line = in.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#")) continue;
                    System.out.println("> " + line);
                    if (line.equals("quit")) break;
                    try {
                        command(line.split(" "), line);
                    } catch (RuntimeException e) {
                        System.out.println("  error: " + e);
                    }
                    print();
                }
            } finally {
                device.shutDown();
                server.stop();
            }
        }

        private void command(String[] w, String line) throws Exception {
            Activity fg = device.foreground();
            switch (w[0]) {
                case "tap":
                    device.tap(view(w[1]));
                    break;
                case "touch":
                    device.touch(Float.parseFloat(w[1]), Float.parseFloat(w[2]));
                    break;
                case "pick":
                    ((android.widget.Spinner) view(w[1])).setSelection(Integer.parseInt(w[2]));
                    device.settle(300);
                    break;
                case "type":
                    ((EditText) view(w[1])).setText(line.substring(line.indexOf(w[1]) + w[1].length()).trim());
                    break;
                case "back":
                    device.back();
                    break;
                case "menu":
                    shadowOf(fg).clickMenuItem(id(w[1]));
                    device.settle(500);
                    break;
                case "row": {
                    AdapterView<?> list = (AdapterView<?>) view(w[1]);
                    int pos = Integer.parseInt(w[2]);
                    list.performItemClick(list.getChildAt(pos - list.getFirstVisiblePosition()), pos, list.getItemIdAtPosition(pos));
                    device.settle(500);
                    break;
                }
                case "swipe": {
                    ViewPager pager = (ViewPager) view(w[1]);
                    // A finger's swipe ends on the next page; the pager draws no scroll animation here
                    pager.setCurrentItem(pager.getCurrentItem() + (w[2].equals("left") ? 1 : -1), false);
                    device.settle(500);
                    break;
                }
                case "recreate":
                    // A configuration change: the foreground activity is built anew from its saved state
                    device.stack().get(device.stack().size() - 1).controller.recreate();
                    device.settle(1000);
                    break;
                case "alert":
                    device.alert(line.substring(6));
                    break;
                case "link":
                    device.link(w[1]);
                    break;
                case "loaded":
                    device.pageLoaded();
                    break;
                case "wifi":
                    // The user turns WiFi off or on: the same network state as a start with or without "offline"
                    device.setOnline(w[1].equals("on"));
                    device.settle(300);
                    break;
                case "wait": {
                    // At least that much real time too: the app's own watch threads sleep in real time
                    long end = System.currentTimeMillis() + (w.length > 1 ? Long.parseLong(w[1]) : 2000);
                    while (System.currentTimeMillis() < end) device.settle(50);
                    break;
                }
                case "start": {
                    Intent i = new Intent();
                    i.setClassName(Device.APP_PACKAGE, w[1]);
                    for (int k = 2; k < w.length; k++) {
                        String[] kv = w[k].split("=", 2);
                        if (kv[0].endsWith(":int")) i.putExtra(kv[0].substring(0, kv[0].length() - 4), Integer.parseInt(kv[1]));
                        else i.putExtra(kv[0], kv[1]);
                    }
                    device.start(i);
                    device.settle(1000);
                    break;
                }
                case "shot": {
                    View root = fg.getWindow().getDecorView();
                    Bitmap b = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
                    root.draw(new Canvas(b));
                    try (FileOutputStream out = new FileOutputStream(w[1])) {
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    System.out.println("  screenshot " + w[1]);
                    break;
                }
                default:
                    System.out.println("  unknown command");
            }
        }

        private int id(String name) {
            Activity fg = device.foreground();
            int id = fg.getResources().getIdentifier(name, "id", Device.APP_PACKAGE);
            if (id == 0) id = fg.getResources().getIdentifier(name, "id", "android");
            if (id == 0) throw new IllegalArgumentException("no id " + name);
            return id;
        }

        /** The view on screen with that id: in the front window first, then in the activity's. */
        private View view(String name) {
            int id = id(name);
            View v = shown(device.window(), id);
            if (v == null) v = shown(device.foreground().getWindow().getDecorView(), id);
            if (v == null) throw new IllegalArgumentException("no view " + name + " on this screen");
            return v;
        }

        private static View shown(View v, int id) {
            if (!onScreen(v)) return null;
            if (v.getId() == id) return v;
            for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
                View found = shown(((ViewGroup) v).getChildAt(i), id);
                if (found != null) return found;
            }
            return null;
        }

        /** Hidden views, and views scrolled out of the window (the pager's other pages), are not on screen. */
        private static boolean onScreen(View v) {
            return v.getVisibility() == View.VISIBLE && (v.getWidth() == 0 || v.getGlobalVisibleRect(new android.graphics.Rect()));
        }

        private void print() {
            Activity fg = device.foreground();
            System.out.println("activity: " + (fg == null ? "none" : fg.getClass().getName()));
            if (fg != null) printViews(fg.getWindow().getDecorView(), "  ");
            if (device.otherAppInFront) System.out.println("in front: another app (back returns)");
            if (fg != null && device.dialog() != null) {
                System.out.println("dialog:");
                printViews(device.window(), "  ");
            }
            for (String t : device.newToasts()) System.out.println("toast: " + t);
            for (String r : device.results) System.out.println("result: " + r);
            device.results.clear();
            for (Intent i : device.externalLaunches) System.out.println("launched: " + i.getComponent());
            device.externalLaunches.clear();
            System.out.flush();
        }

        private void printViews(View v, String indent) {
            if (!onScreen(v)) return;
            String name = null;
            if (v.getId() > 0) {
                try {
                    name = v.getResources().getResourceEntryName(v.getId());
                } catch (RuntimeException e) {
                    name = String.valueOf(v.getId());
                }
            }
            String text = v instanceof TextView ? ((TextView) v).getText().toString() : null;
            if (name != null || (text != null && !text.isEmpty()) || v.isClickable() || v instanceof android.widget.ProgressBar || v instanceof android.webkit.WebView) {
                StringBuilder line = new StringBuilder(indent + (name == null ? "-" : name) + " " + v.getClass().getSimpleName());
                if (text != null && !text.isEmpty()) line.append(" \"").append(text.replace("\n", " ")).append('"');
                if (v instanceof android.widget.CompoundButton) line.append(((android.widget.CompoundButton) v).isChecked() ? " checked" : " unchecked");
                if (v instanceof TextView && ((TextView) v).getError() != null) line.append(" error=\"").append(((TextView) v).getError()).append('"');
                if (v instanceof android.webkit.WebView) {
                    // A page given as data shows its base URL
                    android.webkit.WebView web = (android.webkit.WebView) v;
                    boolean data = web.getUrl() == null && shadowOf(web).getLastLoadDataWithBaseURL() != null;
                    line.append(" url=").append(data ? shadowOf(web).getLastLoadDataWithBaseURL().baseUrl + " (data)" : web.getUrl());
                }
                if (v.isClickable()) {
                    int[] at = new int[2];
                    v.getLocationInWindow(at);
                    line.append(" @").append(at[0] + v.getWidth() / 2).append(',').append(at[1] + v.getHeight() / 2);
                }
                System.out.println(line);
            }
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printViews(((ViewGroup) v).getChildAt(i), indent);
            }
        }
    }
}
