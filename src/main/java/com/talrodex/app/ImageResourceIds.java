/*
 * Exposes five consecutive integer identifiers as public static fields of an abstract class.
 */
package com.talrodex.app;

public abstract class ImageResourceIds {
    public static int imageIdA = 2131231238;
    public static int imageIdB = 2131231239;
    public static int imageIdC = 2131231240;
    public static int imageIdD = 2131231241;
    public static int imageIdE = 2131231242;
}
