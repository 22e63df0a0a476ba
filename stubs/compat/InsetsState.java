/*
 * Small replacement for the per-type insets of the insets compatibility library that the app was
 * built with, which no registry serves under this name. Type masks: 1 = status bars, 4 = caption
 * bar. Before API 30 the status bar comes from the system window inset and there is no caption bar.
 */
package compat;

import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.view.WindowInsets;

public final class InsetsState {

    private final WindowInsets insets;

    public InsetsState(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * The inset of the bars in the mask, in pixels.
     */
    public Rect getInsets(int type) {
        if (Build.VERSION.SDK_INT >= 30) {
            Insets typeInsets = insets.getInsets(type);
            return new Rect(typeInsets.left, typeInsets.top, typeInsets.right, typeInsets.bottom);
        }

        return new Rect(0, type == 1 ? insets.getSystemWindowInsetTop() : 0, 0, 0);
    }

    public boolean isVisible(int type) {
        if (Build.VERSION.SDK_INT >= 30) {
            return insets.isVisible(type);
        }

        return type == 1 && insets.getSystemWindowInsetTop() > 0;
    }
}
