/*
 * Small replacement for the insets wrapper of the insets compatibility library that the app was
 * built with, which no registry serves under this name.
 */
package compat;

import android.view.WindowInsets;

public final class WindowInsetsHolder {

    public final WindowInsets insets;
    public final InsetsState state;

    public WindowInsetsHolder(WindowInsets insets) {
        this.insets = insets;
        this.state = new InsetsState(insets);
    }
}
