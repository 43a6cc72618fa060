/*
 * Installs downloaded JavaScript bundles without a new APK, with all state kept in the
 * "talrodex_guncelleme" preferences and under filesDir/guncelleme. indir downloads a zip, checks
 * its SHA-256 and its RSA signature, extracts it into a folder named after the version, and stores
 * that version as "bekleyen". On the next launch paketYolu moves "bekleyen" to "etkin", counts the
 * attempt and returns the bundle path, or null when no downloaded bundle should be used. basarili
 * must be called once that bundle has been running, or after two launches the version is
 * blacklisted and deleted.
 */
package com.talrodex.app.talrodex

import android.content.Context
import android.content.SharedPreferences
import android.util.Base64

import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.zip.ZipInputStream

object CanliGuncelleme {
  /**
   * Subdirectory of filesDir holding one extracted folder per version name.
   */
  private const val KOK = "guncelleme"
  private const val ACIK_ANAHTAR =
    "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAwTr7OqY7apx/Ici7c5m0Yr0KdA8oE83zvca3IDqFk1LicCWgwEUtjA+l" +
      "CMABuIjo9U3x11XaRCP1XgIEyt5MOrzmE+eKRrGsc6L5h5RCVQzyv/yhrVIG3vE3QBHgjIdHMzzhQe9IJP6UgYfaWyShIp6F" +
      "pn50mquOKCGZTnUgNLbheUFY88m0igbcGbCuHtzEJi+A1KDZgkBq4vCw2hYEAKZu6yNSaCfN2Fb1W2SLS9+IX9/C03bFXk7s" +
      "RYP7JUn+8INP6dKQz5CBw8zZc4VGJwYCNVX2OC/+sGZ7dqxAovqaErezLsCS/kPTNJZyzGktsA0BvYqhvsHpwgP+hqVQVQID" +
      "AQAB"
  // Bir sürüm için en fazla iki canlı denemesi izinlidir.
  private const val DENEME_SINIRI = 2

  /**
   * Edits go through apply() and reach disk asynchronously; only paketYolu's attempt counter is
   * written with commit().
   */
  private fun tercih(context: Context): SharedPreferences =
    context.getSharedPreferences("talrodex_guncelleme", Context.MODE_PRIVATE)

  private fun kok(context: Context): File =
    File(context.filesDir, KOK).apply { mkdirs() }

  @JvmStatic
  fun paketYolu(c: Context): String? {
    val kayit = tercih(c)
    // APK sürümü değiştiyse eski paketlerin kalıntılarını süpür.
    if (kayit.getInt("apkKodu", -1) != 78) {
      kok(c).deleteRecursively()
      kayit.edit().clear().putInt("apkKodu", 78).apply()
      return null
    }
    // A version that indir prepared becomes active here, at the start of the next launch, with a
    // fresh attempt count.
    kayit.getString("bekleyen", null)?.let { bekleyen ->
      kayit.edit().putString("etkin", bekleyen).remove("bekleyen").putInt("deneme", 0).apply()
    }
    val surum = kayit.getString("etkin", null) ?: return null

    // Only basarili resets the counter, and each launch raises it. Launches one and two return the
    // bundle (0 → 1 → 2), and if basarili never runs, the third launch blacklists it.
    var deneme = kayit.getInt("deneme", 0)
    if (deneme >= DENEME_SINIRI) {
      // Deneme sınırı aşıldı: bu sürümü kara listeye al.
      val karaListe = (kayit.getStringSet("kara", emptySet()) ?: emptySet()).plus(surum)
      // plus builds a new set, so the set returned by getStringSet is never modified in place.
      kayit.edit().remove("etkin").putStringSet("kara", karaListe).putInt("deneme", 0).apply()
      File(kok(c), surum).deleteRecursively()
      return null
    }
    val bundle = File(File(kok(c), surum), "index.android.bundle")
    // A missing bundle only clears etkin and does not blacklist, so the same version can be
    // downloaded again.
    if (!bundle.exists()) {
      kayit.edit().remove("etkin").apply()
      return null
    }

    // The counter is written synchronously before the path is returned, so a crash while loading
    // still counts as an attempt.
    deneme += 1
    kayit.edit().putInt("deneme", deneme).commit()
    return bundle.absolutePath
  }

