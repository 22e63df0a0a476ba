/*
 * Stand-in for the Flutter engine and its binary messenger, which no registry serves. Each side
 * registers its method-call handlers by channel name; a call sent to a channel that has no handler
 * answers not implemented.
 */
package host;

import channel.MethodCall;
import channel.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import results.Result;

public class FlutterEngine {

    public final Map<String, MethodChannel.MethodCallHandler> platformHandlers = new HashMap<>();
    public final Map<String, MethodChannel.MethodCallHandler> dartHandlers = new HashMap<>();

    /**
     * Sends a call from the Dart side to the platform side.
     */
    public void sendFromDart(String channel, MethodCall call, Result result) {
        send(platformHandlers, channel, call, result);
    }

    public static void send(Map<String, MethodChannel.MethodCallHandler> handlers, String channel, MethodCall call, Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler != null) {
            handler.onMethodCall(call, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }
}
