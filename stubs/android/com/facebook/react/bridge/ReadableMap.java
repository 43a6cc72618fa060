/* Stand-in for React Native's ReadableMap: a map of JS values. */
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);

    double getDouble(String name);

    int getInt(String name);

    boolean getBoolean(String name);

    ReadableMap getMap(String name);

    ReadableArray getArray(String name);

    ReadableMapKeySetIterator keySetIterator();
}
