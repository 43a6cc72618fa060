/*
 * Exposes two integer identifiers as public static fields of an abstract class.
 */
package com.talrodex.app;

public abstract class DrawableResourceIds {
    public static int drawableIconId = 2131165320;
    public static int drawableLogoId = 2131165400;
}
