/* Stand-in for React Native's ReactNativeApplicationEntryPoint: the real one loads the native
 * libraries (SoLoader) and the new-architecture entry point; there is no native library here. */
package com.facebook.react;

import android.content.Context;

public final class ReactNativeApplicationEntryPoint {
    private ReactNativeApplicationEntryPoint() {
    }

    public static void loadReactNative(Context context) {
    }
}
