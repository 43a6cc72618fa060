/* Stand-in for React Native's ReactContextBaseJavaModule (with BaseJavaModule folded in). */
package com.facebook.react.bridge;

import java.util.Map;

public abstract class ReactContextBaseJavaModule implements NativeModule {
    private final ReactApplicationContext mReactApplicationContext;

    public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
        mReactApplicationContext = reactContext;
    }

    protected final ReactApplicationContext getReactApplicationContext() {
        return mReactApplicationContext;
    }

    /** Constants JS reads once when it first loads the module; none by default. */
    public Map<String, Object> getConstants() {
        return null;
    }

    @Override
    public void invalidate() {
    }
}
