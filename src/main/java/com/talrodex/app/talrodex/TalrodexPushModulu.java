package com.talrodex.app.talrodex;

import S5.v_2;

import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.jvm.functions.Function1;

import p4.e_2;

/**
 * FCM push köprüsü.
 *
 * - acikSohbet: o an açık sohbetin id'sini tutar ve o sohbeti okundu olarak işaretler.
 * - jeton: FCM jetonunu async üretip verir.
 */
public final class TalrodexPushModulu extends ReactContextBaseJavaModule {

    public TalrodexPushModulu(ReactApplicationContext tepki) {
        super(tepki);
    }

    @Override // com.facebook.react.bridge.NativeModule
    public String getName() {
        return "TalrodexPush";
    }

    @ReactMethod
    public final void acikSohbet(String sohbetId) {
        TalrodexPushServisi.Companion companion = TalrodexPushServisi.Companion;
        companion.setAcikSohbet(sohbetId);
        if (sohbetId != null) {
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            companion.sohbetOkundu(reactApplicationContext, sohbetId);
        }
    }

    @ReactMethod
    public final void bekleyenJeton(Promise sonuc) {
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences("talrodex_push", 0);
        String string = sharedPreferences.getString("yeniJeton", null);
        // Read-once: the stored token is removed, so later calls return null until a new one is
        // saved.
        sharedPreferences.edit().remove("yeniJeton").apply();
        sonuc.resolve(string);
    }

    @ReactMethod
    public final void jeton(final Promise sonuc) {
        try {
            // Bildirim kanallarını jeton istemeden önce kur.
            TalrodexPushServisi.Companion companion = TalrodexPushServisi.Companion;
            ReactApplicationContext reactApplicationContext = getReactApplicationContext();
            companion.kanallariKur(reactApplicationContext);

            // Kayıtlı uygulama yoksa jeton istenmez, null döner.
            if (e_2.k(getReactApplicationContext()).isEmpty()) {
                sonuc.resolve(null);
                return;
            }

            N3.l_2 task = FirebaseMessaging.getInstance().getToken();
            Function1 function = given0 -> {
                sonuc.resolve((String) given0);
                return v_2.a;
            };

            // A failed token request resolves null, so JS sees null for both "no token" and
            // failure, never a rejection.
            task.f(o -> function.invoke(o)).d(hata -> sonuc.resolve(null));
        } catch (Exception e) {
            // Any exception before the task is set up also resolves null.
            sonuc.resolve(null);
        }
    }
}
