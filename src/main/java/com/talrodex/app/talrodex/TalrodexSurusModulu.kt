package com.talrodex.app.talrodex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Sürüş köprüsü; TalrodexPaketi ile kaydedilir.
 */
class TalrodexSurusModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = "TalrodexSurus"
}
