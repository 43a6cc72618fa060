/*
 * Turns free text into coordinates and coordinates into address fields for the React side, using
 * the platform Geocoder with a Turkish locale. Each lookup method first checks
 * Geocoder.isPresent(). On API 33 and above it then uses the listener overloads of Geocoder. Below
 * API 33 it runs the blocking deprecated calls on the single-thread pool havuz. Forward lookups
 * are shaped by noktalar and reverse lookups by adresListesi, and every failure path resolves the
 * promise with an empty array instead of rejecting it.
 */
package com.talrodex.app.talrodex

import android.location.Address
import android.location.Geocoder
import android.os.Build

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.WritableArray

import java.util.Locale
import java.util.concurrent.Executors

/**
 * Android'in yerleşik Geocoder'ı ile ileri ve ters coğrafi kodlama.
 * Geocoder yoksa ya da hata olursa sonuç boş dizidir.
 */
class TalrodexAdresModulu(tepki: ReactApplicationContext) : ReactContextBaseJavaModule(tepki) {

    companion object {
        const val ADI = "TalrodexAdres"

        /**
         * Result cap shared by cozumle and tersCozumle; cozumleYakinda passes its own limit of 10
         * instead.
         */
        private const val AZAMI_SONUC = 5
    }

    /** API 33 öncesinde engelleyen Geocoder çağrıları için tek evreli havuz. */
    private val havuz = Executors.newSingleThreadExecutor()

    override fun getName(): String = ADI

    /**
     * shutdown() stops the pool from taking new tasks but lets lookups already queued run to
     * completion.
     */
    override fun invalidate() {
        // Kuyruktaki aramalar biter, sonra evre kapanır.
        havuz.shutdown()
        super.invalidate()
    }

    /**
     * A new Locale is built for each Geocoder instance, asking the service for Turkish-language
     * results.
     */
    private fun yerel(): Locale = Locale("tr", "TR")

    /** Address listesini React tarafının beklediği haritalara çevirir. */
    private fun adresListesi(liste: List<Address>): WritableArray {
        val dizi = Arguments.createArray()
        // Each Address becomes one map; any field the Address does not have is stored as a null
        // value rather than omitted.
        liste.forEach { a ->
            val m = Arguments.createMap()
            m.putString("street", a.thoroughfare)            // yol/sokak/cadde
            m.putString("streetNumber", a.subThoroughfare)   // bina numarası
            m.putString("district", a.subLocality)           // semt/mahalle
            m.putString("subregion", a.subAdminArea)         // ilçe
            m.putString("city", a.locality)                  // il
            m.putString("region", a.adminArea)               // bölge
            m.putString("country", a.countryName)
            m.putString("isoCountryCode", a.countryCode)
            m.putString("postalCode", a.postalCode)
            m.putString("name", a.featureName)               // bazen bina/kurum adı
            dizi.pushMap(m)
        }
        return dizi
    }

