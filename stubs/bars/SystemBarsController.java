/*
 * Small replacement for the bar controller type of the window-insets compatibility library that
 * the app was built with, which no registry serves under this name. Type masks: 1 = status bars,
 * 2 = navigation bars.
 */
package bars;

public interface SystemBarsController {

    void hide(int types);

    void showStatusBars();

    /**
     * Makes hidden bars come back only for a moment when the user swipes from the edge.
     */
    void applyBarsBehavior();
}
