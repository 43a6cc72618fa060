/*
 * Exposes two consecutive integer identifiers as public static fields of an abstract class.
 */
package com.talrodex.app;

public abstract class LayoutResourceIds {
    public static int layoutIdA = 2131427361;
    public static int layoutIdB = 2131427362;
}
