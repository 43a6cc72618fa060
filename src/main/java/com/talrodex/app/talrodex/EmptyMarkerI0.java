/*
 * Declares an empty abstract class that has no members.
 */
package com.talrodex.app.talrodex;

public abstract class EmptyMarkerI0 {
}
