package com.talrodex.app.talrodex

import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Açılış perdesini tutan bayrağı yöneten köprü.
 *
 * JS gizle() çağırınca perde bırakılır; JS hiç ulaşmazsa
 * zamanlayiciyiKur() ile kurulan güvenlik zamanlayıcısı bırakır.
 */
class TalrodexAcilisModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

    companion object {
        const val ADI = "TalrodexAcilis"

        // JS ulaşmazsa perde bu süre sonunda bırakılır.
        private const val AZAMI_BEKLEME_MS = 4000L

        // Ana evre ile modülün evresi arasında paylaşılır.
        @Volatile
        var tutuluyor = true
            private set

        @JvmStatic
        fun birak() { tutuluyor = false }

        @JvmStatic
        fun zamanlayiciyiKur() {
            // Set back to true first, so a call made after an earlier release holds the splash
            // again until gizle() or the timer.
            tutuluyor = true
            // This fires on the main looper 4000 ms later, even if gizle() has already released.
            Handler(Looper.getMainLooper()).postDelayed({ birak() }, AZAMI_BEKLEME_MS)
        }
    }

    override fun getName(): String = ADI

    @ReactMethod
    fun gizle(sonuc: Promise) {
        birak()
        sonuc.resolve(true)
    }
}
