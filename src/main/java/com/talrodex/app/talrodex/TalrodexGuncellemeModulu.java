/*
 * Exposes a native module named TalrodexGuncelleme to JS. Its methods delegate to CanliGuncelleme
 * or read the talrodex_guncelleme preferences. indir runs the download on a new thread and
 * resolves its promise with true or false instead of rejecting it. basarili resolves true even
 * when CanliGuncelleme.basarili throws. arkaPlandaUygula ends the current process unless
 * TalrodexSurusKaydi reports that it is active.
 */
package com.talrodex.app.talrodex;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;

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
        if (TalrodexSurusKaydi.Companion.aktifMi(getReactApplicationContext())) return;

        // Killing the process discards the running JS. On the next start, MainApplication builds a
        // new host, and that host reads the bundle path again.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /** İndirilen paketin başarıyla açıldığını bildirir. */
    @ReactMethod
    public final void basarili(final Promise sonuc) {
        try {
            CanliGuncelleme.INSTANCE.basarili(getReactApplicationContext());
        } catch (Throwable th) {
        }
        sonuc.resolve(Boolean.TRUE);
    }

    /**
     * Teşhis için: `apkKodu`, etkin OTA paketi ve bekleyen paket.
     */
    @ReactMethod
    public final void durum(final Promise sonuc) {
        // "etkin" and "bekleyen" come back null when never stored.
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("talrodex_guncelleme", Context.MODE_PRIVATE);
        WritableMap bilgi = Arguments.createMap();
        // The reported apkKodu is the fixed value 78. It is not read from the installed package.
        bilgi.putInt("apkKodu", 78);
        bilgi.putString("etkin", sharedPreferences.getString("etkin", null));
        bilgi.putString("bekleyen", sharedPreferences.getString("bekleyen", null));
        sonuc.resolve(bilgi);
    }

    @ReactMethod
    public final void indir(final String url, final String sha256, final String imza, final String surum, final Promise sonuc) {
        // Runs on a separate thread so the bridge call returns at once. The promise is settled
        // later, from that thread.
        new Thread(() -> indirVeBildir(this, url, sha256, imza, surum, sonuc)).start();
    }

    private static final void indirVeBildir(TalrodexGuncellemeModulu modul, String url, String sha256, String imza, String surum, Promise sonuc) {
        try {
            CanliGuncelleme.INSTANCE.indir(modul.getReactApplicationContext(), url, sha256, imza, surum);
            sonuc.resolve(Boolean.TRUE);
        } catch (Exception e) {
            // Any Exception thrown by CanliGuncelleme.indir resolves the promise with false, so JS
            // gets false rather than a rejection. Throwables that are not Exceptions are not
            // caught here.
            sonuc.resolve(Boolean.FALSE);
        }
    }
}
