/*
 * Small replacement for the API 30 bar controller of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name: the window's
 * WindowInsetsController does the work.
 */
package compat;

import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;

import bars.SystemBarsController;

import decor.DecorViewHelper;

public class WindowController30 implements SystemBarsController {

    private final WindowInsetsController controller;

    public WindowController30(Window window, DecorViewHelper helper) {
        controller = window.getInsetsController();
    }

    @Override
    public void hide(int types) {
        controller.hide(types);
    }

    @Override
    public void showStatusBars() {
        controller.show(WindowInsets.Type.statusBars());
    }

    @Override
    public void applyBarsBehavior() {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
