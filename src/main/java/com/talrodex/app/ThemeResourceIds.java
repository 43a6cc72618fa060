/*
 * Exposes a single integer identifier as a public static field.
 */
package com.talrodex.app;

public abstract class ThemeResourceIds {
    public static int themeId = 2130968582;
}
