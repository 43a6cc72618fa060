/*
 * Static helper that starts an AudioFocusRequest.Builder for the given focus gain value.
 */
package com.talrodex.app.talrodex;

import android.media.AudioFocusRequest;

public abstract class AudioFocusRequestFactory {
    public static AudioFocusRequest.Builder createBuilder(int focusGain) {
        return new AudioFocusRequest.Builder(focusGain);
    }
}
