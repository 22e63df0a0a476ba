/*
 * Stand-in for Flutter's platform method channel, which no registry serves: a named channel over
 * the engine's messenger.
 */
package channel;

import host.FlutterEngine;

import results.Result;

public class MethodChannel {

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final FlutterEngine messenger;
    private final String name;

    public MethodChannel(FlutterEngine messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        messenger.platformHandlers.put(name, handler);
    }

    /**
     * Sends a call to the Dart side; result may be null when no reply is wanted.
     */
    public void invokeMethod(String method, Object arguments, Result result) {
        FlutterEngine.send(messenger.dartHandlers, name, new MethodCall(method, arguments), result);
    }
}
