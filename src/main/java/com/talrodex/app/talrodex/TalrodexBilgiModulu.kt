package com.talrodex.app.talrodex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.os.Build
import android.os.Handler
import android.os.Looper

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

import com.talrodex.app.R

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability

import java.io.File

/**
 * Uygulama ve cihazla ilgili sabitleri (sürüm, dizinler, tema, model) JS'e verir;
 * ayrıca tema, çökme kaydı, Google haritası denemesi ve fotoğraf döndürme
 * yardımcılarını sunar.
 */
class TalrodexBilgiModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = ADI

  override fun getConstants(): MutableMap<String, Any?> {
    val surum = try {
      val bilgi = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
      val ad = bilgi.versionName ?: "?"
      // From API 28 the long version code is read; older devices widen the int code, so both paths
      // give the same Long type.
      val kod = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) bilgi.longVersionCode else bilgi.versionCode.toLong()
      ad to kod
    } catch (e: Exception) {
      "?" to 0L
    }

    // Every value here is read once, when the module's constants are built; the version code is
    // sent as a Double because JS numbers are doubles.
    return mutableMapOf(
      "surum" to surum.first,
      "surumKodu" to surum.second.toDouble(),
      "paketAdi" to reactApplicationContext.packageName,
      "belgeDizini" to reactApplicationContext.filesDir.absolutePath,
      "tema" to TalrodexTema.INSTANCE.oku(reactApplicationContext),
      "onbellekDizini" to reactApplicationContext.cacheDir.absolutePath,
      // Üretici ve model, en çok 80 karakter.
      "model" to "${Build.MANUFACTURER} ${Build.MODEL}".take(80),
      "android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})",
      // Google haritası yalnız kaynak bayrağı açıksa, Play Hizmetleri varsa ve
      // harita üst üste çökmediyse açılır; her hata false sayılır.
      "googleHarita" to (
          runCatching { reactApplicationContext.resources.getBoolean(R.bool.live_google_sign_in_enabled) }
              .getOrDefault(false) &&
          playHizmetleriVar() &&
          googleHaritaGuvenli()
          ),
    )
  }

  // ─── Google haritası için güvenlik balatası ───────────────────────────────
  // Harita denemesi başlarken "deneniyor" bayrağı konur, sorunsuz bitince
  // kaldırılır ve sayaç sıfırlanır. Bayrak bir sonraki açılışta hâlâ duruyorsa
  // deneme başarısız sayılır; iki başarısızlıktan sonra Google haritası açılmaz.

  // Google Play Hizmetleri kullanılabilir mi.
  private fun playHizmetleriVar() =
    runCatching {
      GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactApplicationContext) == ConnectionResult.SUCCESS
    }.getOrDefault(false)

  private fun googleHaritaGuvenli(): Boolean {
    val sp = reactApplicationContext.getSharedPreferences("talrodex_harita", Context.MODE_PRIVATE)
    // Sürüm değişince kayıtlar temizlenir; eski sürümün sayacı taşınmasın.
    val surum = runCatching {
      val bilgi = reactApplicationContext.packageManager.getPackageInfo(reactApplicationContext.packageName, 0)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) bilgi.longVersionCode else bilgi.versionCode.toLong()
    }.getOrDefault(0L)
    // A first run always resets, since the stored default of -1 never matches a real code.
    // Example: stored 41, installed 42 means the flag and counter are cleared.
    if (sp.getLong("surum", -1L) != surum) {
      // commit writes synchronously, so the reset is on disk before the counter is read below.
      sp.edit().clear().putLong("surum", surum).commit()
    }
    var basarisiz = sp.getInt("basarisiz", 0)
    // Bayrak kaldıysa önceki süreç haritayı denedi ve denemeyi bitiremedi —
    // bir başarısızlık sayılır.
    if (sp.getBoolean("deneniyor", false)) {
      basarisiz += 1
      // The flag is cleared in the same write, so one unfinished attempt is counted only once.
      sp.edit().putInt("basarisiz", basarisiz).putBoolean("deneniyor", false).commit()
    }
    // Zero or one failure still allows the map. A second leftover flag returns false until
    // haritaDenemesi(false) or a version change resets the counter.
    return basarisiz < 2
  }

  /**
   * Harita denemesinin başladığını (true) ya da sorunsuz bittiğini (false) kaydeder;
   * bitince başarısız sayacı sıfırlanır. Her zaman true döner.
   */
  @ReactMethod(isBlockingSynchronousMethod = true)
  fun haritaDenemesi(ciziliyor: Boolean): Boolean {
    // This call is synchronous and uses commit, so the flag is already on disk if the process dies
    // while the map draws.
    reactApplicationContext.getSharedPreferences("talrodex_harita", Context.MODE_PRIVATE)
      .edit()
      .putBoolean("deneniyor", ciziliyor)
      .also { if (!ciziliyor) it.putInt("basarisiz", 0) }
      .commit() // apply değil commit: kayıt diske hemen yazılır
    return true
  }

  /**
   * Cihaz günlüğünün son 1500 satırından haritayla ilgili olanların son 40'ını
   * (en çok 5000 karakter) döndürür; okunamazsa hata türünün adını verir.
   */
  @ReactMethod
  fun haritaGunlugu(sonuc: Promise) {
    // Reading logcat blocks, so it runs off the module thread. The promise always resolves and
    // never rejects.
    Thread {
      try {
        val surec = Runtime.getRuntime().exec(arrayOf("logcat", "-d", "-v", "brief", "-t", "1500"))
        val satirlar = surec.inputStream.bufferedReader().useLines { it.toList() }
        surec.destroy()
        val ilgili = satirlar.filter {
          val k = it.lowercase()
          k.contains("maps") || k.contains("api key") || k.contains("authoriz") ||
            k.contains("gmscore") || k.contains("dynamite") || k.contains("googlemap") ||
            k.contains("rnmaps") || k.contains("airmap")
        }
        // The 40 newest matching lines are taken first, then cut to 5000 characters from the
        // start. Example: 40 lines of 200 characters (8039 with newlines) keep only the first
        // 5000, so the end of the newest lines is lost.
        sonuc.resolve(ilgili.takeLast(40).joinToString("\n").take(5000))
      } catch (e: Throwable) {
        sonuc.resolve("gunluk okunamadi: ${e.javaClass.simpleName}")
      }
    }.start()
  }

  @ReactMethod
  fun temaAyarla(mod: String) {
    TalrodexTema.INSTANCE.kaydet(reactApplicationContext, mod)
    // Kaydedilen tema ana iş parçacığında hemen uygulanır.
    Handler(Looper.getMainLooper()).post { TalrodexTema.INSTANCE.uygula(reactApplicationContext) }
  }

  @ReactMethod
  fun bekleyenCokme(promise: Promise) {
    // Teşhis yolu uygulamayı çökertmesin diye her hata yutulur; rapor yoksa null.
    try {
      promise.resolve(CokmeYakalayici.al(reactApplicationContext))
    } catch (t: Throwable) {
      promise.resolve(null)
    }
  }

  @ReactMethod(isBlockingSynchronousMethod = true)
  fun cokmeYaz(tur: String, metin: String): Boolean {
    return try {
      CokmeYakalayici.yaz(reactApplicationContext, tur, metin)
      true
    } catch (e: Throwable) {
      false
    }
  }

  /**
   * Fotoğrafı EXIF yönüne ve verilen açıya göre döndürüp önbellek dizinine JPEG
   * olarak yazar; yeni dosyanın file:// adresini döndürür.
   */
  @ReactMethod
  fun fotografiDondur(uri: String, derece: Double, promise: Promise) {
    try {
      val yol = uri.removePrefix("file://")
      val kaynak = BitmapFactory.decodeFile(yol)
      if (kaynak == null) {
        promise.reject("OKUNAMADI", "Fotograf okunamadi")
        return
      }
      // decodeFile ignores EXIF orientation, so it is applied by hand here. Mirrored orientations
      // count as 0.
      val exifDerece =
        when (ExifInterface(yol).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
          ExifInterface.ORIENTATION_ROTATE_90 -> 90
          ExifInterface.ORIENTATION_ROTATE_180 -> 180
          ExifInterface.ORIENTATION_ROTATE_270 -> 270
          else -> 0
        }
      // The requested angle is truncated to an int. Example: EXIF 90 plus 270 gives 360 % 360 = 0,
      // no rotation.
      val matris = Matrix().apply { postRotate(((exifDerece + derece.toInt()) % 360).toFloat()) }
      val dondu = Bitmap.createBitmap(kaynak, 0, 0, kaynak.width, kaynak.height, matris, true)
      val hedef = File(reactApplicationContext.cacheDir, "talrodex-foto-${System.currentTimeMillis()}.jpg")
      hedef.outputStream().use {
        dondu.compress(Bitmap.CompressFormat.JPEG, 85, it)
      }
      // createBitmap can return the source itself, for example with no rotation, so it is recycled
      // only once.
      if (dondu != kaynak) dondu.recycle()
      kaynak.recycle()
      promise.resolve("file://${hedef.absolutePath}")
    } catch (hata: Throwable) {
      promise.reject("DONDURULEMEDI", hata.javaClass.simpleName)
    }
  }

  companion object {
    const val ADI = "TalrodexBilgi"
  }
}
