/*
 * Bridges method-channel calls from the Flutter side to Android services and manages how the
 * window draws its system bars. The static handlers handleVibration and handleSystemCall take a
 * method name from a MethodCall and answer through the matching Result. Some answers come later:
 * the sound lookup replies from the BACKGROUND thread, and keepScreenOn changes the window on the
 * UI thread. applyTopBarMode chooses a bar controller for the API level and applies topBarMode,
 * which is set by setTopBarMode. onCreate and each regain of window focus call it again.
 * sendSystemBarInsets pushes bar heights in dp back over methodChannel, once both windowInsets and
 * methodChannel have been set.
 */
package com.evvorix.app;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.VibrationAttributes;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;
import android.view.View;
import android.view.Window;
import android.view.WindowInsetsController;
import android.view.WindowManager;

import bars.SystemBarsController;

import channel.MethodCall;
import channel.MethodChannel;

import compat.InsetsState;
import compat.ViewCompat;
import compat.WindowController26;
import compat.WindowController30;
import compat.WindowController35;
import compat.WindowControllerLegacy;
import compat.WindowInsetsHolder;

import decor.DecorViewHelper;

import display.DisplayCutout;
import display.InsetsListener;

import edge.EdgeToEdge;

import host.FlutterActivity;
import host.FlutterEngine;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;

import notifications.NotificationBuilder;

import results.Result;

import tasks.KeepScreenOnTask;

import work.SoundUriTask;

public final class MainActivity extends FlutterActivity {

    /**
     * Runs one task at a time, so the notification sound lookups it receives finish in the order
     * they were submitted.
     */
    public static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor();
    public static final Set SYNCHRONIZED_SET = Collections.synchronizedSet(new HashSet());

    /**
     * Used as the way back to Flutter; while it is null, sendSystemBarInsets sends nothing.
     */
    public MethodChannel methodChannel;
    /**
     * Holds the last insets state. sendSystemBarInsets returns early while this is null.
     */
    public WindowInsetsHolder windowInsets;
    /**
     * Holds the mode name that applyTopBarMode switches on. Names it does not recognise fall to
     * its default branch, which shows the status bars.
     */
    public String topBarMode = "hide";

