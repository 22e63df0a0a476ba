/*
 * Small replacement for the decor view holder of the window-insets compatibility library that the
 * app was built with, which no registry serves under this name.
 */
package decor;

import android.view.View;

public final class DecorViewHelper {

    public final View decorView;

    public DecorViewHelper(View decorView) {
        this.decorView = decorView;
    }
}
