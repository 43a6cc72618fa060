package com.talrodex.app.talrodex;

import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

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
            if (FirebaseApp.getApps(getReactApplicationContext()).isEmpty()) {
                sonuc.resolve(null);
                return;
            }

            Task<String> task = FirebaseMessaging.getInstance().getToken();
            Function1 function = given0 -> {
                sonuc.resolve((String) given0);
                return Unit.INSTANCE;
            };

            // A failed token request resolves null, so JS sees null for both "no token" and
            // failure, never a rejection.
            task.addOnSuccessListener(o -> function.invoke(o)).addOnFailureListener(hata -> sonuc.resolve(null));
        } catch (Exception e) {
            // Any exception before the task is set up also resolves null.
            sonuc.resolve(null);
        }
    }
}
