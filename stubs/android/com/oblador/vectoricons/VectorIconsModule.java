/* Stand-in for the vector-icons library's VectorIconsModule: the real one draws glyphs through
 * React Native's font manager; here it has only the members that are called. */
package com.oblador.vectoricons;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;

public class VectorIconsModule extends ReactContextBaseJavaModule {
    public VectorIconsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "RNVectorIcons";
    }
}
