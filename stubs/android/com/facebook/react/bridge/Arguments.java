/* Stand-in for React Native's Arguments: makes the maps and arrays handed to JS. */
package com.facebook.react.bridge;

import java.util.List;

public final class Arguments {
    private Arguments() {
    }

    public static WritableMap createMap() {
        return new JavaOnlyMap();
    }

    public static WritableArray createArray() {
        return new JavaOnlyArray();
    }

    /** Only the string lists the modules hand over. */
    public static WritableArray fromList(List<?> list) {
        WritableArray array = createArray();
        for (Object item : list) {
            array.pushString((String) item);
        }
        return array;
    }
}
