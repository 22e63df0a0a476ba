/*
 * Adds the window's FLAG_KEEP_SCREEN_ON when keepOn is true and clears it otherwise. Runs on the UI
 * thread.
 */
package tasks;

import android.app.Activity;
import android.view.WindowManager;

public final class KeepScreenOnTask implements Runnable {

    private final boolean keepOn;
    private final Activity activity;

    public KeepScreenOnTask(boolean keepOn, Activity activity) {
        this.keepOn = keepOn;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (keepOn) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
}
