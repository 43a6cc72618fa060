/*
 * Lets JS start, pause, resume and finish a location-permission-gated session run by
 * TalrodexSurusKaydi.Companion, read its state and points file, and clear them. State is shared
 * through the Companion: an in-memory durum JSON object, a held service instance, and two files
 * (points and state). The constructor loads saved state before any JS method can run. surdur
 * starts the TalrodexSurusKaydi service in the foreground, and yarimKalanVarMi reports the case
 * where state marks a session active but no service instance is held.
 */
package com.talrodex.app.talrodex;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import java.nio.charset.StandardCharsets;

import kotlin.io.FilesKt;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Bridge module that forwards each JS call to TalrodexSurusKaydi.Companion; promise-based methods
 * resolve on failure instead of rejecting, except bitmisKayit.
 */
public final class TalrodexSurusKaydiModulu extends ReactContextBaseJavaModule {

    public TalrodexSurusKaydiModulu(ReactApplicationContext tepki) {
        super(tepki);
        // durumuYukle runs once per module instance, before any JS method can reach the Companion
        // through this module.
        TalrodexSurusKaydi.Companion.durumuYukle(tepki);
    }

    @Override
    public String getName() {
        // JS reaches this module under this name, which differs from the Java class name.
        return "TalrodexSurusKaydi";
    }

    @ReactMethod
    public final void baslat(final String ayar, final Promise sonuc) {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        // Without fine location this resolves false and never calls baslat.
        if (ContextCompat.checkSelfPermission(reactApplicationContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            sonuc.resolve(Boolean.FALSE);
            return;
        }
        try {
            // ayar is passed through unchanged; its format is decided by the Companion.
            TalrodexSurusKaydi.Companion.baslat(reactApplicationContext, ayar);
            sonuc.resolve(Boolean.TRUE);
        } catch (Exception unused) {
            sonuc.resolve(Boolean.FALSE);
        }
    }

    @ReactMethod
    public final void duraklat() {
        // No promise, so JS gets no signal of whether pausing took effect.
        TalrodexSurusKaydi.Companion.duraklat(getReactApplicationContext());
    }

    @ReactMethod
    public final void devam() {
        // Like duraklat, this gives JS no result to wait on.
        TalrodexSurusKaydi.Companion.devam(getReactApplicationContext());
    }

    @ReactMethod
    public final void bitir(final Promise sonuc) {
        try {
            // The Companion's result is turned into a string with toString, so a non-null value
            // always reaches JS as text and null means the call threw.
            sonuc.resolve(TalrodexSurusKaydi.Companion.bitir(getReactApplicationContext()).toString());
        } catch (Exception unused) {
            sonuc.resolve(null);
        }
    }

    @ReactMethod
    public final void bitmisKayit(final Promise sonuc) throws JSONException {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        TalrodexSurusKaydi.Companion companion = TalrodexSurusKaydi.Companion;
        // When nothing finished is stored, this resolves null without calling bitir.
        if (!companion.bitmisVarMi(reactApplicationContext)) {
            sonuc.resolve(null);
            return;
        }
        // Uses the same bitir as the bitir method, but with no try/catch, so an exception here
        // propagates out of this method instead of resolving the promise.
        sonuc.resolve(companion.bitir(reactApplicationContext).toString());
    }

    @ReactMethod
    public final void surdur() {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        try {
            // Starts the TalrodexSurusKaydi service in the foreground; there is no promise, so JS
            // gets no signal of success.
            ContextCompat.startForegroundService(reactApplicationContext, new Intent(reactApplicationContext, TalrodexSurusKaydi.class));
        } catch (Throwable th) {
            // a failure to start the service is ignored
        }
    }

    @ReactMethod
    public final void durum(final Promise sonuc) {
        TalrodexSurusKaydi.Companion companion = TalrodexSurusKaydi.Companion;
        // durum is the Companion's in-memory state; missing keys read as defaults, e.g. an empty
        // object after temizle gives duraklatildi false, baslangic 0 and mesafe 0.0.
        JSONObject durum = companion.getDurum();
        WritableMap map = Arguments.createMap();
        // aktif and servis are live values from the Companion, not fields of durum, so the two can
        // disagree, which is what yarimKalanVarMi checks.
        map.putBoolean("aktif", companion.aktifMi(getReactApplicationContext()));
        map.putBoolean("servis", companion.getServis() != null);
        map.putBoolean("duraklatildi", durum.optBoolean("duraklatildi"));
        // Long values go through putDouble because WritableMap has no long setter; millisecond
        // values stay exact as doubles up to 2^53.
        map.putDouble("baslangic", durum.optLong("baslangic", 0L));
        map.putDouble("sureMs", companion.sureMs());
        map.putDouble("hareketMs", durum.optLong("hareketMs"));
        map.putDouble("mesafe", durum.optDouble("mesafe", 0.0d));
        // Only sonLat is checked; sonLng is read without its own check, so a missing sonLng comes
        // back as NaN from optDouble.
        if (durum.has("sonLat")) {
            map.putDouble("sonLat", durum.optDouble("sonLat"));
            map.putDouble("sonLng", durum.optDouble("sonLng"));
        }
        sonuc.resolve(map);
    }

    @ReactMethod
    public final void noktalar(final Promise sonuc) {
        String metin;
        try {
            // The whole points file is read at once and resolved as one UTF-8 string.
            metin = FilesKt.readText(TalrodexSurusKaydi.Companion.noktaDosyasi(getReactApplicationContext()), StandardCharsets.UTF_8);
        } catch (Throwable th) {
            // an unreadable points file resolves to an empty string
            metin = "";
        }
        // An empty string means either an empty file or a file that couldn't be read; JS can't
        // tell these apart.
        sonuc.resolve(metin);
    }

    @ReactMethod
    public final void temizle() {
        TalrodexSurusKaydi.Companion companion = TalrodexSurusKaydi.Companion;
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();
        // Results of both deletes are ignored, and nothing here stops a running service.
        companion.noktaDosyasi(reactApplicationContext).delete();
        companion.durumDosyasi(reactApplicationContext).delete();
        // Replacing durum with an empty object makes a following durum call report defaults
        // without reloading from disk.
        companion.setDurum(new JSONObject());
    }

    @ReactMethod
    public final void yarimKalanVarMi(final Promise sonuc) {
        TalrodexSurusKaydi.Companion companion = TalrodexSurusKaydi.Companion;
        // True only when state marks a session active and no service instance is held; surdur can
        // then start the service again.
        sonuc.resolve(companion.aktifMi(getReactApplicationContext()) && companion.getServis() == null);
    }
}
