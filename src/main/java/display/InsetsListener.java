/*
 * Stores each window insets that the decor view receives in the activity and sends the bar
 * heights to Flutter, giving the insets back unchanged.
 */
package display;

import android.view.View;

import com.evvorix.app.MainActivity;

import compat.ViewCompat;
import compat.WindowInsetsHolder;

public final class InsetsListener implements ViewCompat.OnApplyWindowInsetsListener {

    private final MainActivity activity;

    public InsetsListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder insets) {
        activity.windowInsets = insets;
        activity.sendSystemBarInsets();
        return insets;
    }
}
