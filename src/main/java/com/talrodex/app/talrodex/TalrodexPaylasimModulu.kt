/*
 * Takes text that another app shares into the app and hands it to React. intentiIsle accepts only
 * ACTION_SEND intents with a text MIME type. It then either emits the trimmed text as the OLAY
 * event through the currently registered module instance, or stores it in the companion's single
 * bekleyen slot. React later pulls a stored text once through bekleyenMetin. A second share that
 * arrives before the first is read overwrites it.
 */
package com.talrodex.app.talrodex

import android.content.Intent
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * Paylaşım hedefi köprüsü. Başka bir uygulamadan TalroDex'ye paylaşılan
 * metni React tarafına RCTDeviceEventEmitter üzerinden bir olay olarak
 * iletir; iletilemezse metni bekleyen olarak saklar.
 */
class TalrodexPaylasimModulu(tepki: ReactApplicationContext) :
    ReactContextBaseJavaModule(tepki) {

    override fun getName(): String = ADI

    init {
        ornek = this
    }

    override fun invalidate() {
        // The identity check means an older instance being torn down cannot unregister a newer
        // module that already replaced it.
        if (ornek === this) ornek = null
        super.invalidate()
    }

    private fun yayinla(bekleyen: String) {
        try {
            reactApplicationContext
                .getJSModule(
                    DeviceEventManagerModule.RCTDeviceEventEmitter::class.java,
                )
                .emit(OLAY, bekleyen)
        } catch (gecersiz: Exception) {
            // If emitting throws, the text drops into the pending slot so bekleyenMetin can still
            // deliver it later.
            TalrodexPaylasimModulu.bekleyen = bekleyen
        }
    }

    // RN olay sözleşmesi için gereken boş yöntemler.
    @ReactMethod
    fun addListener(olayAdi: String) {
    }

    @ReactMethod
    fun removeListeners(d: Double) {
    }

    @ReactMethod
    fun bekleyenMetin(sonuc: Promise) {
        val bekleyen = TalrodexPaylasimModulu.bekleyen
        TalrodexPaylasimModulu.bekleyen = null
        // Resolves with null when nothing is pending. The slot is cleared before resolving, so
        // each stored text is handed out at most once.
        sonuc.resolve(bekleyen)
    }

    companion object {
        const val ADI = "TalrodexPaylasim"
        const val OLAY = "TalrodexPaylasimGeldi"

        private var ornek: TalrodexPaylasimModulu? = null
        private var bekleyen: String? = null

        /**
         * Paylaşım gelmemişse (veya metin değilse) hiçbir şey yapmaz; aksi
         * halde metni canlı React context'ine iletir veya köprü hazır olunca
         * okunmasına bekletir.
         */
        @JvmStatic
        fun intentiIsle(intent: Intent?) {
            // A null intent or any action other than ACTION_SEND stops here. Past this check,
            // intent is known to be non-null.
            if (intent?.action != Intent.ACTION_SEND) return

            // Only MIME types beginning with text/, such as text/plain, are read. Any other type
            // yields null and is dropped below.
            val bekleyen = if (intent.type?.startsWith("text/") == true) {
                intent.getStringExtra(Intent.EXTRA_TEXT)?.trim()
            } else {
                null
            }
            // Text made only of whitespace becomes empty after trim and is ignored like missing
            // text.
            if (bekleyen.isNullOrEmpty()) return

            // Aynı paylaşım tekrar işlenmesin diye metni intent'ten tüketiriz.
            intent.removeExtra(Intent.EXTRA_TEXT)

            val modulu = ornek
            // Emitting needs a live React instance. Before the bridge is up, or after teardown,
            // the text is kept for bekleyenMetin instead.
            if (modulu != null && modulu.reactApplicationContext.hasActiveReactInstance()) {
                modulu.yayinla(bekleyen)
            } else {
                TalrodexPaylasimModulu.bekleyen = bekleyen
            }
        }
    }
}
