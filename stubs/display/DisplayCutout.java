/*
 * Small replacement for the display cutout helper of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name.
 */
package display;

import android.os.Build;
import android.view.WindowManager;

public final class DisplayCutout {

    public static void setCutoutMode(WindowManager.LayoutParams attributes, int mode) {
        if (Build.VERSION.SDK_INT >= 28) {
            attributes.layoutInDisplayCutoutMode = mode;
        }
    }
}
