// Stand-in for the Flutter engine's FlutterView: the in-process messenger between the Android side and
// the Dart side. Messages pass as objects, with no byte encoding.
package io.flutter.view;

import android.content.Context;
import android.view.View;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

import io.flutter.plugin.common.BasicMessageChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class FlutterView extends View {
    private final Map<String, MethodChannel.MethodCallHandler> handlers = new HashMap<>();
    private final Map<String, Function<Object, Object>> dartListeners = new HashMap<>();

    public FlutterView(Context context) {
        super(context);
    }

    public void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        handlers.put(channel, handler);
    }

    @SuppressWarnings("unchecked")
    public <T> void send(String channel, T message, BasicMessageChannel.Reply<T> reply) {
        Function<Object, Object> listener = dartListeners.get(channel);
        reply.reply(listener == null ? null : (T) listener.apply(message));
    }

    /** The Dart side invokes a method on a channel; with no handler set, the call is not implemented. */
    public void invokeFromDart(String channel, String method, Object arguments, MethodChannel.Result result) {
        MethodChannel.MethodCallHandler handler = handlers.get(channel);
        if (handler == null) {
            result.notImplemented();
        } else {
            handler.onMethodCall(new MethodCall(method, arguments), result);
        }
    }

    /** The Dart side listens on a channel; what the listener returns answers the sender. */
    public void setDartListener(String channel, Function<Object, Object> listener) {
        dartListeners.put(channel, listener);
    }
}
