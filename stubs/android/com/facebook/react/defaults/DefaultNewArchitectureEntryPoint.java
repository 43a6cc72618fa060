/* Stand-in for React Native's DefaultNewArchitectureEntryPoint. */
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    private DefaultNewArchitectureEntryPoint() {
    }

    public static boolean getFabricEnabled() {
        // Fixed true; React Native's reflects what load set.
        return true;
    }
}
