/*
 * Shows a draggable overlay window above other apps and keeps its view, text and danger flag in
 * object-level fields. goster and guncelle only post work to the main-looper handler, so every
 * view change runs on the main thread in call order. goster builds the window through kur or
 * removes it through kaldir, and guncelle stores the latest text and flag and reapplies them
 * through uygula. If adding the window fails, the reason is kept in sonHata. The enabled flag is
 * stored in shared preferences and is separate from whether the window is currently shown.
 */
package com.talrodex.app.talrodex

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.PixelFormat
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.talrodex.app.DrawableResourceIds
import kotlin.math.abs

/**
 * Diğer uygulamaların üzerinde gösterilen, sürüklenebilir sistem balonu.
 * Yerinde dokunulunca uygulamayı açar; açılamazsa nedeni `sonHata` içinde tutulur.
 */
object TalrodexBalon {

  private val ana = Handler(Looper.getMainLooper())

  private var gorunum: LinearLayout? = null
  private var yazi: TextView? = null
  private var params: WindowManager.LayoutParams? = null
  /**
   * The last text and danger flag are kept even while no window exists, so the uygula call at the
   * end of kur shows the most recent update as soon as the window appears.
   */
  private var sonMetin: String? = null
  private var sonTehlike: Boolean = false

  /**
   * It is written inside posted main-thread work and is volatile so callers on other threads read
   * the latest reason.
   */
  @Volatile
  var sonHata: String? = null

  private fun dp(context: Context, deger: Float): Int =
    TypedValue.applyDimension(
      TypedValue.COMPLEX_UNIT_DIP,
      deger,
      context.resources.displayMetrics
    ).toInt()

  fun etkinMi(c: Context): Boolean =
    c.applicationContext.getSharedPreferences("talrodex_balon", Context.MODE_PRIVATE)
      .getBoolean("etkin", false)

  fun etkinlestir(c: Context, etkin: Boolean) {
    c.applicationContext.getSharedPreferences("talrodex_balon", Context.MODE_PRIVATE)
      .edit().putBoolean("etkin", etkin).apply()
    // Disabling also removes the window, but enabling does not show it; a separate goster call is
    // needed for that.
    if (!etkin) goster(c, false)
  }

  fun izinVar(c: Context): Boolean = Settings.canDrawOverlays(c)

  fun gorunuyor(): Boolean = gorunum != null

  /**
   * The return value only says whether the work was queued, not whether the window appeared; a
   * missing permission or a failed add shows up later in sonHata.
   */
  fun goster(c: Context, acik: Boolean): Boolean {
    return ana.post {
      if (!acik) {
        kaldir(c)
        return@post
      }
      // Repeated show requests while the window exists do nothing, so only one overlay is ever
      // added.
      if (gorunum != null) return@post
      if (!izinVar(c)) {
        sonHata = "izin yok (diger uygulamalarin uzerinde goster)"
        return@post
      }
      kur(c.applicationContext)
    }
  }

  fun guncelle(c: Context, metin: String?, tehlike: Boolean): Boolean {
    return ana.post {
      sonMetin = metin
      sonTehlike = tehlike
      uygula(c.applicationContext)
    }
  }

  private fun kaldir(c: Context) {
    val g = gorunum ?: return
    // A failed removeView is ignored and the fields are still cleared, so a later goster can build
    // a fresh window.
    runCatching {
      val wm = c.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
      wm.removeView(g)
    }
    gorunum = null
    yazi = null
  }

