/*
 * Opens the speech recognizer and hands its first result back to JS through a stored promise,
 * since the answer arrives later in an activity callback rather than from the starting call. dinle
 * parks the promise in bekleyen and starts the activity; the listener registered in init then
 * takes it out and resolves it. invalidate unregisters that listener.
 */
package com.talrodex.app.talrodex

import android.app.Activity
import android.content.Intent
import android.speech.RecognizerIntent

import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.BaseActivityEventListener
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Android'in konuşma tanıma ekranını (RecognizerIntent) Türkçe olarak açar ve ilk
 * sonucu metin olarak döndürür. Sonuç onActivityResult ile geldiği için bekleyen
 * istek bir dinleyicide tamamlanır.
 */
class TalrodexDikteModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = ADI

  /**
   * Holds at most one unanswered dinle promise; a new call resolves the previous one with null
   * first.
   */
  private var bekleyen: Promise? = null

  private val dinleyici: ActivityEventListener = object : BaseActivityEventListener() {
    override fun onActivityResult(
      activity: Activity,
      istekKodu: Int,
      sonucKodu: Int,
      data: Intent?,
    ) {
      // Other modules' activity results reach this listener too, so only this request code is
      // handled.
      if (istekKodu != ISTEK_KODU) return
      val promise = bekleyen ?: return
      // Cleared before resolving so the same promise can't be answered twice; with nothing
      // pending, the result is dropped.
      bekleyen = null
      if (sonucKodu != Activity.RESULT_OK || data == null) {
        // İptal ve hata ikisi de aynı anlamda: bir şey söylenmedi.
        promise.resolve(null)
        return
      }
      val metinler = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
      // Null when the extra is missing or the list is empty.
      promise.resolve(metinler?.firstOrNull())
    }
  }

  init {
    tepki.addActivityEventListener(dinleyici)
  }

  @ReactMethod
  fun kullanilabilirMi(sonuc: Promise) {
    try {
      val niyet = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
      // Tanıma ekranını açabilecek bir etkinlik var mı?
      val var_mi = reactApplicationContext.packageManager
        .resolveActivity(niyet, 0) != null
      sonuc.resolve(var_mi)
    } catch (e: Exception) {
      sonuc.resolve(false)
    }
  }

  @ReactMethod
  fun dinle(ipucu: String, sonuc: Promise) {
    // Without a foreground activity there is nothing to start from, so the call ends with null
    // instead of an error.
    val aktivite = reactApplicationContext.currentActivity
    if (aktivite == null) {
      sonuc.resolve(null)
      return
    }
    // Önceki yarım kalan istek varsa null ile kapatılır.
    bekleyen?.resolve(null)
    bekleyen = sonuc
    try {
      val niyet = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(
          RecognizerIntent.EXTRA_LANGUAGE_MODEL,
          RecognizerIntent.LANGUAGE_MODEL_FREE_FORM,
        )
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, "tr-TR")
        putExtra(RecognizerIntent.EXTRA_PROMPT, ipucu)
        putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1)
        putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
      }
      aktivite.startActivityForResult(niyet, ISTEK_KODU)
    } catch (e: Exception) {
      // The slot is emptied before resolving, so the listener can't later answer this
      // already-settled promise.
      bekleyen = null
      sonuc.resolve(null)
    }
  }

  override fun invalidate() {
    reactApplicationContext.removeActivityEventListener(dinleyici)
    // The pending promise is dropped without being resolved.
    bekleyen = null
    super.invalidate()
  }

  companion object {
    const val ADI = "TalrodexDikte"
    private const val ISTEK_KODU = 4711
  }
}
