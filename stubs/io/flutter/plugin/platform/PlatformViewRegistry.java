// Stands in for io.flutter.plugin.platform.PlatformViewRegistry (the Flutter embedding, which is not served).
// Only the map agent's implementation (absent here) would register views in it.
package io.flutter.plugin.platform;

public interface PlatformViewRegistry {
}
