// Stand-in for the Flutter engine's StandardMessageCodec: messages pass as objects, so it encodes nothing.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
