// Stands in for io.flutter.plugin.platform.PlatformViewsController (the Flutter embedding, which is not served).
package io.flutter.plugin.platform;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry() {
    };

    public PlatformViewRegistry getRegistry() {
        return registry;
    }
}
