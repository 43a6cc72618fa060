/* Stand-in for React Native's DeviceEventManagerModule: only its RCTDeviceEventEmitter interface,
 * through which native code sends events to JS listeners (ReactContext records them). */
package com.facebook.react.modules.core;

public final class DeviceEventManagerModule {
    private DeviceEventManagerModule() {
    }

    public interface RCTDeviceEventEmitter {
        void emit(String eventName, Object data);
    }
}
