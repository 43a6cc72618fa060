/* Stand-in for React Native's ViewManager: only named as a type here (no views are rendered). */
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {
}
