/*
 * Small replacement for the edge-to-edge helper of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name.
 */
package edge;

import android.os.Build;
import android.view.View;
import android.view.Window;

public final class EdgeToEdge {

    /**
     * Whether the window lays its content out inside the system bars; false lays it out behind
     * them.
     */
    public static void apply(Window window, boolean decorFitsSystemWindows) {
        if (Build.VERSION.SDK_INT >= 30) {
            window.setDecorFitsSystemWindows(decorFitsSystemWindows);
            return;
        }

        View decorView = window.getDecorView();
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(decorFitsSystemWindows ? visibility & ~flags : visibility | flags);
    }
}
