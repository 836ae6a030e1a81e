// Stand-in for the Flutter engine's BasicMessageChannel: sends a message to the Dart side through the FlutterView.
package io.flutter.plugin.common;

import io.flutter.view.FlutterView;

public final class BasicMessageChannel<T> {
    private final FlutterView messenger;
    private final String name;

    public BasicMessageChannel(FlutterView messenger, String name, StandardMessageCodec codec) {
        this.messenger = messenger;
        this.name = name;
    }

    public void send(T message, Reply<T> callback) {
        messenger.send(name, message, callback);
    }

    public interface Reply<T> {
        void reply(T reply);
    }
}
