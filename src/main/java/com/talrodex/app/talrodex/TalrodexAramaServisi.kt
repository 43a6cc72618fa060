package com.talrodex.app.talrodex

import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.ServiceCompat

/**
 * Aktif sesli arama süresince çalışan ön-plan hizmeti.
 */
class TalrodexAramaServisi : Service() {

  // Arama sürerken işlemciyi uyanık tutan kısmi kilit.
  private var kilit: PowerManager.WakeLock? = null

  override fun onBind(intent: Intent?): IBinder? = null

  override fun onDestroy() {
    kilit?.let { if (it.isHeld) it.release() }
    kilit = null
    // Ön plandan çıkarken bildirim de kaldırılır.
    ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
    super.onDestroy()
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val ad = intent?.getStringExtra("ad") ?: "Talrodex"
    // A missing start time becomes 0.
    val baslama = intent?.getLongExtra("baslama", 0L) ?: 0L
    val metin = intent?.getStringExtra("metin") ?: "Sesli arama"

    val bildirim = AramaBildirimi.surer(this, ad, baslama, metin)

    // Önce en geniş tip denenir; reddedilirse sıradakine geçilir.
    val tipler =
      when {
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> // phoneCall | microphone, sonra yalnız microphone
          listOf(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
          )
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> // phoneCall, sonra tipsiz
          listOf(
            ServiceInfo.FOREGROUND_SERVICE_TYPE_PHONE_CALL,
            0
          )
        else -> listOf(0) // API 28: tip parametresi yok
      }
    var ayakta = false
    for (tip in tipler) {
      try {
        // startForeground throws when the type is not granted. The exception is caught so the
        // next, narrower type is tried, all under notification id 7402.
        ServiceCompat.startForeground(this, 7402, bildirim, tip)
      } catch (_: Exception) {
        // Bu tip verilmedi; sıradakine geç.
        continue
      }
      // A repeated start command reuses the existing lock instead of taking a second one.
      if (kilit == null) {
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        kilit =
          pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "talrodex:arama").apply {
            // Not reference counted, so the single release in onDestroy frees it however many
            // times it was acquired.
            setReferenceCounted(false)
            // 4 * 60 * 60 * 1000 = 14,400,000 ms. The lock frees itself after that even if
            // onDestroy never runs.
            acquire(4 * 60 * 60 * 1000L) // en fazla 4 saat
          }
      }
      ayakta = true
      break
    }
    if (!ayakta) {
      // Hiçbir tiple ön plana alınamadı.
      stopSelf()
    }
    // The service is not recreated after its process is killed.
    return Service.START_NOT_STICKY
  }
}
