/*
 * Downloads an APK from one fixed HTTPS address prefix into the app's cache folder and hands it to
 * the system installer, either through the install screen or through a PackageInstaller session.
 * indirKur reports progress and opens installation itself, while sessizIndir only stores the file
 * in inmisDosya and waits for sessizKur. Both share the iniyor flag, so a call made while a
 * download runs returns early. Both skip the network when a size note beside the file matches its
 * length. Results reach JavaScript as "TalrodexApk" events whose "tur" field names the stage.
 */
package com.talrodex.app.talrodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.view.WindowManager
import androidx.core.app.NotificationCompat
import androidx.core.content.FileProvider
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.talrodex.app.DrawableResourceIds
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

class TalrodexApkModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

    override fun getName(): String = "TalrodexApk"

    /**
     * Holds a file waiting to be installed after a notification was posted because no focused
     * activity was available. hazirsaKur uses this file and then clears it.
     */
    @Volatile
    private var hazir: File? = null

    /**
     * Set while a download thread runs. indirKur and sessizIndir return early when it is true, and
     * each thread resets it when it finishes.
     */
    @Volatile
    private var iniyor = false

    /**
     * Sends one event with "tur" set to the stage, plus any fields filled in by veren. It does
     * nothing when no React instance is active, and it swallows emit failures so the calling
     * background thread keeps going.
     */
    private fun yay(tur: String, veren: (WritableMap.() -> Unit)? = null) {
        val ctx = reactApplicationContext
        if (!ctx.hasActiveReactInstance()) return
        try {
            val harita = Arguments.createMap()
            harita.putString("tur", tur)
            veren?.invoke(harita)
            ctx.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("TalrodexApk", harita)
        } catch (_: Throwable) {
        }
    }

    /**
     * The FileProvider authority is the package name plus ".apk". The read grant lets the
     * installer open the content URI, and the new-task flag is needed because the intent is
     * started from the application context.
     */
    private fun kurulumNiyeti(hazir: File): Intent {
        val uri = FileProvider.getUriForFile(
            reactApplicationContext,
            reactApplicationContext.packageName + ".apk",
            hazir,
        )
        return Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, "application/vnd.android.package-archive")
            .addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_GRANT_READ_URI_PERMISSION,
            )
    }

    /**
     * Opens installation at once only when the current activity exists, is not finishing and holds
     * window focus. Otherwise it stores the file in hazir and posts a notification whose tap
     * starts the same intent.
     */
    private fun kurulumuAc(hazir: File) {
        val niyet = kurulumNiyeti(hazir)
        val tasiyan = reactApplicationContext.currentActivity
        if (tasiyan != null && !tasiyan.isFinishing && tasiyan.hasWindowFocus()) {
            reactApplicationContext.startActivity(niyet)
            yay("kurulum")
            return
        }
        this.hazir = hazir
        runCatching {
            val yonetici = reactApplicationContext.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && yonetici.getNotificationChannel("guncelleme-v1") == null) {
                yonetici.createNotificationChannel(
                    NotificationChannel(
                        "guncelleme-v1",
                        "Uygulama güncellemesi",
                        NotificationManager.IMPORTANCE_HIGH,
                    ),
                )
            }
            val acilir = PendingIntent.getActivity(
                reactApplicationContext,
                77,
                niyet,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // Posting under the same notification id replaces an earlier update notification
            // instead of stacking a new one, and auto-cancel removes it once tapped.
            yonetici.notify(
                7701,
                NotificationCompat.Builder(reactApplicationContext, "guncelleme-v1")
                    .setSmallIcon(DrawableResourceIds.drawableIconId)
                    .setColor(0xFFFF5A1F.toInt())
                    .setContentTitle("Ornek güncellemesi hazır")
                    .setContentText("Kurmak için dokun")
                    .setAutoCancel(true)
                    .setContentIntent(acilir)
                    .build(),
            )
        }
        // "hazir" is emitted even when posting the notification failed, because runCatching above
        // discards that error.
        yay("hazir")
    }

    // Sessiz mod: indir, bitince JS'e haber ver, JS kurdurur.
    @Volatile
    private var inmisDosya: File? = null

    /**
     * Downloads without progress events and without keeping the screen on, then emits "indi" and
     * leaves installation to a later sessizKur call. Unlike indirKur, a rejected address returns
     * without any event.
     */
    @ReactMethod
    fun sessizIndir(adres: String) {
        if (iniyor) return
        if (!adres.startsWith("https://ornek.example/indir/") || !adres.endsWith(".apk")) {
            return
        }
        iniyor = true
        Thread {
            val klasor = File(reactApplicationContext.cacheDir, "apk").apply { mkdirs() }
            // The file takes the last path segment as its name, so ".../indir/v5.apk" becomes
            // "v5.apk" with the size note "v5.apk.boyut".
            val dosya = File(klasor, adres.substringAfterLast('/'))
            val boyutNotu = File(klasor, dosya.name + ".boyut")
            // Deletes every other file in the folder so older APKs and their notes do not pile up.
            // The current file and its note are kept for the reuse check.
            klasor.listFiles()?.forEach {
                if (it.name != dosya.name && it.name != boyutNotu.name) it.delete()
            }
            runCatching {
                // Reuses the file only when the note holds exactly its byte length. A missing or
                // non-numeric note forces a new download.
                val hazirVar = dosya.exists() && boyutNotu.exists() &&
                    boyutNotu.readText().toLongOrNull() == dosya.length()
                if (!hazirVar) {
                    val baglanti = URL(adres).openConnection() as HttpURLConnection
                    baglanti.connectTimeout = 15000
                    baglanti.readTimeout = 30000
                    // contentLengthLong is -1 when the server sends no length, and in that case
                    // the completeness check below is skipped.
                    val bytes = baglanti.contentLengthLong
                    baglanti.inputStream.use { giris ->
                        FileOutputStream(dosya).use { cikis -> giris.copyTo(cikis, 64 * 1024) }
                    }
                    // A short file, such as 900000 bytes against a 1000000-byte header, throws
                    // here so the failure branch deletes it.
                    if (bytes > 0 && dosya.length() != bytes) error("eksik")
                    // The note is written only after the file is complete, so an interrupted
                    // download leaves no matching note and is fetched again.
                    boyutNotu.writeText(dosya.length().toString())
                }
                inmisDosya = dosya
                yay("indi")
            }.onFailure {
                runCatching { dosya.delete() }
                yay("hata") { putString("mesaj", it.javaClass.simpleName) }
            }
            // Reset after both success and failure so that a later call can start a new download.
            iniyor = false
        }.apply { name = "ornek-apk-sessiz" }.start()
    }

    /**
     * Installs the file saved by sessizIndir. A null file returns quietly, and a file that no
     * longer exists also clears inmisDosya. Only failures are reported, as "hata" with a "kur:"
     * prefix.
     */
    @ReactMethod
    fun sessizKur() {
        val kaynak = inmisDosya ?: return
        if (!kaynak.exists()) {
            inmisDosya = null
            return
        }
        Thread {
            runCatching {
                val sistem = reactApplicationContext
                val kurucu = sistem.packageManager.packageInstaller
                // Asks for a full install of this same package with its size given up front. On
                // Android S and later it requests no user action, and on Android 14 and later it
                // requests update ownership.
                val ayarlar = PackageInstaller.SessionParams(
                    PackageInstaller.SessionParams.MODE_FULL_INSTALL,
                ).apply {
                    setAppPackageName(sistem.packageName)
                    setSize(kaynak.length())
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        setRequestUpdateOwnership(true)
                    }
                }
                val oturum = kurucu.openSession(kurucu.createSession(ayarlar))
                oturum.use {
                    it.openWrite("ornek.apk", 0, kaynak.length()).use { cikis ->
                        kaynak.inputStream().use { giris -> giris.copyTo(cikis, 64 * 1024) }
                        // fsync has to run while cikis is still open, which is why it sits inside
                        // that use block and before commit.
                        it.fsync(cikis)
                    }
                    // The install result comes back as a broadcast to GuncellemeAlici with its
                    // SONUC action. The pending intent is mutable so the installer can add its
                    // status extras.
                    val neyeDonsun = PendingIntent.getBroadcast(
                        sistem,
                        7702,
                        Intent(sistem, GuncellemeAlici::class.java)
                            .setAction(GuncellemeAlici.SONUC),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE,
                    )
                    it.commit(neyeDonsun.intentSender)
                }
            }.onFailure {
                yay("hata") { putString("mesaj", "kur:" + it.javaClass.simpleName) }
            }
        }.start()
    }

    /**
     * Sets or clears keep-screen-on on the current activity's UI thread, and does nothing when
     * there is no activity.
     */
    private fun ekranAcik(acik: Boolean) {
        val etkinlik = reactApplicationContext.currentActivity ?: return
        etkinlik.runOnUiThread {
            if (acik) etkinlik.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else etkinlik.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    /**
     * An invalid address emits "hata" with "adres". The screen stays on during the download,
     * "ilerleme" events carry a percentage, and the finished file goes to kurulumuAc.
     */
    @ReactMethod
    fun indirKur(adres: String) {
        if (iniyor) return
        if (!adres.startsWith("https://ornek.example/indir/") || !adres.endsWith(".apk")) {
            yay("hata") { putString("mesaj", "adres") }
            return
        }
        iniyor = true
        ekranAcik(true)
        Thread {
            val klasor = File(reactApplicationContext.cacheDir, "apk").apply { mkdirs() }
            val dosya = File(klasor, adres.substringAfterLast('/'))
            val boyutNotu = File(klasor, dosya.name + ".boyut")
            klasor.listFiles()?.forEach {
                if (it.name != dosya.name && it.name != boyutNotu.name) it.delete()
            }
            // Önbellekteki dosya tamsa yeniden indirmeden kurulumu aç.
            if (dosya.exists() && boyutNotu.exists() &&
                boyutNotu.readText().toLongOrNull() == dosya.length()
            ) {
                // The flags are reset here because this early exit skips the resets at the end of
                // the thread.
                iniyor = false
                ekranAcik(false)
                runCatching { kurulumuAc(dosya) }
                return@Thread
            }
            runCatching {
                val baglanti = URL(adres).openConnection() as HttpURLConnection
                baglanti.connectTimeout = 15000
                baglanti.readTimeout = 30000
                val toplam = baglanti.contentLengthLong
                baglanti.inputStream.use { giris ->
                    FileOutputStream(dosya).use { cikis ->
                        val tampon = ByteArray(64 * 1024)
                        var indi = 0L
                        // Starting at -1 means the first computed percentage, even 0, differs from
                        // it and is sent.
                        var son = -1
                        while (true) {
                            val n = giris.read(tampon)
                            if (n < 0) break
                            cikis.write(tampon, 0, n)
                            indi += n
                            if (toplam > 0) {
                                // Integer percentage: 350000 of 1000000 bytes gives 35, and an
                                // event goes out only when this value changes.
                                val y = (indi * 100 / toplam).toInt()
                                if (y != son) {
                                    son = y
                                    yay("ilerleme") { putInt("yuzde", y) }
                                }
                            }
                        }
                    }
                }
                if (toplam > 0 && dosya.length() != toplam) error("eksik")
                boyutNotu.writeText(dosya.length().toString())
                // kurulumuAc runs inside runCatching, so a failure in it emits "hata" and deletes
                // the downloaded file.
                kurulumuAc(dosya)
            }.onFailure {
                // Hatada sil, bir sonraki denemede baştan indirilsin.
                runCatching { dosya.delete() }
                yay("hata") { putString("mesaj", it.javaClass.simpleName) }
            }
            iniyor = false
            ekranAcik(false)
        }.apply { name = "ornek-apk" }.start()
    }

    /**
     * Starts the install for a file stored in hazir by kurulumuAc. The field is cleared and
     * "kurulum" is emitted even when starting the activity failed.
     */
    @ReactMethod
    fun hazirsaKur() {
        val dosya = hazir ?: return
        if (!dosya.exists()) {
            hazir = null
            return
        }
        runCatching { reactApplicationContext.startActivity(kurulumNiyeti(dosya)) }
        hazir = null
        yay("kurulum")
    }

    /**
     * Resolves true below Android O, where there is no per-app install permission. Otherwise it
     * resolves with whether this app may request package installs.
     */
    @ReactMethod
    fun kurmaIzniVar(sonuc: Promise) {
        sonuc.resolve(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                reactApplicationContext.packageManager.canRequestPackageInstalls(),
        )
    }

    /**
     * Opens the settings screen where the user can allow this app to install packages. It does
     * nothing below Android O and ignores a failure to start the screen.
     */
    @ReactMethod
    fun kurmaIzniAc() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        runCatching {
            reactApplicationContext.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + reactApplicationContext.packageName),
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }

    /**
     * Empty handlers that React Native's event emitter calls when listeners are added or removed.
     * Events are emitted whether or not any listener is registered.
     */
    @ReactMethod fun addListener(ad: String) {}
    @ReactMethod fun removeListeners(d: Double) {}
}
