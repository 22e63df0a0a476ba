/*
 * Small replacement for the API 26 bar controller of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name; it works as the legacy one.
 */
package compat;

import android.view.Window;

import decor.DecorViewHelper;

public class WindowController26 extends WindowControllerLegacy {

    public WindowController26(Window window, DecorViewHelper helper) {
        super(window, helper);
    }
}
