/* Stand-in for React Native's ReactContext: the context the native modules share. It knows the
 * current activity, hands activity results to its listeners, finds a module by
 * name, and records every event that RCTDeviceEventEmitter.emit sends to JS, in order (where the
 * start example and the tests, standing for JS listeners, read them). */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.LinkedHashMap;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> mModules = new LinkedHashMap<>();
    private final List<ActivityEventListener> mActivityEventListeners = new CopyOnWriteArrayList<>();
    private final List<Map.Entry<String, Object>> mYayilanOlaylar = new CopyOnWriteArrayList<>();
    private volatile boolean mActive;
    private volatile Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public boolean hasActiveReactInstance() {
        return mActive;
    }

    public void setActive(boolean active) {
        mActive = active;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void setCurrentActivity(Activity activity) {
        mCurrentActivity = activity;
    }

    public void registerNativeModule(NativeModule module) {
        mModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return mModules.get(moduleName);
    }

    public Collection<NativeModule> getNativeModules() {
        return new ArrayList<>(mModules.values());
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("JS modulu yok: " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter =
                (eventName, data) -> mYayilanOlaylar.add(new AbstractMap.SimpleImmutableEntry<>(eventName, data));
        return (T) emitter;
    }

    /** Events sent to JS so far: name and data, in the order they were emitted. */
    public List<Map.Entry<String, Object>> getYayilanOlaylar() {
        return mYayilanOlaylar;
    }

    public void addActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.add(listener);
    }

    public void removeActivityEventListener(ActivityEventListener listener) {
        mActivityEventListeners.remove(listener);
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (ActivityEventListener listener : mActivityEventListeners) {
            listener.onActivityResult(activity, requestCode, resultCode, data);
        }
    }
}
