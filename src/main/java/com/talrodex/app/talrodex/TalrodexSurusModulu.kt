package com.talrodex.app.talrodex

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * Sürüş köprüsü; TalrodexPaketi ile kaydedilir.
 * Sürüşün yazısını ve tehlike durumunu gösteren balonu TalrodexBalon'a iletir.
 */
class TalrodexSurusModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = "TalrodexSurus"

  // Etkin balon, uygulama arka plana geçince (MainActivity.onStop) gösterilir.
  @ReactMethod
  fun balonEtkinlestir(etkin: Boolean) {
    TalrodexBalon.etkinlestir(reactApplicationContext, etkin)
  }

  @ReactMethod
  fun balonGuncelle(metin: String?, tehlike: Boolean) {
    TalrodexBalon.guncelle(reactApplicationContext, metin, tehlike)
  }

  // Balonun durumu; sonHata balonun neden açılamadığını söyler.
  @ReactMethod
  fun balonDurumu(sonuc: Promise) {
    val m = Arguments.createMap()
    m.putBoolean("etkin", TalrodexBalon.etkinMi(reactApplicationContext))
    m.putBoolean("izin", TalrodexBalon.izinVar(reactApplicationContext))
    m.putBoolean("gorunuyor", TalrodexBalon.gorunuyor())
    m.putString("sonHata", TalrodexBalon.sonHata)
    sonuc.resolve(m)
  }
}
