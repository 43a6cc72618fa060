package com.talrodex.app.talrodex;

import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

import kotlin.Result;

/**
 * APK ve OTA güncellemesi için JS köprüsü.
 */
public final class TalrodexGuncellemeModulu extends ReactContextBaseJavaModule {

    public TalrodexGuncellemeModulu(ReactApplicationContext tepki) {
        super(tepki);
    }

    @Override // com.facebook.react.bridge.NativeModule
    public String getName() {
        return "TalrodexGuncelleme";
    }

    /**
     * Sürüş kaydı etkin değilse süreci sonlandırır; etkinse çağrı yoksayılır.
     */
    @ReactMethod
    public final void arkaPlandaUygula() {
        ReactApplicationContext reactApplicationContext = getReactApplicationContext();

        // While a ride recording is active the process is left running; JS gets no reply in either
        // case.
        if (TalrodexSurusKaydi.Companion.aktifMi(reactApplicationContext)) return;

        // Ends the whole app process, including the JS runtime that made this call.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** İndirilen paketin başarıyla açıldığını bildirir. */
    @ReactMethod
    public final void basarili(final Promise sonuc) {
        try {
            Result.Companion companion = Result.Companion;
            CanliGuncelleme guncelleme = CanliGuncelleme.INSTANCE;
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            guncelleme.basarili(reactApplicationContext);
        } catch (Throwable th) {
            Result.Companion companion = Result.Companion;
        }
        // Always resolves true, even when basarili threw, so JS cannot tell success from failure.
        sonuc.resolve(Boolean.TRUE);
    }

    /**
     * Teşhis için: `apkKodu`, etkin OTA paketi ve bekleyen paket.
     */
    @ReactMethod
    public final void durum(final Promise sonuc) {
        // Mode 0 is private; "etkin" and "bekleyen" come back null when never stored.
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("talrodex_guncelleme", 0);
        WritableMap createMap = Arguments.createMap();
        // Fixed at 78 here, not read from package info.
        createMap.putInt("apkKodu", 78);
        createMap.putString("etkin", sharedPreferences.getString("etkin", null));
        createMap.putString("bekleyen", sharedPreferences.getString("bekleyen", null));
        sonuc.resolve(createMap);
    }

    @ReactMethod
    public final void indir(final String url, final String sha256, final String imza, final String surum, final Promise sonuc) {
        // Each call starts its own thread so the download does not block the bridge; parallel
        // calls run concurrently.
        new Thread(() -> indirVeBildir(this, url, sha256, imza, surum, sonuc)).start();
    }

    private static final void indirVeBildir(TalrodexGuncellemeModulu modul, String url, String sha256, String imza, String surum, Promise sonuc) {
        try {
            ReactApplicationContext reactApplicationContext = modul.getReactApplicationContext();
            CanliGuncelleme.INSTANCE.indir(reactApplicationContext, url, sha256, imza, surum);
            // The promise is never rejected: an Exception yields false, while an Error thrown here
            // leaves it unresolved.
            sonuc.resolve(Boolean.TRUE);
        } catch (Exception e) {
            sonuc.resolve(Boolean.FALSE);
        }
    }
}
