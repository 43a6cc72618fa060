package com.talrodex.app.talrodex

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.facebook.react.bridge.Arguments

/**
 * Arama bildirimindeki eylemleri (reddet, hoparlör, sessiz, kapat) işleyen alıcı.
 * Her eylem JS tarafına bir "tur" olayı olarak da yayılır.
 */
class TalrodexAramaAlici : BroadcastReceiver() {

  override fun onReceive(c: Context, niyet: Intent) {
    when (niyet.action) {
      REDDET -> {
        val id = niyet.getStringExtra("arama_id") ?: return
        // A missing token becomes an empty string and the rejection is still sent. Only a missing
        // call id drops the action.
        val jeton = niyet.getStringExtra("jeton") ?: ""
        AramaBildirimi.gelenKapat(c, id) // redde basıldı -> gelen arama bildirimini kaldır

        val params = Arguments.createMap()
        params.putString("tur", "reddet")
        params.putString("arama_id", id)
        // JS yaşıyorsa o da haberdar olsun.
        TalrodexAramaModulu.yay(params)

        // Ret, alıcı bitmeden arka plan iş parçacığında doğrudan gönderilir.
        val pending = goAsync()
        Thread {
          try {
            TalrodexAramaModulu.oturumsuzReddet(c, id, jeton)
          } finally {
            pending.finish()
          }
        }.start()
      }

      HOPARLOR -> {
        // Yalnız olayı JS'e yayar.
        val params = Arguments.createMap()
        params.putString("tur", "hoparlor")
        TalrodexAramaModulu.yay(params)
      }

      SESSIZ -> {
        // Yalnız olayı JS'e yayar.
        val params = Arguments.createMap()
        params.putString("tur", "sessiz")
        TalrodexAramaModulu.yay(params)
      }

      KAPAT -> {
        val params = Arguments.createMap()
        params.putString("tur", "kapat")
        TalrodexAramaModulu.yay(params)
        // JS canlı değilse kapatacak kimse yok: hizmet burada durdurulur.
        if (!TalrodexAramaModulu.jsCanli()) {
          c.stopService(Intent(c, TalrodexAramaServisi::class.java))
        }
      }
    }
  }

  companion object {
    const val HOPARLOR = "com.talrodex.app.ARAMA_HOPARLOR"
    const val REDDET = "com.talrodex.app.ARAMA_REDDET"
    const val SESSIZ = "com.talrodex.app.ARAMA_SESSIZ"
    const val KAPAT = "com.talrodex.app.ARAMA_KAPAT"
  }
}
