/*
 * The start: boots MainActivity under Robolectric, as a phone would, and plays the Dart side. Reads
 * calls from standard input, one a line: <vibration|system> <method> [JSON arguments], sends each
 * over its channel and prints each reply and each call that MainActivity makes on the Dart side.
 */
package com.evvorix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import channel.MethodCall;

import host.FlutterEngine;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import results.Result;

@RunWith(RobolectricTestRunner.class)
public class DartConsole {

    /**
     * Runs the one test through JUnitCore, because MainActivity needs Robolectric's runner to set
     * up the Android environment. Each failure's trace goes to standard error, and the exit status
     * is 0 on success and 1 otherwise.
     */
    public static void main(String[] args) {
        org.junit.runner.Result run = JUnitCore.runClasses(DartConsole.class);
        for (Failure failure : run.getFailures()) {
            System.err.println(failure.getTrace());
        }

        System.exit(run.wasSuccessful() ? 0 : 1);
    }

    /**
     * A JSON object becomes a Map, an array a List, and numbers stay Integer, Long or Double.
     */
    static Object fromJson(Object json) throws Exception {
        // Converts recursively, so nested values are converted too. A LinkedHashMap keeps the key
        // order of the input, so {"timings":[0,200],"on":true} becomes {timings=[0, 200],
        // on=true}. Strings and booleans pass through unchanged.
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(((JSONObject) json).get(key)));
            }
            return map;
        }

        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) {
                list.add(fromJson(((JSONArray) json).get(i)));
            }
            return list;
        }

        // JSONObject.NULL is a sentinel object, not null. Mapping it to null means the argument
        // text null gives a MethodCall with no arguments, the same as leaving the third part out.
        return json == JSONObject.NULL ? null : json;
    }

    /**
     * Each reply is printed after the input line that caused it, so replies that arrive late can
     * still be matched to their call, for example "vibration nosuch -> not implemented".
     */
    static Result printer(String call) {
        return new Result() {
            public void success(Object result) {
                System.out.println(call + " -> " + result);
            }

            public void error(String errorCode, String errorMessage, Object errorDetails) {
                System.out.println(call + " -> error " + errorCode + ": " + errorMessage);
            }

            public void notImplemented() {
                System.out.println(call + " -> not implemented");
            }
        };
    }

    @Test
    public void run() throws Exception {
        // Only create runs here, so the Dart-side handler below is in place before start, resume
        // and focus, and calls made during those steps are printed too.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        MainActivity activity = controller.get();
        FlutterEngine engine = activity.flutterEngine;
        // This handler only prints the call and never answers its result.
        engine.dartHandlers.put("com.evvorix.app/system", (call, result) -> System.out.println("dart <- system " + call.method + " " + call.arguments));
        controller.start().postCreate(null).resume().visible().windowFocusChanged(true);
        System.out.println("app files folder: " + activity.getFilesDir());
        // Robolectric runs no services itself; the shadow application only records the start and
        // stop intents, which the loop below turns into PrayerListenService lifecycle calls.
        ShadowApplication system = shadowOf(activity.getApplication());
        ServiceController<PrayerListenService> service = null;
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line = input.readLine(); line != null; line = input.readLine()) {
            // The limit of 3 keeps JSON arguments with spaces in one part, so system setTopBarMode
            // {"mode": "hide"} splits into system, setTopBarMode and the whole object. A blank
            // line leaves parts[0] empty and is skipped.
            String[] parts = line.trim().split("\\s+", 3);
            if (parts[0].isEmpty()) {
                continue;
            }

            try {
                if (parts.length < 2 || !parts[0].matches("vibration|system")) {
                    throw new IllegalArgumentException("expected <vibration|system> <method> [JSON arguments]");
                }

                // nextValue reads one value of any kind, so a bare true works as well as an object
                // or an array.
                Object arguments = parts.length > 2 ? fromJson(new JSONTokener(parts[2]).nextValue()) : null;
                engine.sendFromDart("com.evvorix.app/" + parts[0], new MethodCall(parts[1], arguments), printer(line.trim()));
            } catch (Exception e) {
                // A bad line or bad JSON is reported, and reading goes on with the next line.
                System.out.println("cannot read \"" + line + "\": " + e.getMessage());
                continue;
            }

            // Lets later replies arrive, then does the system's part for the service.
            MainActivity.BACKGROUND.submit(() -> { }).get();
            // Idling the main looper runs the replies that background work posted with
            // runOnUiThread.
            shadowOf(Looper.getMainLooper()).idle();
            // The service is built once and then gets every recorded start intent in turn, so a
            // second startPrayerListen reaches the same instance.
            for (Intent started = system.getNextStartedService(); started != null; started = system.getNextStartedService()) {
                if (service == null) {
                    service = Robolectric.buildService(PrayerListenService.class, started).create();
                }
                service.withIntent(started).startCommand(0, 1);
            }

            // The service is destroyed when the activity stopped it or when its stop action made
            // it call stopSelf. destroy runs onDestroy, which releases the wake lock and clears
            // running, and the next start builds a fresh service.
            if (service != null && (system.getNextStoppedService() != null || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
            }
        }
    }
}
