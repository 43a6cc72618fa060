/* Stand-in for React Native's HeadlessJsTaskConfig: a JS task to run without a UI. */
package com.facebook.react.jstasks;

import com.facebook.react.bridge.WritableMap;

public class HeadlessJsTaskConfig {
    public HeadlessJsTaskConfig(String taskKey, WritableMap data, long timeout, boolean isAllowedInForeground) {
    }
}