    /** İleri kodlama: metni koordinatlara çevirir. */
    @ReactMethod
    fun cozumle(metin: String, sonuc: Promise) {
        // An absent Geocoder resolves an empty array, the same as "no match", so callers must use
        // kullanilabilir to tell the two apart.
        if (!Geocoder.isPresent()) { sonuc.resolve(Arguments.createArray()); return }
        val gc = Geocoder(reactApplicationContext, yerel())

        // The listener overload does not block, so the pool is skipped. The return keeps the older
        // blocking path from also running and resolving the promise a second time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gc.getFromLocationName(metin, AZAMI_SONUC, object : Geocoder.GeocodeListener {
                override fun onGeocode(p: MutableList<Address>) { sonuc.resolve(noktalar(p)) }
                override fun onError(msg: String?) { sonuc.resolve(Arguments.createArray()) }
            })
            return
        }
        // The blocking call runs on the pool thread, off the bridge thread. A null return is
        // treated as an empty list.
        havuz.execute {
            try {
                @Suppress("DEPRECATION")
                val l = gc.getFromLocationName(metin, AZAMI_SONUC) ?: emptyList()
                sonuc.resolve(noktalar(l))
            } catch (e: Exception) {
                sonuc.resolve(Arguments.createArray())
            }
        }
    }

    /** Verilen noktanın ±0.15° çevresiyle sınırlı ileri kodlama. */
    @ReactMethod
    fun cozumleYakinda(metin: String, enlem: Double, boylam: Double, sonuc: Promise) {
        if (!Geocoder.isPresent()) { sonuc.resolve(Arguments.createArray()); return }
        val gc = Geocoder(reactApplicationContext, yerel())
        // The half-width is in degrees. For example, enlem 41.0 and boylam 29.0 give a box from
        // 40.85 to 41.15 latitude and from 28.85 to 29.15 longitude.
        val yariGenislik = 0.15

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The bounds are passed as lower-left latitude, lower-left longitude, upper-right
            // latitude, upper-right longitude.
            gc.getFromLocationName(
                metin, 10,
                enlem - yariGenislik, boylam - yariGenislik,
                enlem + yariGenislik, boylam + yariGenislik,
                object : Geocoder.GeocodeListener {
                    override fun onGeocode(p: MutableList<Address>) { sonuc.resolve(noktalar(p)) }
                    override fun onError(msg: String?) { sonuc.resolve(Arguments.createArray()) }
                }
            )
            return
        }
        havuz.execute {
            try {
                @Suppress("DEPRECATION")
                val l = gc.getFromLocationName(
                    metin, 10,
                    enlem - yariGenislik, boylam - yariGenislik,
                    enlem + yariGenislik, boylam + yariGenislik
                ) ?: emptyList()
                sonuc.resolve(noktalar(l))
            } catch (e: Exception) {
                sonuc.resolve(Arguments.createArray())
            }
        }
    }

    /** Her adresten koordinat, ad ve varsa ilk adres satırını çıkarır. */
    private fun noktalar(p: List<Address>): WritableArray {
        val d = Arguments.createArray()
        p.forEach { a ->
            val m = Arguments.createMap()
            m.putDouble("latitude", a.latitude)
            m.putDouble("longitude", a.longitude)
            m.putString("ad", a.featureName)
            // maxAddressLineIndex is -1 when the Address has no lines, so satir becomes null
            // instead of calling getAddressLine on a missing index.
            m.putString("satir", if (a.maxAddressLineIndex >= 0) a.getAddressLine(0) else null)
            d.pushMap(m)
        }
        return d
    }

    /** Cihazda Geocoder hizmeti var mı? */
    @ReactMethod
    fun kullanilabilir(sonuc: Promise) {
        // This only reports whether a Geocoder implementation is installed; it does not check
        // whether lookups will actually succeed.
        sonuc.resolve(Geocoder.isPresent())
    }

    /**
     * Reverse lookup for up to AZAMI_SONUC addresses, shaped by adresListesi into full address
     * fields rather than the coordinate maps of the forward methods.
     */
    @ReactMethod
    fun tersCozumle(enlem: Double, boylam: Double, sonuc: Promise) {
        if (!Geocoder.isPresent()) { sonuc.resolve(Arguments.createArray()); return }
        val gc = Geocoder(reactApplicationContext, yerel())

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            gc.getFromLocation(enlem, boylam, AZAMI_SONUC, object : Geocoder.GeocodeListener {
                override fun onGeocode(adres: MutableList<Address>) {
                    sonuc.resolve(adresListesi(adres))
                }
                override fun onError(hata: String?) {
                    // Hata durumunda da boş dizi döner.
                    sonuc.resolve(Arguments.createArray())
                }
            })
            return
        }

        havuz.execute {
            try {
                @Suppress("DEPRECATION")
                val liste = gc.getFromLocation(enlem, boylam, AZAMI_SONUC) ?: emptyList()
                sonuc.resolve(adresListesi(liste))
            } catch (e: Exception) {
                sonuc.resolve(Arguments.createArray())
            }
        }
    }
}
