/*
 * Exposes two consecutive integer identifiers as public static fields of an abstract class.
 */
package com.talrodex.app;

public abstract class StringResourceIds {
    public static int stringApiKeyId = 2131820811;
    public static int stringApiUrlId = 2131820812;
}
