/*
 * Checks MainActivity's method-channel behaviour by sending calls as the Dart side would and
 * recording each reply. Every test starts from a freshly set-up activity and uses call() to send
 * on the vibration or system channel, wait for background work and the main looper, and read the
 * last answer. Assertions then inspect Robolectric shadows of the window, vibrator, package
 * manager, notification manager and recorded activity and service intents. The prayer-listen test
 * builds PrayerListenService from the recorded start intent, because Robolectric does not run it,
 * and checks that the wake lock follows setPrayerListenWake and is released on destroy.
 */
package com.evvorix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Insets;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import channel.MethodCall;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPhoneWindow;

import results.Result;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * BARS combines the status and navigation masks, so assertions on requested visible types look
     * only at those two bars. A result of 0 means both are hidden, and STATUS means only the
     * status bar is shown.
     */
    private static final int STATUS = WindowInsets.Type.statusBars();
    private static final int BARS = STATUS | WindowInsets.Type.navigationBars();

    private MainActivity activity;
    private final List<Object> answers = new ArrayList<>();
    /**
     * Each reply becomes one entry: the value itself, "error <code>" or "not implemented". Tests
     * can then compare replies as plain values; error messages and details are dropped.
     */
    private final Result recorder = new Result() {
        public void success(Object result) {
            answers.add(result);
        }

        public void error(String errorCode, String errorMessage, Object errorDetails) {
            answers.add("error " + errorCode);
        }

        public void notImplemented() {
            answers.add("not implemented");
        }
    };

    @Before
    public void start() {
        // setup runs create, start, postCreate, resume and visible, so the bar layout from
        // starting is already applied when each test begins.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Does not wait for the reply; it is used where two calls must be queued before either one
     * answers.
     */
    private void send(String channel, String method, Object arguments) {
        activity.flutterEngine.sendFromDart("com.evvorix.app/" + channel, new MethodCall(method, arguments), recorder);
    }

    /** Sends a call as the Dart side does, lets later replies arrive and gives the last. */
    private Object call(String channel, String method, Object arguments) throws Exception {
        send(channel, method, arguments);
        // Queues an empty task on BACKGROUND and waits for it, relying on tasks running in the
        // order they were submitted. Idling the main looper then delivers the replies those tasks
        // posted with runOnUiThread.
        MainActivity.BACKGROUND.submit(() -> { }).get();
        shadowOf(Looper.getMainLooper()).idle();
        // Throws IndexOutOfBoundsException if no reply has arrived at all, which makes a call that
        // never answers fail the test.
        return answers.get(answers.size() - 1);
    }

    private WindowInsetsController bars() {
        return activity.getWindow().getInsetsController();
    }

    private boolean keptOn() {
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void channelsReachTheirHandlersAndUnknownMethodsAreNotImplemented() throws Exception {
        assertEquals(Build.MANUFACTURER, call("system", "manufacturer", null));
        assertEquals(true, call("vibration", "hasVibrator", null));
        // Unknown method names answer notImplemented on both channels.
        assertEquals("not implemented", call("system", "nosuch", null));
        assertEquals("not implemented", call("vibration", "nosuch", null));
    }

    @Test
    public void mediaRowLayoutIsXiaomiOnlyForThatMaker() throws Exception {
        assertEquals("stock", call("system", "mediaRowLayout", null));
        // Robolectric resets ShadowBuild between tests, so this manufacturer holds only here.
        ShadowBuild.setManufacturer("XIAOMI");
        assertEquals("xiaomi", call("system", "mediaRowLayout", null));
    }

    @Test
    public void settingsScreensFallBackToAppDetailsAndAnswerFalseWhenNoneOpens() throws Exception {
        // With activity checks on, starting an intent that nothing resolves throws, so the battery
        // screen, having no resolver, answers false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertEquals(false, call("system", "openBatterySettings", null));

        Intent details = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:com.evvorix.app"));
        // Only the app-details intent is registered. The autostart request still answers true, and
        // the started intent is the app-details one with exactly FLAG_ACTIVITY_NEW_TASK.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
        assertEquals(true, call("system", "openAutostartSettings", null));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(details.getAction(), started.getAction());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());

        // With checks off, any intent starts, so the notification screen opens directly without
        // falling back.
        shadowOf(activity.getApplication()).checkActivities(false);
        assertEquals(true, call("system", "openNotificationSettings", null));
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void restartAppAnswersNullLaunchesTheEntryActivityInANewTaskAndExits() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // The security manager lets every permission pass but turns System.exit into an exception
        // whose message records the status, so the test process keeps running.
        System.setSecurityManager(new SecurityManager() {
            public void checkPermission(Permission permission) {
            }

            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            call("system", "restartApp", null);
        } catch (SecurityException e) {
            answers.add(e.getMessage());
        } finally {
            System.setSecurityManager(previous);
        }

        // The null reply comes before "exit 0", which shows that the answer is sent before the
        // process exits.
        assertEquals(Arrays.asList(null, "exit 0"), answers);
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(new ComponentName(activity, MainActivity.class), restart.getComponent());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, restart.getFlags());
    }

    @Test
    public void batteryRingerAndLockTaskStates() throws Exception {
        assertEquals(false, call("system", "isIgnoringBatteryOptimizations", null));
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations("com.evvorix.app", true);
        assertEquals(true, call("system", "isIgnoringBatteryOptimizations", null));

        assertEquals(false, call("system", "isRingerSilent", null));
        // Vibrate mode counts as silent, not only RINGER_MODE_SILENT.
        activity.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        assertEquals(true, call("system", "isRingerSilent", null));

        // 0 and 1 are ActivityManager's LOCK_TASK_MODE_NONE and LOCK_TASK_MODE_LOCKED.
        assertEquals(0, call("system", "lockTaskState", null));
        assertEquals(true, call("system", "startLockTask", null));
        assertEquals(1, call("system", "lockTaskState", null));
        assertNull(call("system", "stopLockTask", null));
        assertEquals(0, call("system", "lockTaskState", null));
    }

    @Test
    public void vibratePlaysTheWaveformOnceWithMediaUsage() throws Exception {
        // The timings mix Integer and Long (300L), so the handler must accept either number type,
        // as decoded JSON can give both. A repeat of -1 means the waveform plays once.
        assertEquals(true, call("vibration", "vibrate", Map.of("timings", List.of(0, 200, 100, 300L), "amplitudes", List.of(0, 255, 0, 128))));
        org.robolectric.shadows.ShadowVibrator vibrator = shadowOf(activity.getVibrator());
        assertEquals("[0, 200, 100, 300]", Arrays.toString(vibrator.getPattern()));
        assertEquals(-1, vibrator.getRepeat());
        assertEquals(VibrationAttributes.USAGE_MEDIA, ((VibrationAttributes) vibrator.getVibrationAttributesFromLastVibration()).getUsage());
    }

    @Test
    public void vibrateRejectsUnpairedMissingOrEmptyListsAndAnswersFalseWithoutAVibrator() throws Exception {
        // Lists of unequal length (2 timings, 1 amplitude), a missing amplitudes list and empty
        // lists all give bad_pattern. A valid pattern on a device without a vibrator answers false
        // instead.
        assertEquals("error bad_pattern", call("vibration", "vibrate", Map.of("timings", List.of(0, 200), "amplitudes", List.of(255))));
        assertEquals("error bad_pattern", call("vibration", "vibrate", Map.of("timings", List.of(0, 200))));
        assertEquals("error bad_pattern", call("vibration", "vibrate", Map.of("timings", List.of(), "amplitudes", List.of())));

        shadowOf(activity.getVibrator()).setHasVibrator(false);
        assertEquals(false, call("vibration", "vibrate", Map.of("timings", List.of(200), "amplitudes", List.of(255))));
        assertEquals(false, call("vibration", "hasVibrator", null));
    }

    @Test
    public void startLaysOutEdgeToEdgeAndHidesTheBars() {
        // decorFitsSystemWindows being false means the content is laid out under the bars, edge to
        // edge.
        assertFalse(((ShadowPhoneWindow) Shadow.extract(activity.getWindow())).getDecorFitsSystemWindows());
        assertEquals(0, bars().getRequestedVisibleTypes() & BARS);
    }

    @Test
    public void topBarModesShowTheStatusBarOnlyForShowTimePlusAndUnknownModes() throws Exception {
        for (String mode : new String[]{"showTimePlus", "unknown"}) {
            // The light status-bar appearance is set first, so the assertion below proves that
            // setTopBarMode clears it.
            bars().setSystemBarsAppearance(WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            assertNull(call("system", "setTopBarMode", Map.of("mode", mode)));
            assertEquals(mode, STATUS, bars().getRequestedVisibleTypes() & BARS);
            assertEquals(0, bars().getSystemBarsAppearance() & WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
            assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, bars().getSystemBarsBehavior());
        }

        for (String mode : new String[]{"showTime", "showTimeEdge", "showTimeCentered", "hide"}) {
            // Switching to showTimePlus first shows the status bar, so each of these modes must
            // actively hide it again.
            call("system", "setTopBarMode", Map.of("mode", "showTimePlus"));
            call("system", "setTopBarMode", Map.of("mode", mode));
            assertEquals(mode, 0, bars().getRequestedVisibleTypes() & BARS);
        }

        call("system", "setTopBarMode", Map.of("mode", "showTimePlus"));
        // Null arguments act like a hiding mode.
        call("system", "setTopBarMode", null);
        assertEquals(0, bars().getRequestedVisibleTypes() & BARS);
    }

    @Test
    public void regainedFocusAppliesTheModeAgain() {
        // The bars are shown by hand; losing and then regaining focus hides them again, so the
        // mode is applied once more on focus.
        bars().show(BARS);
        activity.onWindowFocusChanged(false);
        activity.onWindowFocusChanged(true);
        assertEquals(0, bars().getRequestedVisibleTypes() & BARS);
    }

    @Test
    public void keepScreenOnSetsTheFlagOnlyForTrue() throws Exception {
        assertEquals(true, call("system", "keepScreenOn", true));
        assertTrue(keptOn());
        // A non-Boolean argument such as "yes" clears the flag, so only true keeps the screen on.
        call("system", "keepScreenOn", "yes");
        assertFalse(keptOn());
        call("system", "keepScreenOn", true);
        call("system", "keepScreenOn", false);
        assertFalse(keptOn());
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void systemBarsSendsTheStatusBarOnlyInMultiWindowWhileVisibleAndTheCaptionBarAlways() {
        // At xxhdpi the density is 3, so the 72 px status bar becomes 24.0 and the 30 px caption
        // bar becomes 10.0.
        List<Object> sent = new ArrayList<>();
        activity.flutterEngine.dartHandlers.put("com.evvorix.app/system", (call, result) -> sent.add(call.method + " " + call.arguments));
        WindowInsets.Builder insets = new WindowInsets.Builder().setInsets(STATUS, Insets.of(0, 72, 0, 0))
                .setInsets(WindowInsets.Type.captionBar(), Insets.of(0, 30, 0, 0)).setVisible(STATUS, true);
        shadowOf(activity).setInMultiWindowMode(true);
        // In multi-window mode with the status bar visible, its height is sent.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets.build());
        shadowOf(activity).setInMultiWindowMode(false);
        // Outside multi-window mode the status bar is sent as 0.0, though the inset is still 72
        // px.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets.build());
        shadowOf(activity).setInMultiWindowMode(true);
        // A hidden status bar is sent as 0.0 even in multi-window mode, while the caption bar
        // stays 10.0 in all three cases.
        activity.getWindow().getDecorView().dispatchApplyWindowInsets(insets.setVisible(STATUS, false).build());

        assertEquals(Arrays.asList("systemBars {statusBar=24.0, captionBar=10.0}", "systemBars {statusBar=0.0, captionBar=10.0}",
                "systemBars {statusBar=0.0, captionBar=10.0}"), sent);
    }

    @Test
    public void notificationSoundUriSharesOwnFilesInOrderAndRefusesOthers() throws Exception {
        // Only the first file is written; the second never exists, yet it still gets a URI below.
        File first = new File(activity.getFilesDir(), "first.mp3");
        Files.write(first.toPath(), new byte[]{1, 2, 3});
        // Sent without waiting, so both calls are queued before call() waits; entries 0 and 1
        // therefore prove the replies come back in call order.
        send("system", "notificationSoundUri", Map.of("path", first.getPath()));
        call("system", "notificationSoundUri", Map.of("path", new File(activity.getCacheDir(), "second.ogg").getPath()));
        assertTrue(answers.get(0).toString().startsWith("content://com.evvorix.app.sounds/"));
        assertTrue(answers.get(1).toString().endsWith("/second.ogg"));
        // Reading the URI back through the content resolver returns the three bytes written above.
        try (InputStream in = activity.getContentResolver().openInputStream(Uri.parse((String) answers.get(0)))) {
            assertEquals("[1, 2, 3]", Arrays.toString(in.readAllBytes()));
        }

        // A path outside the app's folders makes SoundUriTask answer not_shared. Null arguments
        // give no_path.
        assertEquals("error not_shared", call("system", "notificationSoundUri", Map.of("path", "/etc/hostname")));
        assertEquals("error no_path", call("system", "notificationSoundUri", null));
    }

    @Test
    public void prayerListenRunsInTheForegroundHoldsTheWakeLockAndStops() throws Exception {
        assertEquals(true, call("system", "startPrayerListen", Map.of("title", "Listening", "body", "Hold still", "stop", "Stop")));
        // The recorded start intent carries the title, body and stop extras. startCommand runs
        // onStartCommand, which calls startForeground with the notification checked below.
        ServiceController<PrayerListenService> service = Robolectric.buildService(PrayerListenService.class, shadowOf(activity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("prayer_listen", notification.getChannelId());
        assertEquals("Listening", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Stop", notification.actions[0].title.toString());
        assertEquals(true, call("system", "prayerListenRunning", null));

        // The wake lock is read from the service's field after on is true, so the handler creates
        // it on the running service. Null arguments act like on being true.
        assertNull(call("system", "setPrayerListenWake", Map.of("on", true)));
        PowerManager.WakeLock wakeLock = service.get().wakeLock;
        assertTrue(wakeLock.isHeld());
        call("system", "setPrayerListenWake", Map.of("on", false));
        assertFalse(wakeLock.isHeld());
        call("system", "setPrayerListenWake", null);
        assertTrue(wakeLock.isHeld());

        // Replays the stop action's saved intent, whose action "stop" makes onStartCommand call
        // stopSelf.
        service.withIntent(shadowOf(notification.actions[0].actionIntent).getSavedIntent()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // stopPrayerListen answers null, and a stop intent is recorded. destroy then runs
        // onDestroy, which releases the wake lock and clears running, so prayerListenRunning
        // answers false. setPrayerListenWake still answers null with no service.
        assertNull(call("system", "stopPrayerListen", null));
        assertNotNull(shadowOf(activity.getApplication()).getNextStoppedService());
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(false, call("system", "prayerListenRunning", null));
        assertNull(call("system", "setPrayerListenWake", Map.of("on", true)));
    }

    @Test
    public void prayerListenHintPostsItsNotification() throws Exception {
        assertNull(call("system", "prayerListenHint", Map.of("title", "Time to pray", "body", "Tap to begin")));
        NotificationManager manager = activity.getSystemService(NotificationManager.class);
        Notification notification = shadowOf(manager).getNotification(7342);
        assertEquals("prayer_listen", notification.getChannelId());
        assertEquals("Tap to begin", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.ic_stat_hapi, notification.getSmallIcon().getResId());
        // Auto-cancel means a tap removes the hint. Private visibility shows only a redacted form
        // on a secure lock screen.
        assertEquals(Notification.FLAG_AUTO_CANCEL, notification.flags & Notification.FLAG_AUTO_CANCEL);
        assertEquals(Notification.VISIBILITY_PRIVATE, notification.visibility);

        // Null arguments give the fallback title "hapi".
        call("system", "prayerListenHint", null);
        assertEquals("hapi", shadowOf(manager).getNotification(7342).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }
}
