/* Stand-in for React Native's DefaultReactHost: makes the application's one ReactHost. */
package com.facebook.react.defaults;

import android.content.Context;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.runtime.ReactHostImpl;

import java.util.List;

public final class DefaultReactHost {
    public static final DefaultReactHost INSTANCE = new DefaultReactHost();

    private DefaultReactHost() {
    }

    /** jsBundleFilePath, when set, is the bundle loaded instead of the one in the assets. */
    public ReactHost getDefaultReactHost(Context context, List<ReactPackage> packageList,
            String jsMainModulePath, String jsBundleAssetPath, String jsBundleFilePath) {
        return new ReactHostImpl(context, packageList, jsBundleAssetPath, jsBundleFilePath);
    }
}
