/*
 * Handles the status broadcast of a PackageInstaller session, acting only when the system needs
 * the user to confirm. It takes the confirmation Intent from EXTRA_INTENT and tries to start it at
 * once. It also posts a high-importance notification whose tap opens the same Intent, so the user
 * can still confirm if the direct start fails.
 */
package com.talrodex.app.talrodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build

import androidx.core.app.NotificationCompat

import com.talrodex.app.DrawableResourceIds

// Kurulum kullanıcı onayı beklediğinde onay ekranını açmayı dener ve
// dokununca onu açan bir bildirim gösterir.
class GuncellemeAlici : BroadcastReceiver() {

  override fun onReceive(c: Context, i: Intent) {
    // A missing status reads as STATUS_FAILURE, so an intent without the extra is ignored.
    val durum = i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)
    if (durum != PackageInstaller.STATUS_PENDING_USER_ACTION) return
    // API 33 adds the typed getParcelableExtra. Older releases use the deprecated untyped form.
    val onay = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
      i.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
    else @Suppress("DEPRECATION") i.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
    if (onay == null) return
    // Onay ekranını doğrudan açmayı dene.
    onay.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // runCatching swallows a failed start, so the notification is still posted.
    runCatching { c.startActivity(onay) }
    val nm = c.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // On API 26+ notifications need a channel. It is created once, and later broadcasts find it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm.getNotificationChannel("guncelleme-v1") == null) {
      nm.createNotificationChannel(
        NotificationChannel("guncelleme-v1", "Uygulama güncellemesi", NotificationManager.IMPORTANCE_HIGH),
      )
    }
    // The fixed request code with FLAG_UPDATE_CURRENT makes a repeated broadcast replace the
    // earlier PendingIntent's extras instead of adding another.
    val pi = PendingIntent.getActivity(
      c, 7703, onay,
      PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )
    // Bildirim gösterilemezse hata yutulur.
    runCatching {
      // A fixed ID means a new notification replaces the previous one instead of stacking.
      nm.notify(
        7701,
        NotificationCompat.Builder(c, "guncelleme-v1")
          .setSmallIcon(DrawableResourceIds.drawableIconId)
          .setColor(0xFFFF5A1F.toInt())
          .setContentTitle("Talrodex güncellemesi hazır")
          .setContentText("Kurmak için dokun")
          .setAutoCancel(true)
          .setContentIntent(pi)
          .build(),
      )
    }
  }

  companion object {
    const val SONUC = "com.talrodex.app.GUNCELLEME_SONUC"
  }
}
