/*
 * Small replacement for the pre-API 26 bar controller of the window-insets compatibility library
 * that the app was built with, which no registry serves under this name: the window's fullscreen
 * flag and the decor view's system UI visibility flags do the work.
 */
package compat;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import bars.SystemBarsController;

import decor.DecorViewHelper;

public class WindowControllerLegacy implements SystemBarsController {

    private final Window window;
    private final View decorView;

    public WindowControllerLegacy(Window window, DecorViewHelper helper) {
        this.window = window;
        this.decorView = helper.decorView;
    }

    private void setVisibilityFlags(int flags, boolean on) {
        int visibility = decorView.getSystemUiVisibility();
        decorView.setSystemUiVisibility(on ? visibility | flags : visibility & ~flags);
    }

    @Override
    public void hide(int types) {
        if ((types & 1) != 0) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            setVisibilityFlags(View.SYSTEM_UI_FLAG_FULLSCREEN, true);
        }

        if ((types & 2) != 0) {
            setVisibilityFlags(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, true);
        }
    }

    @Override
    public void showStatusBars() {
        window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setVisibilityFlags(View.SYSTEM_UI_FLAG_FULLSCREEN, false);
    }

    @Override
    public void applyBarsBehavior() {
        setVisibilityFlags(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY, true);
    }
}
