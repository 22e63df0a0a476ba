/*
 * Stand-in for the Flutter engine's host activity, which no registry serves. When created it makes
 * its engine and hands it to configureFlutterEngine before the subclass's onCreate body goes on.
 */
package host;

import android.app.Activity;
import android.os.Bundle;

public class FlutterActivity extends Activity {

    public FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }
}
