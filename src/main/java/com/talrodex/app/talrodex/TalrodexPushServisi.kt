/*
 * Handles incoming Firebase data messages. Call signals go to TalrodexAramaModulu, and any other
 * payload with a baslik becomes a notification on one of the KANALLAR channels. Tapping it opens
 * the hedef deep link in MainActivity. For message payloads tied to a chat, the last five bodies
 * per chat are kept in the shared sonSatirlar map and shown together as an inbox list. acikSohbet
 * suppresses notifications for the chat on screen, while sohbetOkundu clears a chat's lines and
 * cancels its notification.
 */
package com.talrodex.app.talrodex

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.talrodex.app.DrawableResourceIds
import com.talrodex.app.MainActivity

class TalrodexPushServisi : FirebaseMessagingService() {
  override fun onMessageReceived(mesaj: RemoteMessage) {
    val veri = mesaj.data

    // Arama sinyalleri bildirim olarak gösterilmez; arama modülüne iletilir.
    when (veri["tur"]) {
      "arama_gelen" -> {
        TalrodexAramaModulu.gelenGeldi(this, veri)
        return
      }
      "arama_kapandi" -> {
        TalrodexAramaModulu.kapandiGeldi(this, veri)
        return
      }
    }

    // A payload without baslik produces no notification at all.
    val baslik = veri["baslik"] ?: return
    val govde = veri["govde"] ?: ""
    val hedef = veri["hedef"] ?: "talrodex://bildirimler"
    // The tag defaults to the title. Because the id is always 1, a later message with the same tag
    // replaces the earlier notification.
    val etiket = veri["etiket"] ?: baslik
    // A missing or unknown kanal key falls back to the mesaj channel. The !! holds because that
    // key is always present in KANALLAR.
    val kanal = KANALLAR[veri["kanal"] ?: ""] ?: KANALLAR["mesaj"]!!
    val sohbet = veri["sohbet"]?.takeIf { it.isNotEmpty() }

    // Sohbet açıksa bildirim göstermeyiz; açık değilse o sohbetin
    // son 5 satırını gruplayıp tek bildirimde gösteririz.
    val satirlar: List<String> = if (veri["tur"] == "mesaj" && sohbet != null) {
      // Returning here also skips storing the line, so messages for the open chat never enter its
      // grouped list.
      if (sohbet == acikSohbet) return
      synchronized(sonSatirlar) {
        val liste = sonSatirlar.getOrPut(sohbet) { ArrayList() }
        liste.add(govde)
        // The oldest lines are dropped first. After a sixth message, only messages two through six
        // remain.
        while (liste.size > 5) liste.removeAt(0)
        // A copy is returned so the style is built outside the lock while other threads may still
        // change the live list.
        ArrayList(liste)
      }
    } else {
      emptyList()
    }

    // Channels are created on every message so they exist before notify. Re-creating an existing
    // channel id does not reset the user's settings for it.
    kanallariKur(this)

    val derin = Intent(Intent.ACTION_VIEW, Uri.parse(hedef))
      .setClass(this, MainActivity::class.java)
      .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
    // The request code comes from the tag's hash, so different tags get separate PendingIntents.
    // FLAG_UPDATE_CURRENT refreshes the one shared by the same tag.
    val dokun = PendingIntent.getActivity(
      this,
      etiket.hashCode(),
      derin,
      PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
    )

    // Index 3 is the urgent flag. Urgent channels get high priority and the alarm category, and
    // the others get default priority and the social category.
    val acil = kanal[3] == "1"
    val stil: NotificationCompat.Style =
      if (satirlar.size > 1) {
        NotificationCompat.InboxStyle()
          .also { s -> for (t in satirlar) s.addLine(t) }
      } else {
        NotificationCompat.BigTextStyle().bigText(govde)
      }
    val n = NotificationCompat.Builder(this, kanal[0])
      .setSmallIcon(DrawableResourceIds.drawableIconId)
      .setColor(0xFFFF5A1F.toInt())
      .setContentTitle(baslik)
      .setContentText(govde)
      .setStyle(stil)
      .setPriority(if (acil) NotificationCompat.PRIORITY_HIGH else NotificationCompat.PRIORITY_DEFAULT)
      .setCategory(if (acil) NotificationCompat.CATEGORY_ALARM else NotificationCompat.CATEGORY_SOCIAL)
      .setAutoCancel(true)
      .setContentIntent(dokun)
      .build()

    // Any failure while posting is swallowed, so a notification error never escapes
    // onMessageReceived.
    runCatching {
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .notify(etiket, 1, n)
    }
  }

  override fun onNewToken(jeton: String) {
    // Yeni jeton, sonradan okunmak üzere SharedPreferences'a yazılır.
    getSharedPreferences(TERCIHLER, MODE_PRIVATE)
      .edit().putString("yeniJeton", jeton).apply()
  }

  companion object {
    const val TERCIHLER = "talrodex_push"
    // Kanal [0]=kimlik [1]=ad [2]=açıklama [3]="1" acil mi.
    private val KANALLAR = linkedMapOf(
      "mesaj" to arrayOf("push-mesaj-v1", "Mesajlar", "Sana gelen mesajlar", "0"),
      "cevap" to arrayOf("push-cevap-v1", "Cevaplar", "Paylaşımına cevap ve cevabına yanıt", "0"),
      "yardim_yakin" to arrayOf("push-yardim-yakin-v1", "Yakındaki yardım çağrıları", "10 km içinde yolda kalan motorcular", "1"),
      "yardim_gelen" to arrayOf("push-yardim-gelen-v1", "Yardımıma gelenler", "Yardım çağrına \"Gidiyorum\" diyenler", "1"),
      "takip" to arrayOf("push-takip-v1", "Takipçiler", "Seni takip etmeye başlayanlar", "0"),
      "begeni" to arrayOf("push-begeni-v1", "Beğeniler", "Paylaşımlarına gelen beğeniler (toplu)", "0"),
    )

    // Şu an açık olan sohbet; onun mesajları için bildirim gösterilmez.
    @Volatile var acikSohbet: String? = null
    /**
     * This is a plain HashMap, so every access goes through synchronized(sonSatirlar). The lines
     * live only in memory and are lost when the process ends.
     */
    private val sonSatirlar = HashMap<String, ArrayList<String>>()

    fun kanallariKur(context: Context) {
      // Notification channels exist only from Android O onward, so earlier versions skip this.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
      for ((_, k) in KANALLAR) {
        val onem = if (k[3] == "1") NotificationManager.IMPORTANCE_HIGH
                   else NotificationManager.IMPORTANCE_DEFAULT
        val ch = NotificationChannel(k[0], k[1], onem)
        ch.description = k[2]
        nm.createNotificationChannel(ch)
      }
    }

    // Sohbetin biriken satırlarını siler ve mesaj bildirimini kaldırır.
    fun sohbetOkundu(context: Context, sohbet: String) {
      synchronized(sonSatirlar) { sonSatirlar.remove(sohbet) }
      // This matches only a notification posted with the tag "mesaj-" plus the chat id and id 1.
      runCatching {
        (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
          .cancel("mesaj-$sohbet", 1)
      }
    }
  }
}