    /**
     * Answers "vibrate" with true if the waveform was played. It answers false when there is no
     * vibrator or the call throws, and it sends a bad_pattern error when the lists are missing,
     * empty or of unequal length.
     */
    public static void handleVibration(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "vibrate": {
                List timings = (List) call.argument("timings");
                List amplitudes = (List) call.argument("amplitudes");
                // Each timing needs the amplitude at the same index. For example, timings [0, 200]
                // with amplitudes [0, 255] give a 0 ms silent step, then 200 ms at full strength.
                if (timings != null && amplitudes != null && !timings.isEmpty() && timings.size() == amplitudes.size()) {
                    ArrayList<Long> timingValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(timings, 10));
                    Iterator timingIterator = timings.iterator();
                    while (timingIterator.hasNext()) {
                        // Incoming numbers may arrive as any Number type, so each one is widened
                        // to long here, and amplitudes are narrowed to int further down.
                        timingValues.add(Long.valueOf(((Number) timingIterator.next()).longValue()));
                    }
                    long[] pattern = CollectionsKt.toLongArray(timingValues);
                    ArrayList<Integer> amplitudeValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(amplitudes, 10));
                    Iterator amplitudeIterator = amplitudes.iterator();
                    while (amplitudeIterator.hasNext()) {
                        amplitudeValues.add(Integer.valueOf(((Number) amplitudeIterator.next()).intValue()));
                    }
                    int[] strengths = CollectionsKt.toIntArray(amplitudeValues);
                    Vibrator vibrator = activity.getVibrator();
                    boolean vibrated = true;
                    if (vibrator != null && vibrator.hasVibrator()) {
                        try {
                            if (Build.VERSION.SDK_INT >= 26) {
                                // The repeat index of -1 plays the pattern once without looping.
                                // The legacy vibrate call below takes the same value.
                                VibrationEffect effect = VibrationEffect.createWaveform(pattern, strengths, -1);
                                if (Build.VERSION.SDK_INT >= 33) {
                                    vibrator.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_MEDIA));
                                } else {
                                    vibrator.vibrate(effect);
                                }
                            } else {
                                vibrator.vibrate(pattern, -1);
                            }
                        } catch (Exception e) {
                            vibrated = false;
                        }
                    } else {
                        vibrated = false;
                    }

                    result.success(vibrated);
                    break;
                }

                // Reached only when the guard above fails, because a successful vibrate breaks out
                // of the case first.
                result.error("bad_pattern", "timings and amplitudes must pair up", null);
                break;
            }
            case "hasVibrator": {
                boolean hasVibrator = true;
                Vibrator vibrator = activity.getVibrator();
                if (vibrator == null || !vibrator.hasVibrator()) {
                    hasVibrator = false;
                }

                result.success(hasVibrator);
                break;
            }
            default:
                result.notImplemented();
        }
    }

    /**
     * Routes the system-level calls. Every case except notificationSoundUri answers before it
     * returns, and anything it does not recognise answers notImplemented.
     */
    public static void handleSystemCall(MainActivity activity, MethodCall call, Result result) {
        switch (call.method) {
            case "openAutostartSettings": {
                // Targets one vendor's autostart screen by explicit component. If it cannot be
                // launched, startFirstSettingsIntent falls back to the app details page.
                Intent intent = (new Intent()).setClassName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
                result.success(activity.startFirstSettingsIntent(intent));
                break;
            }
            case "restartApp": {
                // Replies before the process exits, because after exit(0) no answer could reach
                // the caller.
                result.success(null);
                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                Object component = null;
                if (launchIntent != null) {
                    component = launchIntent.getComponent();
                }

                if (component != null) {
                    // A restart task clears the existing task and launches the app's entry
                    // activity. Without a launch intent the app only exits.
                    activity.startActivity(Intent.makeRestartActivityTask(launchIntent.getComponent()));
                }

                Runtime.getRuntime().exit(0);
                break;
            }
            case "manufacturer":
                result.success(Build.MANUFACTURER);
                break;
            case "keepScreenOn": {
                Object arguments = call.arguments;
                boolean keepOn = false;
                // Any argument that is not a Boolean, including a missing one, turns
                // keep-screen-on off.
                if (arguments instanceof Boolean) {
                    keepOn = (Boolean) arguments;
                }

                // Window flags must be changed on the UI thread. The reply of true goes out before
                // the task has run.
                activity.runOnUiThread(new KeepScreenOnTask(keepOn, activity));
                result.success(true);
                break;
            }
            case "openNotificationSettings": {
                Intent intent;
                if (Build.VERSION.SDK_INT >= 26) {
                    // From API 26 the per-app notification settings page is opened. Older releases
                    // get the general app details page for this package.
                    intent = (new Intent("android.settings.APP_NOTIFICATION_SETTINGS")).putExtra("android.provider.extra.APP_PACKAGE", activity.getPackageName());
                } else {
                    intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + activity.getPackageName()));
                }

                result.success(activity.startFirstSettingsIntent(intent));
                break;
            }
            case "mediaRowLayout": {
                String layout;
                // Only the named manufacturer on API 33 or newer gets the alternative layout
                // label, matched without regard to case. Every other device gets "stock".
                if (StringsKt.equals(Build.MANUFACTURER, "Xiaomi", true) && Build.VERSION.SDK_INT >= 33) {
                    layout = "xiaomi";
                } else {
                    layout = "stock";
                }

                result.success(layout);
                break;
            }
            case "prayerListenHint": {
                String title = (String) call.argument("title");
                if (title == null) {
                    title = "hapi";
                }

                String body = (String) call.argument("body");
                if (body == null) {
                    body = "";
                }

                NotificationManager manager = (NotificationManager) activity.getSystemService("notification");
                // The channel is created once and then reused. The API level check comes first, so
                // getNotificationChannel is never called before API 26.
                if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel("prayer_listen") == null) {
                    // Low importance, so this channel posts
                    // without sound.
                    NotificationChannel channel = new NotificationChannel("prayer_listen", "Prayer motion", NotificationManager.IMPORTANCE_LOW);
                    channel.setShowBadge(false);
                    manager.createNotificationChannel(channel);
                }

                Intent launchIntent = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
                PendingIntent contentIntent;
                // With no launch intent the notification is posted without a tap action.
                if (launchIntent != null) {
                    contentIntent = PendingIntent.getActivity(activity, 3, launchIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    contentIntent = null;
                }

                NotificationBuilder builder = new NotificationBuilder(activity, "prayer_listen");
                builder.notification.icon = R.drawable.ic_stat_hapi;
                builder.contentTitle = NotificationBuilder.limitLength(title);
                builder.contentText = NotificationBuilder.limitLength(body);
                builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);
                // Priority applies only on releases that ignore
                // channels.
                builder.visibility = Notification.VISIBILITY_PRIVATE;
                builder.priority = Notification.PRIORITY_LOW;
                builder.contentIntent = contentIntent;
                Notification notification = builder.build();

                // A failure to post is swallowed, so the caller always receives null either way.
                try {
                    manager.notify(7342, notification);
                } catch (Exception e) {
                }

                result.success(null);
                break;
            }
            case "prayerListenRunning":
                result.success(PrayerListenService.running);
                break;
            case "setPrayerListenWake": {
                // When "on" is missing, this defaults to taking the wake lock.
                Boolean on = (Boolean) call.argument("on");
                boolean wake;
                if (on != null) {
                    wake = on;
                } else {
                    wake = true;
                }

                PrayerListenService service = PrayerListenService.instance;
                // If the service is not running there is nothing to hold a lock for, and the call
                // still succeeds.
                if (service != null) {
                    PowerManager.WakeLock current = service.wakeLock;
                    if (wake) {
                        if (current == null || !current.isHeld()) {
                            PowerManager powerManager = (PowerManager) service.getSystemService("power");
                            PowerManager.WakeLock wakeLock = service.wakeLock;
                            if (wakeLock == null) {
                                // A partial wake lock keeps the CPU
                                // running while the screen may turn off. Because the lock is not
                                // reference counted, a single release frees it however many times
                                // it was acquired.
                                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "hapi:prayerListen");
                                wakeLock.setReferenceCounted(false);
                            }

                            // A timeout of 3 * 60 * 60 * 1000 = 10,800,000 ms means the lock drops
                            // on its own after three hours even if it is never released.
                            wakeLock.acquire(3L * 60L * 60L * 1000L);
                            service.wakeLock = wakeLock;
                        }
                    } else if (current != null && current.isHeld()) {
                        current.release();
                    }
                }

                result.success(null);
                break;
            }
            case "openBatterySettings":
                result.success(activity.startFirstSettingsIntent(new Intent("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS")));
                break;
            case "isIgnoringBatteryOptimizations": {
                PowerManager powerManager = (PowerManager) activity.getSystemService("power");
                result.success(powerManager.isIgnoringBatteryOptimizations(activity.getPackageName()));
                break;
            }
            case "isRingerSilent": {
                boolean silent = false;
                AudioManager audioManager = (AudioManager) activity.getSystemService("audio");
                if (audioManager.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
                    silent = true;
                }

                result.success(silent);
                break;
            }
            case "notificationSoundUri": {
                String path = (String) call.argument("path");
                if (path == null) {
                    result.error("no_path", "path is required", null);
                    break;
                }

                Context app = activity.getApplicationContext();
                // No reply is sent here. SoundUriTask holds the Result and answers once the
                // background work is done.
                BACKGROUND.execute(new SoundUriTask(path, app, activity, result));
                break;
            }
            case "lockTaskState": {
                ActivityManager activityManager = (ActivityManager) activity.getSystemService("activity");
                // Returns the raw ActivityManager lock task state: none, locked or pinned.
                result.success(activityManager.getLockTaskModeState());
                break;
            }
            case "setTopBarMode": {
                String mode = (String) call.argument("mode");
                // A missing mode resets to the default, which hides the status bar.
                if (mode == null) {
                    activity.topBarMode = "hide";
                } else {
                    activity.topBarMode = mode;
                }

                activity.applyTopBarMode();
                result.success(null);
                break;
            }
            case "startPrayerListen": {
                Intent intent = new Intent(activity, PrayerListenService.class);
                // Extras the caller leaves out are stored as null strings, and the service
                // receives them as they are.
                intent.putExtra("title", (String) call.argument("title")).putExtra("body", (String) call.argument("body")).putExtra("stop", (String) call.argument("stop"));

                try {
                    if (Build.VERSION.SDK_INT >= 26) {
                        // From API 26 an app in the background must start the service as a
                        // foreground service. Any start failure is reported as false rather than
                        // as an error.
                        activity.startForegroundService(intent);
                    } else {
                        activity.startService(intent);
                    }

                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            }
            case "stopPrayerListen":
                activity.stopService(new Intent(activity, PrayerListenService.class));
                result.success(null);
                break;
            case "startLockTask":
                try {
                    activity.startLockTask();
                    result.success(true);
                } catch (Exception e) {
                    result.success(false);
                }
                break;
            case "stopLockTask":
                try {
                    // Errors from leaving lock task mode are ignored, and the caller always gets
                    // null back.
                    activity.stopLockTask();
                } catch (Exception e) {
                }

                result.success(null);
                break;
            default:
                result.notImplemented();
        }
    }

    /**
     * Re-applies transparency and then sets status bar visibility from topBarMode. Navigation bars
     * are hidden in every mode, so only the status bar differs between modes.
     */
    public final void applyTopBarMode() {
        setTransparentBars();
        Window window = getWindow();
        View decorView = getWindow().getDecorView();
        DecorViewHelper helper = new DecorViewHelper(decorView);
        SystemBarsController controller;
        // Picks the controller for the running API level, newest first. Each controller receives
        // the same window and decor view helper.
        if (Build.VERSION.SDK_INT >= 35) {
            controller = new WindowController35(window, helper);
        } else if (Build.VERSION.SDK_INT >= 30) {
            controller = new WindowController30(window, helper);
        } else if (Build.VERSION.SDK_INT >= 26) {
            controller = new WindowController26(window, helper);
        } else {
            controller = new WindowControllerLegacy(window, helper);
        }

        // 1 = status bars, 2 = navigation bars
        switch (topBarMode) {
            case "showTime":
                controller.hide(1);
                break;
            case "showTimeEdge":
                controller.hide(1);
                break;
            case "showTimeCentered":
                controller.hide(1);
                break;
            case "showTimePlus":
                // Shows the status bars and clears the light-bars appearance so the icons draw
                // light, then lets the controller set how the bars behave.
                controller.showStatusBars();
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController insetsController = getWindow().getInsetsController();
                    if (insetsController != null) {
                        insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                }

                controller.applyBarsBehavior();
                break;
            case "hide":
                controller.hide(1);
                break;
            default:
                controller.showStatusBars();
                if (Build.VERSION.SDK_INT >= 30) {
                    WindowInsetsController insetsController = getWindow().getInsetsController();
                    if (insetsController != null) {
                        insetsController.setSystemBarsAppearance(0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
                    }
                }

                controller.applyBarsBehavior();
                break;
        }

        controller.hide(2);
    }

    /**
     * Tries the given intent and, if it throws, the app details page for this package. It returns
     * true as soon as one activity starts and false only when both fail.
     */
    public final boolean startFirstSettingsIntent(Intent intent) {
        Intent[] candidates = new Intent[]{intent, new Intent("android.settings.APPLICATION_DETAILS_SETTINGS", Uri.parse("package:" + getPackageName()))};
        Iterator<Intent> iterator = ArraysKt.asList(candidates).iterator();

        while (iterator.hasNext()) {
            Intent candidate = iterator.next();

            try {
                startActivity(candidate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                return true;
            } catch (Exception e) {
            }
        }

        return false;
    }

    /**
     * Registers the two channels that the Flutter side calls; the system channel is kept as the
     * way back to Flutter.
     */
    @Override
    public final void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        new MethodChannel(flutterEngine, "com.evvorix.app/vibration").setMethodCallHandler((call, result) -> handleVibration(this, call, result));
        methodChannel = new MethodChannel(flutterEngine, "com.evvorix.app/system");
        methodChannel.setMethodCallHandler((call, result) -> handleSystemCall(this, call, result));
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 35 the system already draws edge to edge, so the cutout setup below runs only
        // on older releases.
        EdgeToEdge.apply(getWindow(), false);
        if (Build.VERSION.SDK_INT < 35) {
            Window window;
            WindowManager.LayoutParams attributes;
            if (Build.VERSION.SDK_INT >= 30) {
                window = getWindow();
                attributes = getWindow().getAttributes();
                DisplayCutout.setCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS);
                window.setAttributes(attributes);
            } else if (Build.VERSION.SDK_INT >= 28) {
                window = getWindow();
                attributes = getWindow().getAttributes();
                DisplayCutout.setCutoutMode(attributes, WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES);
                window.setAttributes(attributes);
            }
        }

        // Bars are made transparent before the mode is applied. The insets listener on the decor
        // view is registered last.
        setTransparentBars();
        applyTopBarMode();
        ViewCompat.setOnApplyWindowInsetsListener(getWindow().getDecorView(), new InsetsListener(this));
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus can bring hidden bars back, for example after a dialog or the
        // notification shade, so the mode is applied again.
        if (hasFocus) {
            applyTopBarMode();
        }
    }

    /**
     * Sends the status and caption bar heights in dp to Flutter. No reply is expected because the
     * Result is null.
     */
    public final void sendSystemBarInsets() {
        WindowInsetsHolder holder = this.windowInsets;
        if (holder != null) {
            InsetsState state = holder.state;
            MethodChannel channel = this.methodChannel;
            if (channel != null) {
                float density = getResources().getDisplayMetrics().density;
                int statusBarTop = state.getInsets(1).top;
                boolean showStatusBar = false;
                // The status bar height is reported only in multi-window mode and only while the
                // bar is visible. Otherwise 0 is sent.
                if (isInMultiWindowMode() && state.isVisible(1)) {
                    showStatusBar = true;
                }

                // 4 = caption bar
                int captionBarTop = state.getInsets(4).top;
                float statusBar = 0.0F;
                if (showStatusBar) {
                    // Converts pixels to dp by dividing by density. For example, 72 px at density
                    // 3.0 becomes 24.0 dp.
                    statusBar = statusBarTop / density;
                }

                // The caption bar height is sent in every case, and it is 0 when there is no
                // caption bar.
                float captionBar = captionBarTop / density;

                channel.invokeMethod("systemBars", MapsKt.mapOf(new Pair[]{new Pair("statusBar", (double) statusBar), new Pair("captionBar", (double) captionBar)}), null);
            }
        }
    }

    public final void setTransparentBars() {
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Bar colors are set only before API 35, where the platform no longer applies them.
        if (Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            getWindow().setNavigationBarColor(Color.TRANSPARENT);
        }

        // Contrast enforcement exists only from API 29. Turning it off stops the system from
        // placing a scrim behind transparent bars.
        if (Build.VERSION.SDK_INT >= 29) {
            getWindow().setStatusBarContrastEnforced(false);
            getWindow().setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Returns the default vibrator, using VibratorManager from API 31 and the legacy service
     * before that. It returns null when the service is not of the expected type.
     */
    public final Vibrator getVibrator() {
        if (Build.VERSION.SDK_INT >= 31) {
            Object service = getSystemService("vibrator_manager");
            VibratorManager manager;
            if (service instanceof VibratorManager) {
                manager = (VibratorManager) service;
            } else {
                manager = null;
            }

            if (manager != null) {
                return manager.getDefaultVibrator();
            }

            return null;
        } else {
            Object service = getSystemService("vibrator");
            Vibrator vibrator;
            if (service instanceof Vibrator) {
                vibrator = (Vibrator) service;
            } else {
                vibrator = null;
            }

            return vibrator;
        }
    }

}
