/*
 * Runs MainActivity under Robolectric and acts as both the Flutter side and the user, one text
 * step at a time; MainActivityTest reuses it, and run() reads the steps from a system property.
 * start() must come first, because it builds the activity and sets the Dart listener that fills
 * flutter. Each step then does its action, runs the main looper, moves newly started activities
 * into opened and prints the overlay windows. Replies come only from "call" steps, which pass
 * typed arguments to the "demo.plugin" handler through the stub FlutterView.
 */
package kk.zyc.con.fluttermusic;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodChannel;

/**
 * The start: runs MainActivity under Robolectric and plays the Flutter side and the phone's user from
 * the steps in -Dsteps, separated by ';' (README.md lists them).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /** What the Flutter side received on "samples.flutter.io/message2", and the activities the app opened. */
    final List<Object> flutter = new ArrayList<>();
    /**
     * Filled from the shadow application's queue of started activities after every step, so it
     * holds everything started since start().
     */
    final List<Intent> opened = new ArrayList<>();
    /**
     * Null until start() runs, so any pause, resume, destroy or call step before it fails.
     */
    private ActivityController<MainActivity> app;

    @Test
    public void run() {
        start();
        // An unset property gives one empty string, which the blank check skips.
        for (String step : System.getProperty("steps", "").split(";")) {
            if (!step.isBlank()) {
                System.out.println("> " + step.trim());
                step(step);
            }
        }
    }

    void start() {
        app = Robolectric.buildActivity(MainActivity.class).setup();
        // The listener returns null, so every send on this channel gets null as its reply.
        app.get().getFlutterView().setDartListener("samples.flutter.io/message2", message -> {
            System.out.println("flutter <- " + message);
            flutter.add(message);
            return null;
        });
    }

    /** Carries out one step, lets the main looper run what is due and prints what changed; returns a call's reply. */
    Object step(String step) {
        // The first word picks the action, and the rest are its operands split on runs of
        // whitespace.
        String[] words = step.trim().split("\\s+");
        Object reply = null;
        switch (words[0]) {
            // No step revokes the permission, so it stays granted for the rest of the run.
            case "grant" -> ShadowSettings.setCanDrawOverlays(true);
            case "media" -> ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(words[1]),
                    new ShadowMediaPlayer.MediaInfo(Integer.parseInt(words[2]), 0));
            case "call" -> reply = call(words);
            // Moves the looper clock forward by the given milliseconds, running tasks as they come
            // due, so playback progress is simulated.
            case "wait" -> shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Long.parseLong(words[1])));
            case "pause" -> app.pause();
            case "resume" -> app.resume();
            // Teardown goes through pause and stop before destroy, as it does from the resumed
            // state.
            case "destroy" -> app.pause().stop().destroy();
            case "down", "move", "up" -> touch(words);
            default -> throw new IllegalArgumentException("unknown step: " + step);
        }
        // Runs whatever the step posted for now, so its effects show before the intents are
        // drained and the windows printed.
        shadowOf(getMainLooper()).idle();
        // Pulls started intents until the queue gives null, which leaves it empty for the next
        // step.
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            System.out.println("opened: " + intent);
            opened.add(intent);
        }
        for (View view : windows()) {
            WindowManager.LayoutParams params = onScreen(view);
            System.out.println("window: " + kind(view) + " x=" + params.x
                    + " y=" + params.y + (view.getVisibility() == View.VISIBLE ? " shown" : " hidden"));
        }
        return reply;
    }

    private Object call(String[] words) {
        Map<String, Object> arguments = new HashMap<>();
        // Words from index 2 are key=value pairs split at the first '=', so a value may contain
        // '='; a word without '=' throws ArrayIndexOutOfBoundsException. "Position=3000" becomes
        // Integer 3000, "isPlay=true" becomes Boolean true, and a URL stays a String; digits
        // beyond int range throw NumberFormatException.
        for (int i = 2; i < words.length; i++) {
            String[] pair = words[i].split("=", 2);
            arguments.put(pair[0], pair[1].matches("-?\\d+") ? Integer.valueOf(pair[1])
                    : pair[1].matches("true|false") ? Boolean.valueOf(pair[1]) : pair[1]);
        }
        // A one-element array lets the anonymous Result set the reply; it stays "none" if the
        // handler answers neither way before the invocation returns.
        Object[] reply = {"none"};
        // With no handler on "demo.plugin", the stub answers notImplemented.
        app.get().getFlutterView().invokeFromDart("demo.plugin", words[1], arguments, new MethodChannel.Result() {
            public void success(Object result) {
                reply[0] = result;
            }

            public void notImplemented() {
                reply[0] = "notImplemented";
            }
        });
        System.out.println("reply: " + reply[0]);
        return reply[0];
    }

    private void touch(String[] words) {
        // Only "down", "move" and "up" reach this method, so anything that is neither down nor
        // move is up.
        int action = words[0].equals("down") ? MotionEvent.ACTION_DOWN
                : words[0].equals("move") ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
        // Each event gets its own down time, equal to its event time, and meta state 0.
        long now = SystemClock.uptimeMillis();
        window("video").dispatchTouchEvent(MotionEvent.obtain(now, now, action,
                Float.parseFloat(words[1]), Float.parseFloat(words[2]), 0));
    }

    /** An overlay window's kind: the floating video window or its close target. */
    static String kind(View window) {
        return window instanceof SurfaceView ? "video" : "close";
    }

    /** The overlay window of that kind on screen. */
    View window(String kind) {
        // Gives the first match and throws NoSuchElementException when none is shown; the tests
        // use windows().isEmpty() when they expect none.
        return windows().stream().filter(view -> kind.equals(kind(view))).findFirst().orElseThrow();
    }

    /** Where the window manager has a window, as the last addView or updateViewLayout left it. */
    static WindowManager.LayoutParams onScreen(View window) {
        // The window needs a view root, which it has only while added to the window manager.
        return window.getViewRootImpl().mWindowAttributes;
    }

    /** The overlay windows on screen: the floating video window and its close target. */
    List<View> windows() {
        ShadowWindowManagerImpl windowManager = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE));
        List<View> overlays = new ArrayList<>();
        for (View view : windowManager.getViews()) {
            // Keeps only application-overlay windows, which leaves out the activity's own window
            // with the FlutterView.
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type
                    == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }
}
