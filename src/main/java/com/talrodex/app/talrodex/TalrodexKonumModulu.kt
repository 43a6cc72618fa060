package com.talrodex.app.talrodex

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableMap

import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * Konum yardımcıları: son bilinen konum, konum servisinin açık olup olmadığı ve
 * birleşik konum istemcisinden tek seferlik güncel konum.
 *
 * Konum yoksa ya da hata olursa null ile resolve edilir; reject edilmez.
 */
class TalrodexKonumModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

  override fun getName() = ADI

  private fun haritaya(location: Location): WritableMap =
    Arguments.createMap().apply {
      putDouble("latitude", location.latitude)
      putDouble("longitude", location.longitude)
      // A missing accuracy or speed is sent as null, so JS can tell it apart from 0.
      if (location.hasAccuracy()) putDouble("accuracy", location.accuracy.toDouble())
      else putNull("accuracy")
      if (location.hasSpeed()) putDouble("speed", location.speed.toDouble())
      else putNull("speed")
      putDouble("timestamp", location.time.toDouble())
    }

  private fun yonetici(): LocationManager? =
    reactApplicationContext.getSystemService(Context.LOCATION_SERVICE) as? LocationManager

  /**
   * Açık sağlayıcıların ve birleşik istemcinin son bilinen konumlarından en yenisi.
   * maxYasMs > 0 ise bundan eski konum verilmez; konum yoksa null.
   */
  @SuppressLint("MissingPermission")
  @ReactMethod
  fun sonBilinenKonum(maxYasMs: Double, sonuc: Promise) {
    // Only enabled providers are asked, and a failing provider is skipped alone instead of losing
    // the others.
    val saglayicidan: Location? = try {
      yonetici()?.let { manager ->
        manager.getProviders(true)
          .mapNotNull { runCatching { manager.getLastKnownLocation(it) }.getOrNull() }
          .maxByOrNull { it.time }
      }
    } catch (e: Exception) {
      null
    }

    // İki kaynaktan en yenisini seçer ve yaş sınırını uygular.
    fun bitir(birlesik: Location?) {
      // Example: a provider fix from 10:00:05 and a fused fix from 10:00:02 choose the provider
      // fix.
      val aday = listOfNotNull(saglayicidan, birlesik).maxByOrNull { it.time }
      // A maxYasMs of 0 or less turns off the age limit. Example: with 60000, a fix 90 s old
      // resolves null.
      if (aday == null || (maxYasMs > 0 && System.currentTimeMillis() - aday.time > maxYasMs)) {
        sonuc.resolve(null)
      } else {
        sonuc.resolve(haritaya(aday))
      }
    }

    try {
      // Both callbacks and the catch end in bitir, so the promise always settles. In the second
      // callback and in the catch, only the provider fix counts.
      LocationServices.getFusedLocationProviderClient(reactApplicationContext).lastLocation
        .addOnSuccessListener { birlesik: Location? -> bitir(birlesik) }
        .addOnFailureListener { bitir(null) }
    } catch (e: Exception) {
      bitir(null)
    }
  }

  /** GPS ya da ağ konum sağlayıcısından biri açık mı? */
  @ReactMethod
  fun servisAcikMi(sonuc: Promise) {
    try {
      val manager = yonetici()
      if (manager == null) {
        sonuc.resolve(false)
        return
      }
      // Each provider is checked alone, and a throw counts as off.
      val gps = runCatching { manager.isProviderEnabled(LocationManager.GPS_PROVIDER) }
        .getOrDefault(false)
      val agli = runCatching { manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER) }
        .getOrDefault(false)
      sonuc.resolve(gps || agli)
    } catch (e: Exception) {
      sonuc.resolve(false)
    }
  }

  /**
   * Birleşik konum istemcisinden tek seferlik güncel konum ister (öncelik 102,
   * en çok 30 sn yaşında, en çok 8 sn beklenir). Konum yoksa ya da hata olursa null.
   */
  @SuppressLint("MissingPermission")
  @ReactMethod
  fun hizliKonum(sonuc: Promise) {
    try {
      val istek = CurrentLocationRequest.Builder()
        .setPriority(Priority.PRIORITY_BALANCED_POWER_ACCURACY)
        .setMaxUpdateAgeMillis(30_000L)
        .setDurationMillis(8_000L)
        .build()
      // An empty location, a failure or a throw all resolve null, never reject.
      LocationServices.getFusedLocationProviderClient(reactApplicationContext).getCurrentLocation(istek, null)
        .addOnSuccessListener { it?.let { konum -> sonuc.resolve(haritaya(konum)) } ?: sonuc.resolve(null) }
        .addOnFailureListener { sonuc.resolve(null) }
    } catch (e: Exception) {
      sonuc.resolve(null)
    }
  }

  companion object {
    const val ADI = "TalrodexKonum"
  }
}
