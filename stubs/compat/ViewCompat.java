/*
 * Small replacement for the view helper of the insets compatibility library that the app was built
 * with, which no registry serves under this name.
 */
package compat;

import android.view.View;

public final class ViewCompat {

    public interface OnApplyWindowInsetsListener {
        WindowInsetsHolder onApplyWindowInsets(View view, WindowInsetsHolder insets);
    }

    /**
     * Hands each WindowInsets that the view receives to the listener, and has the view apply what
     * the listener gives back.
     */
    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        view.setOnApplyWindowInsetsListener((v, insets) -> v.onApplyWindowInsets(listener.onApplyWindowInsets(v, new WindowInsetsHolder(insets)).insets));
    }
}
