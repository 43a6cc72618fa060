/*
 * Declares an abstract class whose only member, doNothing, has an empty body.
 */
package com.talrodex.app.talrodex;

public abstract class EmptyMarkerJ0 {
    public static void doNothing() {
    }
}
