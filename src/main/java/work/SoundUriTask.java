/*
 * Shares a notification sound file with the system UI, which plays notification sounds, and
 * answers its content URI on the UI thread. Runs on MainActivity.BACKGROUND.
 */
package work;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evvorix.app.MainActivity;
import com.evvorix.app.SoundFileProvider;

import java.io.File;

import results.Result;

public final class SoundUriTask implements Runnable {

    private final String path;
    private final Context app;
    private final MainActivity activity;
    private final Result result;

    public SoundUriTask(String path, Context app, MainActivity activity, Result result) {
        this.path = path;
        this.app = app;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            Uri uri = SoundFileProvider.getUriForFile(app, "com.evvorix.app.sounds", new File(path));
            app.grantUriPermission("com.android.systemui", uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.runOnUiThread(() -> result.success(uri.toString()));
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("not_shared", e.getMessage(), null));
        }
    }
}
