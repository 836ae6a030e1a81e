/*
 * Drives MainActivity through a fresh Start per test, because setUp builds a new activity before
 * each one, and checks four results of its steps: call replies, intents the app started, overlay
 * windows and the values the Flutter side received. Each test shares state only through
 * start.flutter and start.opened, which fill in the order things happen. Overlay permission must
 * be granted and the track's duration registered before "call interaction", or the app only opens
 * settings. The later tests check the touch handling and lifecycle callbacks once the floating
 * window exists.
 */
package kk.zyc.con.fluttermusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.security.Permission;
import java.util.Arrays;
import java.util.List;

/** One test a job of ../shared/JOBS.md, through MainActivity as the start runs it, then the branches they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "http://localhost/a.mp4";
    private final Start start = new Start();

    @Before
    public void setUp() {
        start.start();
    }

    /**
     * Grants overlay permission, then registers a 10000 ms duration for URL with the shadow media
     * player, before the interaction call that binds the floating window.
     */
    private void play(String position, String isPlay) {
        start.step("grant");
        start.step("media " + URL + " 10000");
        assertEquals("success", start.step("call interaction url=" + URL + " Position=" + position + " isPlay=" + isPlay));
    }

    /**
     * The settings screen for overlay permission, aimed at this app through a "package:" data URI.
     */
    private void assertSettingsOpened(Intent intent) {
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, intent.getAction());
        assertEquals("package:kk.zyc.con.fluttermusic", intent.getDataString());
    }

    /** Job 1, and interaction without overlay permission: answered, settings opened, nothing bound. */
    @Test
    public void startAnswersAndInteractionWithoutPermissionOnlyAsksForIt() {
        // Nothing reaches the Dart listener during setup, so later indexes into flutter count only
        // from the test's own steps.
        assertTrue(start.flutter.isEmpty());
        assertEquals("success", start.step("call interaction url=" + URL + " Position=0 isPlay=true"));
        assertSettingsOpened(start.opened.get(0));
        // Without permission the call still answers "success" but adds no overlay window.
        assertTrue(start.windows().isEmpty());
    }

    @Test
    public void interactionPlaysInFloatingWindowFromPosition() {
        play("3000", "true");
        WindowManager.LayoutParams video = Start.onScreen(start.window("video"));
        // The window opens at (300, 300) and is 400 by 225, a 16:9 size.
        assertEquals(Arrays.asList(300, 300, 400, 225), Arrays.asList(video.x, video.y, video.width, video.height));
        assertEquals(View.INVISIBLE, start.window("close").getVisibility());
        start.step("wait 1000");
        start.step("pause");
        start.step("resume");
        // Playing from 3000 for the 1000 ms wait, the value at index 1 after pause and resume is
        // 3000 + 1000 = 4000.
        assertEquals(4000, start.flutter.get(1));
    }

    @Test
    public void nextSongPlaysFromZeroWhenTrackEnds() {
        start.step("grant");
        start.step("media " + URL + " 1000");
        start.step("media http://localhost/b.mp4 10000");
        start.step("call interaction url=" + URL + " Position=500 isPlay=true");
        start.step("call nextSong url=http://localhost/b.mp4");
        start.step("wait 2000");
        // After the 2000 ms wait the Flutter side has received exactly one value.
        assertEquals(List.of(10086), start.flutter);
        start.step("pause");
        start.step("resume");
        // Track a is 1000 ms and starts at 500, so it ends after 500 ms; b then plays from zero
        // for the other 1500 ms of the wait, and index 2 is 1500.
        assertEquals(1500, start.flutter.get(2));
    }

    @Test
    public void permissionsOpensSettingsOnlyWhenNotGranted() {
        start.step("call permissions");
        assertSettingsOpened(start.opened.get(0));
        start.step("grant");
        start.step("call permissions");
        // Once granted, a second permissions call opens nothing more, so the list keeps its first
        // intent only.
        assertEquals(1, start.opened.size());
    }

    @Test
    public void otherMethodIsNotImplemented() {
        assertEquals("notImplemented", start.step("call stop"));
    }

    /** Job 6, with isPlay=false: the player seeks but does not play, so the final position is Position. */
    @Test
    public void pauseResumeAndDestroyReportAndCloseTheWindow() {
        play("3000", "false");
        start.step("wait 1000");
        start.step("pause");
        assertEquals(List.of(886), start.flutter);
        start.step("resume");
        // The wait is not counted: with isPlay=false the middle value is still 3000.
        assertEquals(List.of(886, 3000, 8860), start.flutter);
        // No overlay window is left after pause and resume.
        assertTrue(start.windows().isEmpty());
        play("0", "false");
        // Destroy, reached through pause and stop, leaves no overlay window either.
        start.step("destroy");
        assertTrue(start.windows().isEmpty());
    }

    @Test
    public void dragMovesWindowAndShowsCloseTargetWhileDown() {
        play("0", "true");
        start.step("down 310 310");
        assertEquals(View.VISIBLE, start.window("close").getVisibility());
        start.step("move 320 330");
        start.step("move 330 340");
        WindowManager.LayoutParams video = Start.onScreen(start.window("video"));
        // The window moves by the finger's total offset from the down point, (330 - 310, 340 -
        // 310) = (20, 30), so from (300, 300) to (320, 330).
        assertEquals(Arrays.asList(320, 330), Arrays.asList(video.x, video.y));
        start.step("up 330 340");
        assertEquals(View.INVISIBLE, start.window("close").getVisibility());
        // A slow drag left and up, 3 px a step, is a drag too.
        start.step("down 100 100");
        start.step("move 97 97");
        start.step("move 94 94");
        start.step("up 94 94");
        // Six pixels of movement in all still counts as a drag, so no activity is started.
        assertTrue(start.opened.isEmpty());
    }

    @Test
    public void tapOpensLaunchScreen() {
        play("0", "true");
        start.step("down 310 310");
        start.step("up 310 310");
        // A down and up at the same point is a tap and starts MainActivity.
        assertEquals(MainActivity.class.getName(), start.opened.get(0).getComponent().getClassName());
    }

    @Test
    public void dropOnCloseTargetExits() {
        play("0", "true");
        start.step("down 310 310");
        // The drop point (-30, -20) is where the test expects the close target.
        start.step("move -30 -20");
        SecurityManager old = System.getSecurityManager();
        // This manager turns System.exit into a SecurityException that carries the exit status, so
        // the test JVM keeps running.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            // An empty override lets every other permission check pass, including the later
            // restore of the old manager.
            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            start.step("up -30 -20");
            fail("the app did not exit");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Restored whatever the outcome, so later tests can exit normally.
            System.setSecurityManager(old);
        }
    }
}
