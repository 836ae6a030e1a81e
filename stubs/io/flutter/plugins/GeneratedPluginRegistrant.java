// Stand-in for the file Flutter's tool writes from the Dart side's plugin list: this project holds no
// Dart side, so it registers no plugin.
package io.flutter.plugins;

import io.flutter.app.FlutterActivity;

public final class GeneratedPluginRegistrant {
    public static void registerWith(FlutterActivity registry) {
    }
}
