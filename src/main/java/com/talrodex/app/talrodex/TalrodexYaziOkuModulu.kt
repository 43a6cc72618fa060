package com.talrodex.app.talrodex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Sesli okuma köprüsü; TalrodexPaketi ile kaydedilir.
 */
class TalrodexYaziOkuModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = "TalrodexYaziOku"
}
