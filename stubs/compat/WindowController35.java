/*
 * Small replacement for the API 35 bar controller of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name; it works as the API 30 one.
 */
package compat;

import android.view.Window;

import decor.DecorViewHelper;

public class WindowController35 extends WindowController30 {

    public WindowController35(Window window, DecorViewHelper helper) {
        super(window, helper);
    }
}
