package com.talrodex.app.talrodex

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule

/**
 * Telsiz köprüsü; TalrodexPaketi ile kaydedilir.
 */
class TalrodexTelsizModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = "TalrodexTelsiz"
}
