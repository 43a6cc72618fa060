/*
 * Declares an empty abstract class in this package, with no members.
 */
package com.talrodex.app.talrodex;

public abstract class PlaceholderT {
}
