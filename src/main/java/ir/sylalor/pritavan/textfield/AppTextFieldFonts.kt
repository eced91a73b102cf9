package ir.sylalor.pritavan.textfield

import android.content.Context
import android.graphics.Typeface
import android.graphics.fonts.Font
import android.graphics.fonts.FontFamily
import android.os.Build
import android.util.Log

import androidx.annotation.RequiresApi

import io.flutter.FlutterInjector

/**
 * The Kit's typeface for the native field, built from the Flutter assets, so
 * the field glyphs are the same faces Flutter draws around it.
 */
internal object AppTextFieldFonts {
    private const val TAG = "AppTextFieldFonts"

    // Asset paths as declared to Flutter.
    private const val POPPINS = "assets/fonts/Poppins/Poppins-Regular.ttf"
    private const val IRANSANS = "assets/fonts/IranSans/IRANSansWebFaNum.ttf"

    /**
     * Typeface.DEFAULT is cached as well, so a failed load isn't retried for later fields.
     */
    private var loaded: Typeface? = null

    /** Cached: loading and `Typeface` construction shouldn't run per field. */
    fun typeface(context: Context): Typeface =
        loaded ?: load(context).also { loaded = it }

    private fun load(context: Context): Typeface =
        try {
            val loader = FlutterInjector.instance().flutterLoader()
            // Turns the Flutter asset path into the path inside the APK assets where Flutter
            // packed it.
            val poppins = loader.getLookupKeyForAsset(POPPINS)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Poppins first, Iran Sans for the glyphs Poppins lacks.
                val iranSans = loader.getLookupKeyForAsset(IRANSANS)
                withFallback(context, poppins, iranSans)
            } else {
                // Below Q there is no custom fallback chain; Poppins alone.
                Typeface.createFromAsset(context.assets, poppins)
            }
        } catch (e: Exception) {
            // Any failure, such as a missing asset or an unready loader, falls back to the system
            // face instead of failing the field.
            Log.w(TAG, "Kit fonts unavailable; using the system face", e)
            Typeface.DEFAULT
        }

    @RequiresApi(Build.VERSION_CODES.Q)
    private fun withFallback(context: Context, primary: String, fallback: String): Typeface {
        val assets = context.assets
        return Typeface.CustomFallbackBuilder(
            FontFamily.Builder(Font.Builder(assets, primary).build()).build(),
        )
            .addCustomFallback(
                FontFamily.Builder(Font.Builder(assets, fallback).build()).build(),
            )
            // Glyphs neither face has come from the system sans-serif.
            .setSystemFallback("sans-serif")
            .build()
    }
}
