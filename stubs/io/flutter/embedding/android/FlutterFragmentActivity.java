// Stands in for io.flutter.embedding.android.FlutterFragmentActivity (the Flutter embedding, which is not
// served). The real one extends androidx FragmentActivity and runs Dart; this one is a plain Activity with an
// androidx.lifecycle Lifecycle and an in-process FlutterEngine, and it calls configureFlutterEngine once the
// activity is created, as the engine does.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterFragmentActivity extends Activity implements LifecycleOwner {
    private final LifecycleRegistry lifecycle = new LifecycleRegistry(this);
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (flutterEngine == null) {
            flutterEngine = new FlutterEngine();
            configureFlutterEngine(flutterEngine);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_START);
    }

    @Override
    protected void onResume() {
        super.onResume();
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    @Override
    protected void onPause() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
        super.onPause();
    }

    @Override
    protected void onStop() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
        super.onDestroy();
    }

    /** Registers plugins in the real embedding; there are none here. */
    public void configureFlutterEngine(@NonNull FlutterEngine flutterEngine) {
    }

    /** Protected in the real embedding; public here so the side that plays Dart can reach the engine. */
    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        return lifecycle;
    }
}
