/* Stand-in for React Native's ReactHost: the JS host that owns the one ReactContext and its native
 * modules. The real one runs the JS engine; this one only builds the context and the modules. */
package com.facebook.react;

import android.app.Activity;
import android.content.Intent;

import com.facebook.react.bridge.ReactContext;

public interface ReactHost {
    /** Builds the context and every package's modules once; from then on the instance is active. */
    void start();

    ReactContext getCurrentReactContext();

    void onHostResume(Activity activity);

    void onHostDestroy(Activity activity);

    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);

    /** Tears the instance down: modules are invalidated and the context is no longer active. */
    void destroy(String reason, Exception ex);
}
