package com.talrodex.app;

public abstract class StringResourceIds {
    /**
     * Mutable static ints; any code may reassign them at run time.
     */
    public static int stringIdA = 2131820811;
    public static int stringIdB = 2131820812;
}
