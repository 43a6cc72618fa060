/*
 * Exposes a TalrodexPush module whose methods forward to TalrodexPushServisi's companion methods
 * and to the Firebase Messaging token API. bekleyenJeton reads the yeniJeton preference stored
 * under TalrodexPushServisi.TERCIHLER and then clears it. jeton sets up the notification channels
 * and then asks Firebase for the current token. Both methods resolve rather than reject, with null
 * standing for a missing token or any caught failure.
 */
package com.talrodex.app.talrodex;

import android.content.Context;
import android.content.SharedPreferences;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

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
        // A null id is also stored, which clears the open chat. Only a non-null id is marked as
        // read.
        TalrodexPushServisi.Companion.setAcikSohbet(sohbetId);
        if (sohbetId != null) {
            TalrodexPushServisi.Companion.sohbetOkundu(getReactApplicationContext(), sohbetId);
        }
    }

    @ReactMethod
    public final void bekleyenJeton(Promise sonuc) {
        SharedPreferences sharedPreferences = getReactApplicationContext().getSharedPreferences(TalrodexPushServisi.TERCIHLER, Context.MODE_PRIVATE);
        String jeton = sharedPreferences.getString("yeniJeton", null);
        // Because the key is removed right after it is read, a second call returns null until a
        // new token is stored. The removal is written asynchronously by apply.
        sharedPreferences.edit().remove("yeniJeton").apply();
        sonuc.resolve(jeton);
    }

    @ReactMethod
    public final void jeton(final Promise sonuc) {
        try {
            // Bildirim kanallarını jeton istemeden önce kur.
            TalrodexPushServisi.Companion.kanallariKur(getReactApplicationContext());

            // Kayıtlı uygulama yoksa jeton istenmez, null döner.
            if (FirebaseApp.getApps(getReactApplicationContext()).isEmpty()) {
                sonuc.resolve(null);
                return;
            }

            Task<String> task = FirebaseMessaging.getInstance().getToken();

            // Both listeners resolve the promise, so it settles whichever way the task completes.
            // A failure yields null, the same as when no Firebase app is registered.
            task.addOnSuccessListener(jeton -> sonuc.resolve(jeton)).addOnFailureListener(hata -> sonuc.resolve(null));
        } catch (Exception e) {
            sonuc.resolve(null);
        }
    }
}
