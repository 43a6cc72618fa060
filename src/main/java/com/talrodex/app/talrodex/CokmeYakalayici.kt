/*
 * Saves a short crash report to a single file in filesDir and sends it to a server on a later
 * start. kur installs a default uncaught-exception handler that writes a trimmed cause chain
 * through yaz, then passes the exception to the previous handler. bekleyeniGonder reads the file
 * on a background thread, masks personal data with temizle and POSTs it to the hata_kaydet RPC. It
 * deletes the file only after a 2xx reply. al reads the file and deletes it. The file's first line
 * is a kind tag and the rest is the report text.
 */
package com.talrodex.app.talrodex

import android.content.Context
import android.os.Build

import com.talrodex.app.StringResourceIds

import org.json.JSONObject

import java.io.File
import java.net.HttpURLConnection
import java.net.URL

// Çökme teşhisi: yakalanamayan hata anında yığını dosyaya yazar.
// Dosya, bekleyeniGonder ile sunucuya gönderilir.
object CokmeYakalayici {
  /**
   * Each yaz overwrites this one file, so only the latest report is kept.
   */
  private const val DOSYA = "talrodex-cokme.txt"
  private const val EN_FAZLA_SATIR = 30

  // Gönderilmeden önce kişisel veriler maskelenir:
  //  - e-posta adresleri
  //  - UUID
  //  - koordinat gibi uzun ondalık sayılar
  //  - telefon numaraları
  private fun temizle(s: String): String = s
    .replace(Regex("""[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+"""), "[e-posta]")
    .replace(
      Regex("""[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"""),
      "[kimlik]",
    )
    .replace(Regex("""-?\d{1,3}\.\d{4,}"""), "[sayi]")
    .replace(Regex("""\d[\d ()-]{8,}\d"""), "[sayi]")

  // Hata zincirinin en fazla üç halkası ve her birinin ilk on yığın satırı alınır.
  private fun ozet(e: Throwable?): String {
    val builder = StringBuilder()
    // Counts chain links. The limit of 3 gives at most three headers and 30 stack lines.
    var halkaSayisi = 0
    var simdiki: Throwable? = e
    while (simdiki != null && halkaSayisi < 3) {
      if (halkaSayisi > 0) builder.append("\nSebep: ")
      // A null message is written as an empty string after ": ".
      builder.append(simdiki.javaClass.name).append(": ").append(simdiki.message ?: "")
      for (satir in simdiki.stackTrace.take(10)) builder.append("\n    at ").append(satir)
      simdiki = simdiki.cause
      halkaSayisi += 1
    }
    return builder.toString()
  }

  // Çökme özetini dosyaya yazar, ardından önceki varsayılan yakalayıcıya devreder.
  fun kur(baglam: Context) {
    // The current handler is captured before it is replaced, so the new one can delegate to it.
    val varolan = Thread.getDefaultUncaughtExceptionHandler()
    // Only the application context is kept inside the handler, never the caller's context.
    val uygulama = baglam.applicationContext
    Thread.setDefaultUncaughtExceptionHandler { thread, e ->
      try {
        val turZincirde = generateSequence(e) { it.cause }
        // Matching is by class-name substring at any depth of the cause chain.
        if (turZincirde.any { it::class.java.name.contains("JavascriptException") }) {
          // JS hatası zaten dosyaya yazıldıysa üzerine yazılmaz.
          if (!dosya(uygulama).exists()) yaz(uygulama, "native", ozet(e))
        } else {
          yaz(uygulama, "native", ozet(e))
        }
      } catch (t: Throwable) {
        // ikinci çökme asla (çökme döngüsü riski)
      }
      // Delegation runs whether or not the write succeeded, so the previous handler still sees
      // every exception.
      varolan?.uncaughtException(thread, e)
    }
  }

  fun yaz(baglam: Context, tur: String, metin: String) {
    // The tag goes on the first line and the text is cut to 6000 characters. writeText replaces
    // any existing content.
    dosya(baglam).writeText(tur + "\n" + metin.take(6000))
  }

  fun al(baglam: Context): String? {
    val f = dosya(baglam)
    if (!f.exists()) return null
    val icerik = try {
      f.readText()
    } catch (t: Throwable) {
      // Okunamayan dosya silinir.
      f.delete()
      return null
    }
    // A file that was read successfully is deleted before returning, so each report is handed out
    // once.
    f.delete()
    return icerik
  }

  // Bekleyen çökme dosyasını arka planda sunucuya gönderir; başarılı yanıtta dosya silinir.
  fun bekleyeniGonder(baglam: Context) {
    val uygulama = baglam.applicationContext
    val f = dosya(uygulama)
    if (!f.exists()) return
    // A plain thread does the read and the request, so the caller returns before sending finishes.
    Thread {
      try {
        var tur = "native"
        val satirlar = f.readText()
        val ilkSatir = satirlar.substringBefore('\n').trim()
        // Unknown tags fall back to "native": a file starting "ekran" keeps "ekran", while one
        // starting "xyz" is sent as "native".
        if (ilkSatir in setOf("js", "js-olumcul", "ekran", "native")) tur = ilkSatir
        // The "" default makes a file without a newline give an empty message and stack.
        val gelenMesaj = temizle(satirlar.substringAfter('\n', ""))
        // For "java.lang.X: m\n    at a.b", mesaj is "java.lang.X: m" and yigin is "    at a.b".
        val mesaj = gelenMesaj.substringBefore('\n').take(500)
        val yigin = gelenMesaj.substringAfter('\n', "").take(4000)
        val url = uygulama.getString(StringResourceIds.stringApiUrlId)
        val key = uygulama.getString(StringResourceIds.stringApiKeyId)
        // return@Thread leaves only the lambda, so the file stays for a later attempt.
        if (url.isBlank() || key.isBlank()) return@Thread
        val surum = try {
          uygulama.packageManager.getPackageInfo(uygulama.packageName, 0).versionName
        } catch (t: Throwable) { null }
        val govde = JSONObject()
          .put("p_tur", tur)
          .put("p_mesaj", mesaj)
          .put("p_yigin", yigin)
          .put("p_ekran", "acilis")
          .put("p_surum", surum ?: "?")
          .put("p_model", "${Build.MANUFACTURER} ${Build.MODEL}".take(80))
          .put("p_android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        val baglanti = URL("$url/rest/v1/rpc/hata_kaydet").openConnection() as HttpURLConnection
        baglanti.requestMethod = "POST"
        baglanti.connectTimeout = 8000
        baglanti.readTimeout = 8000
        baglanti.doOutput = true
        baglanti.setRequestProperty("Content-Type", "application/json")
        baglanti.setRequestProperty("apikey", key)
        // The same key is sent both as the apikey header and as a bearer token.
        baglanti.setRequestProperty("Authorization", "Bearer " + key)
        baglanti.outputStream.use { it.write(govde.toString().toByteArray()) }
        // Reading responseCode completes the request. A non-2xx reply keeps the file for the next
        // call.
        if (baglanti.responseCode in 200..299) f.delete()
        baglanti.disconnect()
      } catch (t: Throwable) {
        // dosya kalır, sonra tekrar denenir
      }
    }.start()
  }

  fun dosya(baglam: Context): File = File(baglam.filesDir, DOSYA)
}
