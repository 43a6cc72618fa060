/* Stand-in for React Native's ReactHostImpl. The real host starts the JS engine, loads the bundle
 * and renders; this one builds the ReactApplicationContext and every package's modules, keeps the
 * bundle it would load, and passes the activity's events to the context. */
package com.facebook.react.runtime;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactHostImpl implements ReactHost {
    private final Context mContext;
    private final List<ReactPackage> mPackages;
    private final String mJsBundleAssetPath;
    private final String mJsBundleFilePath;
    private ReactApplicationContext mReactContext;

    public ReactHostImpl(Context context, List<ReactPackage> packages, String jsBundleAssetPath,
            String jsBundleFilePath) {
        mContext = context;
        mPackages = packages;
        mJsBundleAssetPath = jsBundleAssetPath;
        mJsBundleFilePath = jsBundleFilePath;
    }

    /** The bundle the host would load: the file given, else the one in the assets. */
    public String getJsBundleFilePath() {
        return mJsBundleFilePath != null ? mJsBundleFilePath : "assets://" + mJsBundleAssetPath;
    }

    @Override
    public synchronized void start() {
        // Here start runs synchronously, returns nothing and never loads a JS bundle, while React
        // Native's start is asynchronous and returns a task.
        if (mReactContext != null) {
            return;
        }
        ReactApplicationContext reactContext = new ReactApplicationContext(mContext);
        for (ReactPackage reactPackage : mPackages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.registerNativeModule(module);
            }
        }
        reactContext.setActive(true);
        mReactContext = reactContext;
    }

    @Override
    public ReactContext getCurrentReactContext() {
        return mReactContext;
    }

    @Override
    public void onHostResume(Activity activity) {
        if (mReactContext != null) {
            // Only records the activity, while React Native's resume also sends host-resume events
            // to lifecycle listeners.
            mReactContext.setCurrentActivity(activity);
        }
    }

    @Override
    public void onHostDestroy(Activity activity) {
        if (mReactContext != null && mReactContext.getCurrentActivity() == activity) {
            mReactContext.setCurrentActivity(null);
        }
    }

    @Override
    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (mReactContext != null) {
            mReactContext.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public synchronized void destroy(String reason, Exception ex) {
        if (mReactContext == null) {
            return;
        }
        mReactContext.setActive(false);
        for (NativeModule module : mReactContext.getNativeModules()) {
            module.invalidate();
        }
        mReactContext = null;
    }
}