  @SuppressLint("ClickableViewAccessibility")
  private fun kur(app: Context) {
    val wm = app.getSystemService(Context.WINDOW_SERVICE) as WindowManager
    val kok = LinearLayout(app).apply {
      orientation = LinearLayout.HORIZONTAL
      gravity = Gravity.CENTER_VERTICAL
      setPadding(dp(app, 10f), dp(app, 10f), dp(app, 10f), dp(app, 10f))
      background = GradientDrawable().apply {
        cornerRadius = dp(app, 28f).toFloat()
        setColor(0xFF1F2933.toInt())
        setStroke(dp(app, 2f), Color.WHITE)
      }
      elevation = dp(app, 6f).toFloat()
      contentDescription = "Talrodex uyarıları. Açmak için dokun"
    }

    val ikon = ImageView(app).apply {
      setImageResource(DrawableResourceIds.drawableLogoId)
      layoutParams = LinearLayout.LayoutParams(dp(app, 36f), dp(app, 36f))
    }
    val metin = TextView(app).apply {
      setTextColor(Color.WHITE)
      textSize = 16f
      setTypeface(typeface, android.graphics.Typeface.BOLD)
      setPadding(dp(app, 8f), 0, dp(app, 6f), 0)
      maxLines = 1
      visibility = View.GONE
    }
    kok.addView(ikon)
    kok.addView(metin)

    val tur = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
      WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
    else
      @Suppress("DEPRECATION") WindowManager.LayoutParams.TYPE_PHONE

    val lp = WindowManager.LayoutParams(
      WindowManager.LayoutParams.WRAP_CONTENT,
      WindowManager.LayoutParams.WRAP_CONTENT,
      tur,
      WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
        or WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
      PixelFormat.TRANSLUCENT
    ).apply {
      gravity = Gravity.TOP or Gravity.START
      x = dp(app, 8f)
      y = dp(app, 160f)
    }

    // Sürüklenebilir; bırakıldığı yer basıldığı yere yakınsa uygulamayı açar.
    var sx = 0; var sy = 0; var tx = 0f; var ty = 0f
    // On down, the window position and the raw pointer position are recorded. On move, the new
    // position is the start position plus the pointer delta: a down at x=20 with rawX=100 followed
    // by rawX=150 moves the window to x=70.
    kok.setOnTouchListener { v, e ->
      when (e.action) {
        MotionEvent.ACTION_DOWN -> { sx = lp.x; sy = lp.y; tx = e.rawX; ty = e.rawY; true }
        MotionEvent.ACTION_MOVE -> {
          lp.x = sx + (e.rawX - tx).toInt()
          lp.y = sy + (e.rawY - ty).toInt()
          runCatching { wm.updateViewLayout(v, lp) }
          true
        }
        MotionEvent.ACTION_UP -> {
          // The release counts as a tap only if the pointer moved less than 8dp on both axes; at
          // density 2 that is under 16 pixels.
          if (abs(e.rawX - tx) < dp(app, 8f) && abs(e.rawY - ty) < dp(app, 8f)) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)
              ?.apply { addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) }
              ?.let { app.startActivity(it) }
          }
          true
        }
        else -> false
      }
    }

    try {
      wm.addView(kok, lp)
      gorunum = kok
      yazi = metin
      params = lp
      uygula(app)
      sonHata = null
    } catch (e: Exception) {
      // Only gorunum is cleared on failure, so the next goster call tries to build the window
      // again.
      gorunum = null
      sonHata = (e.javaClass.simpleName + ": " + (e.message ?: "")).take(200)
      Log.w("TalrodexBalon", "balon acilamadi", e)
    }
  }

  // Son metni ve tehlike durumunu balona yansıtır: metin varsa görünür ve renk
  // tehlikeye göre kırmızı/turuncu olur, yoksa metin gizlenir ve koyu renge döner.
  private fun uygula(c: Context) {
    val g = gorunum ?: return
    val y = yazi ?: return
    val metin = sonMetin
    // The cast depends on kur having set a GradientDrawable as the background; the color is
    // changed on that same drawable.
    val arka = g.background as GradientDrawable
    if (!metin.isNullOrBlank()) {
      y.text = metin
      y.visibility = View.VISIBLE
      arka.setColor(if (sonTehlike) 0xFFD93025.toInt() else 0xFFE37400.toInt())
      return
    }
    y.visibility = View.GONE
    arka.setColor(0xFF1F2933.toInt())
  }
}