  // Başarıyı kalıcı say: deneme sayacı sıfırlanır, etkin ve bekleyen dışındaki paketler silinir.
  fun basarili(c: Context) {
    val kayit = tercih(c)
    kayit.edit().putInt("deneme", 0).apply()
    // Null entries match no file name. Every other folder, including earlier active versions, is
    // deleted.
    val korunan = setOf(kayit.getString("etkin", null), kayit.getString("bekleyen", null))
    kok(c).listFiles()?.forEach { if (it.name !in korunan) it.deleteRecursively() }
  }

  // Paketi indirir, özetini ve imzasını doğrular, bir sonraki açılış için hazırlar.
  fun indir(c: Context, url: String, sha256: String, imza: String, surum: String) {
    // surum becomes a directory name and a preference value. Names outside 1–40 characters of
    // [0-9A-Za-z.+_-] fail with IllegalArgumentException before any network access.
    require(surum.matches(Regex("^[0-9A-Za-z.+_-]{1,40}$"))) { "surum" }
    val kayit = tercih(c)
    // error throws IllegalStateException, so a blacklisted version is refused before it is
    // downloaded.
    if (surum in (kayit.getStringSet("kara", emptySet()) ?: emptySet())) error("kara-liste")

    // One fixed cache file is reused and overwritten by every download.
    val dosya = File(c.cacheDir, "guncelleme.zip")
    val baglanti = (URL(url).openConnection() as HttpURLConnection).apply {
      connectTimeout = 15_000
      readTimeout = 60_000
    }
    // This call blocks on the network, and Android rejects network access on the main thread, so
    // indir must be called from a worker thread.
    baglanti.inputStream.use { giris -> dosya.outputStream().use { giris.copyTo(it) } }

    // Önce bütünlük: SHA-256 özeti beklenenle karşılaştırılır.
    val ozet = MessageDigest.getInstance("SHA-256")
    dosya.inputStream().use { giris ->
      val tampon = ByteArray(65_536)
      while (true) {
        val n = giris.read(tampon)
        if (n < 0) break
        ozet.update(tampon, 0, n)
      }
    }
    // Each byte becomes two lowercase hex digits, giving 64 characters. The comparison ignores
    // case, so an uppercase sha256 argument also matches.
    val hex = ozet.digest().joinToString("") { "%02x".format(it) }
    if (!hex.equals(sha256, ignoreCase = true)) throw SecurityException("ozet-tutmadi")

    // Ardından imza: özetin hex metni SHA256withRSA ile doğrulanır.
    val anahtar = KeyFactory.getInstance("RSA")
      .generatePublic(X509EncodedKeySpec(Base64.decode(ACIK_ANAHTAR, Base64.DEFAULT)))
    val dogrulayici = Signature.getInstance("SHA256withRSA")
    dogrulayici.initVerify(anahtar)
    // The signature covers the bytes of the lowercase hex text, not the archive itself, so the
    // signer must sign exactly that 64-character string.
    dogrulayici.update(hex.toByteArray())
    if (!dogrulayici.verify(Base64.decode(imza, Base64.DEFAULT))) {
      throw SecurityException("imza-tutmadi")
    }

    val hedef = File(kok(c), surum)
    // Clears any earlier extraction of the same version before unpacking.
    hedef.deleteRecursively()
    hedef.mkdirs()
    // The trailing separator stops a sibling such as "guncelleme/1.2x" from passing the prefix
    // check for "guncelleme/1.2".
    val kok = hedef.canonicalPath + File.separator
    ZipInputStream(dosya.inputStream()).use { girdiler ->
      while (true) {
        val girdi = girdiler.nextEntry ?: break
        val kayitDosya = File(hedef, girdi.name)
        // Dizin kaçışına karşı: çıkarılan yol her zaman hedefin altında kalmalı.
        if (!kayitDosya.canonicalPath.startsWith(kok)) throw SecurityException("zip-yolu")
        if (girdi.isDirectory) kayitDosya.mkdirs() else {
          kayitDosya.parentFile?.mkdirs()
          // copyTo reads only the current entry, stopping at its end.
          kayitDosya.outputStream().use { girdiler.copyTo(it) }
        }
      }
    }
    // The zip is deleted only on success. After an exception it stays in the cache until the next
    // download overwrites it.
    dosya.delete()
    // The archive must have index.android.bundle at its top level, or bekleyen is never set.
    if (!File(hedef, "index.android.bundle").exists()) error("paket-eksik")
    // Etkinleştirme bir sonraki açılışta: çalışan oturum korunur, paket diskte kalıcı olur.
    kayit.edit().putString("bekleyen", surum).apply()
  }
}
