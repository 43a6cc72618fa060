/*
 * Bridges call handling between native Android code and the React Native JS side, both as a native
 * module and through static companion helpers that notification and activity code can call without
 * holding a module instance. The companion keeps a weak reference to the newest instance, set in
 * init, and yay uses it to emit "TalrodexArama" events; an intent action that arrives before JS is
 * alive is parked in bekleyen until bekleyenEylem collects it. Audio work (mode, focus, output
 * choice, tones, proximity lock) is posted to the main-looper handler ana, so the mutable audio
 * fields are changed on one thread. sesBaslat sets up the session, cihazSecIc and degisti move the
 * output while it runs, and sesBitir undoes it; seciliTur being non-null marks an active session.
 * The remaining methods query or open system settings, start and stop the call service, listen for
 * default-network changes and persist the address and key used by the session-less requests.
 */
package com.talrodex.app.talrodex

import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.ToneGenerator
import android.net.ConnectivityManager
import android.net.Network
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talrodex.app.MainActivity
import java.lang.ref.WeakReference
import java.net.HttpURLConnection
import java.net.URL
import java.util.LinkedHashMap
import org.json.JSONObject

/**
 * Yerel arama köprüsü: ses yönlendirme, tonlar, arama bildirimi ve ilgili sistem ayarları.
 */
class TalrodexAramaModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

    // ── Ses ─────────────────────────────────────────────────────────────────────────────
    private val ana = Handler(Looper.getMainLooper())
    /**
     * Created on first use; every use in this class runs inside blocks posted to ana or in device
     * callbacks delivered on ana.
     */
    private val ses by lazy {
        tepki.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    }
    /**
     * Holds the audio mode read at the start of sesBaslat, before it is switched to communication
     * mode.
     */
    private var eskiKip: Int = AudioManager.MODE_NORMAL
    private var odak: AudioFocusRequest? = null
    /**
     * Created at most once by yakinlik and then reused; it is only acquired and released
     * afterwards, never replaced.
     */
    private var yakinlikKilidi: PowerManager.WakeLock? = null
    /**
     * Last visibility reported by ekranGorunur; together with seciliTur it decides whether the
     * proximity lock is held.
     */
    private var ekranAcik = false
    /**
     * The generator currently playing; delayed stop tasks compare against it by identity, so a
     * timer from an older tone cannot stop a newer one.
     */
    private var ton: ToneGenerator? = null
    // ── Cihazın ses çıkış seçimi (Bluetooth / kablolu / kulaklık / hoparlör) ────────────
    private var seciliTur: String? = null
    /**
     * Non-null exactly while a device callback is registered; cihazlariDinle uses it to avoid
     * registering twice, and sesBitir clears it.
     */
    private var cihazGeriCagri: AudioDeviceCallback? = null
    // ── Ağ değişimini DOĞRUDAN dinle ─────────────────────────────────────────────────────
    private var agGeriCagri: ConnectivityManager.NetworkCallback? = null

    /**
     * Static state and helpers shared by every instance and reachable from code that has only a
     * Context or an activity.
     */
    companion object {
        private const val TERCIH = "talrodex_arama"
        /**
         * Holds at most one parked action event; a newer action overwrites an unread one.
         */
        @Volatile private var bekleyen: WritableMap? = null
        /**
         * Weak so a torn-down module can be collected; once cleared, yay drops events and jsCanli
         * returns false.
         */
        private var ornek: WeakReference<TalrodexAramaModulu>? = null
        /**
         * Written from JS through gorusmeBasladi; volatile so readers on other threads see the
         * latest value.
         */
        @Volatile var gorusmede: Boolean = false

        /** Kapanan arama: bildirimi günceller ve JS'e 'kapandi' olayı yayar. */
        fun kapandiGeldi(c: Context, veri: Map<String, String>) {
            // The notification is updated before the event is built, so it still happens when yay
            // drops the event because no live JS instance exists.
            AramaBildirimi.kapandi(c, veri)
            val m = Arguments.createMap().apply {
                veri.forEach { (k, v) -> putString(k, v) }
                // Written after the copied entries, so a "tur" key in veri is overwritten with
                // "kapandi".
                putString("tur", "kapandi")
            }
            yay(m)
        }

        /** Gelen arama: önce bildirim gösterilir, sonra JS'e 'gelen' olayı yayılır. */
        fun gelenGeldi(c: Context, veri: Map<String, String>) {
            AramaBildirimi.gelen(c, veri)

            // Same shape as kapandiGeldi; unlike niyetiIsle, the event is not parked when JS is
            // inactive, so it is simply lost.
            val m = Arguments.createMap().apply {
                veri.forEach { (k, v) -> putString(k, v) }
                putString("tur", "gelen")
            }
            yay(m)
        }

        /**
         * Intents without an "arama_eylem" string extra leave the activity untouched.
         */
        fun niyetiIsle(etkinlik: MainActivity, niyet: Intent?) {
            val eylem = niyet?.getStringExtra("arama_eylem") ?: return
            // API 27+ has per-activity methods for showing over the lock screen and waking the
            // screen; older versions use the equivalent window flags.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                etkinlik.setShowWhenLocked(true)
                etkinlik.setTurnScreenOn(true)
            } else {
                etkinlik.window.addFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
            val veri = Arguments.createMap().apply {
                // Each "arama_" extra except eylem and tur is copied without its prefix;
                // substringAfter cuts at the first match, so "arama_arama_id" becomes "arama_id".
                // Extras that are not strings come back from getStringExtra as null.
                niyet.extras?.keySet()?.filter { it.startsWith("arama_") && it != "arama_eylem" && it != "arama_tur" }
                    ?.forEach { putString(it.substringAfter("arama_"), niyet.getStringExtra(it)) }
                putString("tur", "eylem")
                putString("eylem", eylem)
            }
            // Answering records the call id in cevaplanan and then closes the incoming-call
            // notification for that id.
            if (eylem == "cevapla") {
                niyet.getStringExtra("arama_arama_id")?.let { AramaBildirimi.cevaplanan.add(it) }
                AramaBildirimi.gelenKapat(etkinlik, niyet.getStringExtra("arama_arama_id"))
            }
            // Removing the action means a second call with the same Intent object returns at the
            // first line instead of emitting the action again.
            niyet.removeExtra("arama_eylem")
            // JS hazır değilse eylem, bekleyenEylem ile alınmak üzere saklanır.
            if (jsCanli()) yay(veri) else bekleyen = veri
        }

        /** Oturum olmadan, kayıtlı adres ve anahtarla aramayı jetonla reddeder. */
        fun oturumsuzReddet(c: Context, aramaId: String, jeton: String) {
            // Returns silently when ayarla has not saved both the address and the key.
            val tercih = c.getSharedPreferences(TERCIH, Context.MODE_PRIVATE)
            val url = tercih.getString("url", null) ?: return
            val anon = tercih.getString("anon", null) ?: return
            try {
                // POSTs a JSON body {"p_arama": aramaId, "p_jeton": jeton} to the rpc path under
                // the saved address, sending the stored key both as apikey and as a bearer token.
                val baglanti = URL("$url/rest/v1/rpc/arama_reddet_jetonla").openConnection() as HttpURLConnection
                baglanti.requestMethod = "POST"
                // Both the connect and read timeouts are 8000 ms, so a stalled server blocks this
                // call for up to about 16 s.
                baglanti.connectTimeout = 8000
                baglanti.readTimeout = 8000
                baglanti.doOutput = true
                baglanti.setRequestProperty("apikey", anon)
                baglanti.setRequestProperty("Authorization", "Bearer $anon")
                baglanti.setRequestProperty("Content-Type", "application/json")
                val govde = JSONObject().put("p_arama", aramaId).put("p_jeton", jeton).toString()
                baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
                // Reading responseCode sends the request and waits for the reply; the body and
                // status are discarded, and any failure is swallowed. This is blocking I/O, so
                // callers must run it off the main thread.
                baglanti.responseCode
                baglanti.disconnect()
            } catch (_: Throwable) { }
        }

        /** Oturum olmadan, kayıtlı adres ve anahtarla aramanın cihaza ulaştığını jetonla bildirir. */
        fun oturumsuzUlasti(c: Context, aramaId: String, jeton: String) {
            val tercih = c.getSharedPreferences(TERCIH, Context.MODE_PRIVATE)
            val url = tercih.getString("url", null) ?: return
            val anon = tercih.getString("anon", null) ?: return
            try {
                // Identical to oturumsuzReddet except for the rpc name; the same preconditions,
                // timeouts and silent failure apply.
                val baglanti = URL("$url/rest/v1/rpc/arama_ulasti_jetonla").openConnection() as HttpURLConnection
                baglanti.requestMethod = "POST"
                baglanti.connectTimeout = 8000
                baglanti.readTimeout = 8000
                baglanti.doOutput = true
                baglanti.setRequestProperty("apikey", anon)
                baglanti.setRequestProperty("Authorization", "Bearer $anon")
                baglanti.setRequestProperty("Content-Type", "application/json")
                val govde = JSONObject().put("p_arama", aramaId).put("p_jeton", jeton).toString()
                baglanti.outputStream.use { it.write(govde.toByteArray(Charsets.UTF_8)) }
                baglanti.responseCode
                baglanti.disconnect()
            } catch (_: Throwable) { }
        }
        /**
         * True only when the referenced instance still exists and its React context has an active
         * instance.
         */
        fun jsCanli(): Boolean {
            val modulu = ornek?.get() ?: return false
            val ctx: ReactContext? = modulu.reactApplicationContext
            return ctx != null && ctx.hasActiveReactInstance()
        }
        fun reactCtx(): ReactContext? = ornek?.get()?.reactApplicationContext
        /**
         * Emits under "TalrodexArama", the same name getName returns; with no instance or no
         * active React instance the event is dropped, not queued.
         */
        fun yay(veri: WritableMap) {
            val modulu = ornek?.get() ?: return
            val ctx = modulu.reactApplicationContext
            if (!ctx.hasActiveReactInstance()) return
            try {
                ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                    .emit("TalrodexArama", veri)
            } catch (_: Throwable) { }
        }
    }

    /**
     * The name JS uses to look up this module.
     */
    override fun getName() = "TalrodexArama"
    /**
     * No-op listener hooks that the React Native event emitter calls on the JS side; events go out
     * through yay whether or not listeners exist.
     */
    @ReactMethod fun addListener(ad: String) {}
    @ReactMethod fun removeListeners(d: Double) {}

    @ReactMethod
    fun bekleyenEylem(sonuc: Promise) {
        // Read and clear so each parked action is delivered once; resolves null when nothing is
        // waiting.
        val v = bekleyen
        bekleyen = null
        sonuc.resolve(v)
    }

    @ReactMethod
    fun tamEkranIzniVar(sonuc: Promise) {
        // Below API 34 there is no runtime check for full-screen intents, so permission is
        // reported as granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) { sonuc.resolve(true); return }
        val yonetici = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        sonuc.resolve(yonetici.canUseFullScreenIntent())
    }

    @ReactMethod
    fun tamEkranIzniAc() {
        // No-op below API 34; otherwise opens this package's full-screen intent setting.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return
        try {
            reactApplicationContext.startActivity(Intent(
                Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT,
                Uri.parse("package:${reactApplicationContext.packageName}")
            ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) { }
    }

    @ReactMethod
    fun pilKisitiYok(sonuc: Promise) {
        val yonetici = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        // Sorgu hata verirse "kısıtsız" kabul edilir.
        val yok = try { yonetici.isIgnoringBatteryOptimizations(reactApplicationContext.packageName) } catch (_: Throwable) { true }
        sonuc.resolve(yok)
    }

    @ReactMethod
    fun pilKisitiKaldir() {
        // Tries the per-app exemption request first and falls back to the system-wide list only
        // when starting it throws.
        val uygulamayaOzel = Intent(
            Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            Uri.parse("package:${reactApplicationContext.packageName}")
        ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val sistemListesi = Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val acildi = try { reactApplicationContext.startActivity(uygulamayaOzel); true } catch (_: Throwable) { false }
        if (!acildi) try { reactApplicationContext.startActivity(sistemListesi) } catch (_: Throwable) { }
    }

    @ReactMethod
    fun otomatikBaslatmaVar(sonuc: Promise) {
        // Case-insensitive substring match against the manufacturer name; true only says the
        // device maker is listed, not that autostart is actually blocked.
        val uretici = Build.MANUFACTURER.lowercase()
        val kisitli = listOf("honor", "huawei", "infinix", "tecno", "itel", "xiaomi", "redmi", "poco", "oppo", "realme", "oneplus", "vivo")
            .any { uretici.contains(it) }
        sonuc.resolve(kisitli)
    }

    @ReactMethod
    fun otomatikBaslatmaAc() {
        // Candidate (package, activity) pairs, tried in order.
        val adaylar = listOf(
            "com.hihonor.systemmanager" to "com.hihonor.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity",
            "com.huawei.systemmanager" to "com.huawei.systemmanager.optimize.process.ProtectActivity",
            "com.transsion.phonemaster" to "com.cyin.himgr.autostart.AutoStartActivity",
            "com.miui.securitycenter" to "com.miui.permcenter.autostart.AutoStartManagementActivity",
            "com.coloros.safecenter" to "com.coloros.safecenter.permission.startup.StartupAppListActivity",
            "com.oplus.safecenter" to "com.oplus.safecenter.permission.startup.StartupAppListActivity",
            "com.vivo.permissionmanager" to "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"
        )
        for ((paket, etkinlik) in adaylar) {
            val niyet = Intent().setClassName(paket, etkinlik).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The first one that starts ends the method; a missing activity throws, is swallowed
            // and the next candidate is tried.
            try { reactApplicationContext.startActivity(niyet); return } catch (_: Throwable) { }
        }
        try {
            // Reached only when no candidate could be started; opens this app's details page
            // instead.
            reactApplicationContext.startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${reactApplicationContext.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Throwable) { }
    }

    @ReactMethod
    fun servisBaslat(ad: String, baslama: Double, metin: String) {
        // baslama arrives from JS as a Double and toLong truncates it, e.g. 1700000000000.9
        // becomes 1700000000000.
        val niyet = Intent(reactApplicationContext, TalrodexAramaServisi::class.java)
            .putExtra("ad", ad).putExtra("baslama", baslama.toLong()).putExtra("metin", metin)
        // The "arama" tag passed here is the one servisDurdur passes to bitir.
        ArkaPlanJs.INSTANCE.baslat(reactApplicationContext, "arama")
        try { ContextCompat.startForegroundService(reactApplicationContext, niyet) } catch (_: Throwable) { }
        try {
            // The broadcast is limited to this package; the start time is sent only when metin is
            // exactly "Sesli arama", otherwise 0.
            reactApplicationContext.sendBroadcast(Intent("com.talrodex.app.GELEN_ARAMA_DURUM")
                .setPackage(reactApplicationContext.packageName)
                .putExtra("metin", metin)
                .putExtra("baslama", if (metin == "Sesli arama") baslama.toLong() else 0L))
        } catch (_: Throwable) { }
    }
    @ReactMethod
    fun servisDurdur() {
        // Stops the service, announces the end, then ends the "arama" background work; each step
        // is guarded so an earlier failure does not skip the rest.
        try { reactApplicationContext.stopService(Intent(reactApplicationContext, TalrodexAramaServisi::class.java)) } catch (_: Throwable) { }
        try {
            reactApplicationContext.sendBroadcast(Intent("com.talrodex.app.GELEN_ARAMA_GORUSME_BITTI")
                .setPackage(reactApplicationContext.packageName))
        } catch (_: Throwable) { }
        ArkaPlanJs.INSTANCE.bitir(reactApplicationContext, "arama")
    }

    /**
     * İletişim kipi, ses odağı, cihaz dinleyicisi ve varsayılan çıkış seçimi (BT > kablolu > kulaklık).
     */
    @ReactMethod
    fun sesBaslat(sonuc: Promise) {
        // Runs on the main looper; the promise is resolved with the current device info even when
        // setup throws part way.
        ana.post {
            try {
                eskiKip = ses.mode
                ses.mode = AudioManager.MODE_IN_COMMUNICATION

                odakAl()
                // While this activity is shown, the volume keys adjust the voice-call stream.
                reactApplicationContext.currentActivity?.volumeControlStream =
                    AudioManager.STREAM_VOICE_CALL

                // Registered before the first choice so later connects and disconnects reach
                // degisti.
                cihazlariDinle()
                // Default priority is bluetooth, then wired, then earpiece; the speaker is never
                // picked here, e.g. with a wired headset and no bluetooth the result is "kablolu".
                val hedef = if (turVar("bluetooth")) "bluetooth" else if (turVar("kablolu")) "kablolu" else "kulaklik"
                cihazSecIc(hedef)
            } catch (_: Throwable) { }
            sonuc.resolve(cihazBilgisi())
        }
    }

    private fun odakAl() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Transient focus with voice-communication attributes; the request is kept in odak so
            // odakBirak can abandon the same object.
            odak = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                .setAudioAttributes(AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
                .build()
            ses.requestAudioFocus(odak!!)
        } else {
            // Pre-API-26 path requests focus by stream type with no listener.
            @Suppress("DEPRECATION")
            ses.requestAudioFocus(null, AudioManager.STREAM_VOICE_CALL, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        }
    }
    private fun odakBirak() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            odak?.let { ses.abandonAudioFocusRequest(it) }
        } else {
            @Suppress("DEPRECATION")
            ses.abandonAudioFocus(null)
        }
        // Cleared so a later odakBirak does not abandon a stale request.
        odak = null
    }

    /**
     * ac false releases the lock if held but keeps the object; ac true creates it once when the
     * device supports the proximity level, and otherwise does nothing.
     */
    private fun yakinlik(ac: Boolean) {
        val guc = reactApplicationContext.getSystemService(Context.POWER_SERVICE) as PowerManager
        if (!ac) {
            val kilit = yakinlikKilidi ?: return
            if (kilit.isHeld) kilit.release()
            return
        }
        if (yakinlikKilidi == null && guc.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
            yakinlikKilidi = guc.newWakeLock(
                PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK,
                "talrodex:yakinlik"
            )
        }
        val kilit = yakinlikKilidi ?: return
        // Acquired with a 4*60*60*1000 = 14,400,000 ms (4 h) timeout so it expires on its own; the
        // isHeld check keeps repeated calls from stacking acquisitions.
        if (!kilit.isHeld) kilit.acquire(4 * 60 * 60 * 1000L)
    }
    @ReactMethod
    fun agDinle(ac: Boolean) {
        val cm = reactApplicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Any earlier callback is removed first, so agDinle(true) replaces the listener rather
        // than adding one, and agDinle(false) only stops listening.
        agGeriCagri?.let { try { cm.unregisterNetworkCallback(it) } catch (_: Throwable) { } }
        agGeriCagri = null
        if (!ac) return
        // İlk olay başlangıç durumudur; yalnızca sonra gelen farklı bir varsayılan ağ değişim sayılır.
        var ilkGeldi = false
        var ilk: Network? = null
        // Only onAvailable is handled: if network A is current, the first call stores A; a switch
        // to B emits "ag", and a later return to A emits again because ilk is now B. Losing the
        // network without a new one emits nothing.
        val cb = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(ag: Network) {
                if (!ilkGeldi) { ilkGeldi = true; ilk = ag; return }
                if (ag == ilk) return
                ilk = ag
                val veri = Arguments.createMap().apply { putString("tur", "ag") }
                yay(veri)
            }
        }
        agGeriCagri = cb
        // Registration failure is swallowed; the callback stays stored and is unregistered on the
        // next call.
        try { cm.registerDefaultNetworkCallback(cb) } catch (_: Throwable) { }
    }
    @ReactMethod
    fun gorusmeBasladi(basladi: Boolean) {
        gorusmede = basladi
    }
    @ReactMethod
    fun ekranGorunur(gorunur: Boolean) {
        // Posted so ekranAcik and the lock change on the main looper; the proximity lock is held
        // only while visible and the earpiece is selected.
        ana.post {
            ekranAcik = gorunur
            try { yakinlik(gorunur && seciliTur == "kulaklik") } catch (_: Throwable) { }
        }
    }
    @ReactMethod
    fun sesBitir() {
        // Teardown order: stop the tone, release the proximity lock, clear routing, stop device
        // callbacks, restore normal mode, abandon focus, reset the volume stream. Clearing
        // seciliTur last also makes degisti ignore any late device callback.
        ana.post {
            try {
                tonDurdur()
                yakinlik(false)
                // API 31+ clears the chosen communication device; older versions turn the speaker
                // and bluetooth SCO off.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) ses.clearCommunicationDevice()
                else {
                    @Suppress("DEPRECATION")
                    ses.isSpeakerphoneOn = false
                    if (ses.isBluetoothScoOn) { ses.stopBluetoothSco(); ses.isBluetoothScoOn = false }
                }
                cihazGeriCagri?.let { ses.unregisterAudioDeviceCallback(it) }
                cihazGeriCagri = null
                ses.mode = AudioManager.MODE_NORMAL
                odakBirak()
                reactApplicationContext.currentActivity?.volumeControlStream =
                    AudioManager.USE_DEFAULT_STREAM_TYPE
                seciliTur = null
            } catch (_: Throwable) { }
        }
    }

    /** Seçili çıkış ve kullanılabilir çıkış türlerini döner. */
    @ReactMethod
    fun cihazlar(sonuc: Promise) { ana.post { sonuc.resolve(cihazBilgisi()) } }

    /**
     * The promise reports the selection actually made, which can differ from tur when that type is
     * not available.
     */
    @ReactMethod
    fun cihazSec(tur: String, sonuc: Promise) {
        ana.post {
            try {
                cihazSecIc(tur)
            } catch (_: Throwable) { }
            sonuc.resolve(cihazBilgisi())
        }
    }

    /**
     * Falls back from the requested type to wired and then earpiece, e.g. asking for "bluetooth"
     * with only a wired headset selects "kablolu".
     */
    private fun cihazSecIc(tur: String) {
        val hedef = if (turVar(tur)) tur else if (turVar("kablolu")) "kablolu" else "kulaklik"
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // API 31+ routes to the first available communication device of the chosen type; when
            // none matches, routing is left unchanged.
            val hedefCihaz = ses.availableCommunicationDevices.firstOrNull { turu(it) == hedef }
            if (hedefCihaz != null) ses.setCommunicationDevice(hedefCihaz)
        } else {
            // Before API 31 routing is done with the speaker flag and bluetooth SCO, turning SCO
            // off whenever the target is not bluetooth.
            if (hedef == "hoparlor") {
                if (ses.isBluetoothScoOn) { ses.stopBluetoothSco(); ses.isBluetoothScoOn = false }
                @Suppress("DEPRECATION")
                ses.isSpeakerphoneOn = true
            } else if (hedef == "bluetooth") {
                @Suppress("DEPRECATION")
                ses.isSpeakerphoneOn = false
                ses.startBluetoothSco(); ses.isBluetoothScoOn = true
            } else {
                if (ses.isBluetoothScoOn) { ses.stopBluetoothSco(); ses.isBluetoothScoOn = false }
                @Suppress("DEPRECATION")
                ses.isSpeakerphoneOn = false
            }
        }
        seciliTur = hedef
        // Re-evaluated on every selection, so moving away from the earpiece releases the proximity
        // lock and moving to it while visible acquires it.
        yakinlik(hedef == "kulaklik" && ekranAcik)
    }

    /** "mesgul", "bitti" ve "caliyor" tonlarını çalar; "yok" yalnızca çalanı durdurur. */
    @ReactMethod
    fun ton(tur: String) {
        // Any current tone is stopped first, so at most one generator exists at a time.
        ana.post {
            try {
                tonDurdur()
                if (tur == "yok") return@post
                // Volume 70 on ToneGenerator's 0-100 scale, on the voice-call stream. Busy plays
                // 3000 ms with a stop at 3200 ms, the prompt 400 ms with a stop at 600 ms, and
                // ringing has no duration, lasting until another ton call or sesBitir. An
                // unrecognised tur creates a generator but starts no tone.
                val sentez = ToneGenerator(AudioManager.STREAM_VOICE_CALL, 70)
                ton = sentez
                when (tur) {
                    "mesgul" -> { sentez.startTone(ToneGenerator.TONE_SUP_BUSY, 3000); ana.postDelayed({ if (ton === sentez) tonDurdur() }, 3200) }
                    "bitti" -> { sentez.startTone(ToneGenerator.TONE_PROP_PROMPT, 400); ana.postDelayed({ if (ton === sentez) tonDurdur() }, 600) }
                    "caliyor" -> { sentez.startTone(ToneGenerator.TONE_SUP_RINGTONE) }
                }
            } catch (_: Throwable) { }
        }
    }

    /**
     * Stop and release are guarded separately so a failed stop still releases the generator.
     */
    private fun tonDurdur() {
        ton?.let {
            try { it.stopTone() } catch (_: Throwable) { }
            try { it.release() } catch (_: Throwable) { }
        }
        ton = null
    }

    /**
     * "secili" is null before sesBaslat and after sesBitir.
     */
    private fun cihazBilgisi(): WritableMap = Arguments.createMap().apply {
        putString("secili", seciliTur)
        putArray("liste", Arguments.fromList(mevcutTurler()))
    }

    /**
     * API 31+ lists the distinct types of available communication devices; older versions always
     * list earpiece and speaker and add bluetooth or wired only when such an output is present.
     */
    private fun mevcutTurler(): List<String> {
        val liste = ArrayList<String>()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ses.availableCommunicationDevices.mapNotNull { turu(it) }.distinct().forEach { liste.add(it) }
        } else {
            liste.add("kulaklik")
            liste.add("hoparlor")
            // Eski sürümlerde yalnız bağlı BT ve kablolu çıkışlar eklenir.
            @Suppress("DEPRECATION")
            val altta = ses.getDevices(AudioManager.GET_DEVICES_OUTPUTS).mapNotNull { turu(it) }
            altta.distinct().filter { it == "bluetooth" || it == "kablolu" }.forEach { liste.add(it) }
        }
        // A wired headset hides the earpiece, e.g. [kulaklik, hoparlor, kablolu] becomes
        // [hoparlor, kablolu]; cihazSecIc can still fall back to "kulaklik" by name.
        if (liste.contains("kablolu")) liste.remove("kulaklik")
        return liste
    }
    /**
     * Each call queries the device list again, so repeated checks see current hardware.
     */
    private fun turVar(t: String) = t in mevcutTurler()

    private fun cihazlariDinle() {
        if (cihazGeriCagri != null) return
        val geri = object : AudioDeviceCallback() {
            override fun onAudioDevicesAdded(cihazlar: Array<out AudioDeviceInfo>) =
                degisti(cihazlar.mapNotNull { turu(it) }, true)
            override fun onAudioDevicesRemoved(cihazlar: Array<out AudioDeviceInfo>) =
                degisti(cihazlar.mapNotNull { turu(it) }, false)
        }
        cihazGeriCagri = geri
        // Callbacks are delivered on ana, so degisti changes state on the same thread as the other
        // audio methods.
        ses.registerAudioDeviceCallback(geri, ana)
    }

    /**
     * Eklenen BT/kablolu çıkışa geçer; seçili çıkış çıkarılırsa BT > kablolu > kulaklık sırasıyla
     * yenisini seçer. Her durumda JS'e güncel cihaz bilgisi yayılır.
     */
    private fun degisti(changed: List<String>, eklendi: Boolean) {
        // With no active session, changes are ignored and no event is sent.
        if (seciliTur == null) return
        try {
            if (eklendi) {
                // A newly added bluetooth device wins over a wired one added in the same batch,
                // and either replaces the current choice, even the speaker.
                if ("bluetooth" in changed || "kablolu" in changed) {
                    val t = if ("bluetooth" in changed) "bluetooth" else "kablolu"
                    cihazSecIc(t)
                }
            } else {
                // On removal a new output is picked only when the selected type is among those
                // removed.
                if (seciliTur in changed) {
                    val t = if (turVar("bluetooth")) "bluetooth" else if (turVar("kablolu")) "kablolu" else "kulaklik"
                    cihazSecIc(t)
                }
            }
        } catch (_: Throwable) { }
        // Sent for every add or remove during a session, even when the selection did not change.
        yay(Arguments.createMap().apply {
            putString("tur", "cihaz")
            putMap("bilgi", cihazBilgisi())
        })
    }
    /**
     * Types outside these groups return null and are ignored everywhere; BLE headsets count as
     * bluetooth only on API 31+.
     */
    private fun turu(c: AudioDeviceInfo): String? = when (c.type) {
        AudioDeviceInfo.TYPE_BUILTIN_EARPIECE -> "kulaklik"
        AudioDeviceInfo.TYPE_BUILTIN_SPEAKER -> "hoparlor"
        AudioDeviceInfo.TYPE_BLUETOOTH_SCO -> "bluetooth"
        AudioDeviceInfo.TYPE_BLE_HEADSET -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) "bluetooth" else null
        AudioDeviceInfo.TYPE_WIRED_HEADSET, AudioDeviceInfo.TYPE_WIRED_HEADPHONES,
        AudioDeviceInfo.TYPE_USB_HEADSET -> "kablolu"
        else -> null
    }
    @ReactMethod
    fun kilitliMi(sonuc: Promise) {
        val km = reactApplicationContext.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        sonuc.resolve(km.isKeyguardLocked)
    }

    /** Etkinliğin kilit ekranı üstünde gösterilmesini ve ekranı açmasını kaldırır. */
    @ReactMethod
    fun kilitUstunuBirak() {
        // Does nothing when no activity is attached; the change runs on the activity's UI thread.
        val etkinlik = reactApplicationContext.currentActivity ?: return
        etkinlik.runOnUiThread {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                etkinlik.setShowWhenLocked(false)
                etkinlik.setTurnScreenOn(false)
            } else {
                @Suppress("DEPRECATION")
                etkinlik.window.clearFlags(
                    android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                        android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                )
            }
        }
    }

    @ReactMethod
    fun gelenGoster(veri: ReadableMap) {
        // A LinkedHashMap keeps the JS key order; keys whose string value is null are skipped.
        val harita = LinkedHashMap<String, String>()
        val anahtarlar = veri.keySetIterator()
        while (anahtarlar.hasNextKey()) {
            val anahtar = anahtarlar.nextKey()
            veri.getString(anahtar)?.let { harita[anahtar] = it }
        }
        // Only shows the notification; unlike gelenGeldi, no JS event is emitted.
        AramaBildirimi.gelen(reactApplicationContext, harita)
    }

    @ReactMethod
    fun ayarla(adres: String, anahtar: String) {
        // apply writes asynchronously; oturumsuzReddet and oturumsuzUlasti read these two values
        // later.
        reactApplicationContext.getSharedPreferences(TERCIH, Context.MODE_PRIVATE).edit()
            .putString("url", adres)
            .putString("anon", anahtar)
            .apply()
        AramaBildirimi.kanallariKur(reactApplicationContext)
    }

    @ReactMethod
    fun gelenKapat(aramaId: String?) {
        AramaBildirimi.gelenKapat(reactApplicationContext, aramaId)
    }

    init {
        // Each new instance replaces the companion reference, so static helpers always target the
        // newest module.
        ornek = WeakReference(this)
    }
    override fun invalidate() {
        // Stops any tone, network listener and audio session before React tears the module down.
        try { tonDurdur() } catch (_: Throwable) { }
        // tonDurdur runs directly, agDinle(false) unregisters right away, while sesBitir only
        // posts its teardown to ana, so that part runs after invalidate returns.
        agDinle(false)
        sesBitir()
        super.invalidate()
    }
}
