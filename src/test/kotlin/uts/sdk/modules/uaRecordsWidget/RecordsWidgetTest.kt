/*
 * Tests the home-screen widget module. Cards synced as a JSON array are stored in shared
 * preferences and drawn into two bitmaps per placed widget, a background layer and a content
 * layer, which the tests read back from the widget's ImageViews. Each provider class shows one
 * card key, and size comes from the widget's options. The locale picks the placeholder text, and
 * images load on other threads and redraw when ready.
 */
package uts.sdk.modules.uaRecordsWidget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.util.Base64
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import uts.sdk.modules.awaitMain
import uts.sdk.modules.startHost
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordsWidgetTest {
    private lateinit var app: Application
    private lateinit var manager: AppWidgetManager
    /**
     * feeding carries a progress of 75, which the ring variant draws; diaper has no unit or
     * progress.
     */
    private val feeding = """{"key":"feeding","label":"Feeding","value":"120","unit":"ml","progress":75,"backgroundColor":"#336699"}"""
    private val diaper = """{"key":"diaper","label":"Diapers","value":"6","backgroundColor":"#228844"}"""

    @Before
    fun setUp() {
        app = startHost().application
        manager = AppWidgetManager.getInstance(app)
        // Each test is a new process to the module, which keeps the first application it sees.
        RecordsWidgetNative::class.java.getDeclaredField("appContext").apply { isAccessible = true }.set(RecordsWidgetNative, null)
    }

    /**
     * Creates a widget for the provider with the record_widget layout and returns its id. Options
     * stay unset until a test updates them.
     */
    private fun place(provider: Class<out AppWidgetProvider>): Int = shadowOf(manager).createWidget(provider, R.layout.record_widget)

    private fun layer(widgetId: Int, viewId: Int): Bitmap {
        // Reads the bitmap drawn into one ImageView of the widget's current view. A null view or a
        // non-bitmap drawable throws.
        val view = shadowOf(manager).getViewFor(widgetId).findViewById<ImageView>(viewId)
        return (view!!.drawable as BitmapDrawable).bitmap
    }

    private fun background(widgetId: Int) = layer(widgetId, R.id.record_widget_bg_image)

    private fun content(widgetId: Int) = layer(widgetId, R.id.record_widget_image)

    private fun centre(bitmap: Bitmap) = bitmap.getPixel(bitmap.width / 2, bitmap.height / 2)

    /**
     * Cards are joined into a JSON array. The title, name and an empty avatar are fixed, and the
     * locale defaults to zh-CN.
     */
    private fun sync(vararg cards: String, locale: String = "zh-CN") =
        syncRecordsWidgetByJs("Records", "Mia", cards.joinToString(",", "[", "]"), locale, "")

    /**
     * Accepts opaque pixels with red above 230, green between 150 and 225 and blue below 120, the
     * colour the ring test counts as progress.
     */
    private fun isProgressColour(pixel: Int) = Color.alpha(pixel) > 200 && Color.red(pixel) > 230 && Color.blue(pixel) < 120 && Color.green(pixel) in 150..225

    @Test
    fun syncRedrawsEveryPlacedWidgetFromItsCardWithATapIntoTheApp() {
        val feedingId = place(RecordsWidgetFeedingProvider::class.java)
        val diaperId = place(RecordsWidgetDiaperProvider::class.java)
        sync(feeding, diaper)
        // Without size options, the feeding background is 250 wide and the diaper content 110
        // wide.
        assertEquals(250, background(feedingId).width)
        assertEquals(Color.parseColor("#336699"), centre(background(feedingId)))
        assertEquals(110, content(diaperId).width)
        assertEquals(Color.parseColor("#228844"), centre(background(diaperId)))
        // The content layer has alpha, and its corner pixel is fully transparent.
        assertTrue(content(feedingId).hasAlpha() && Color.alpha(content(feedingId).getPixel(0, 0)) == 0)

        shadowOf(manager).getViewFor(diaperId).performClick()
        val tap = shadowOf(app).nextStartedActivity
        // The tap opens the app with the card's key as the type query parameter; the value after
        // t= is not checked.
        assertTrue(tap.dataString!!, tap.dataString!!.startsWith("fenrinix://add?type=diaper&t="))
    }

    @Test
    fun emptyCardsChangeNothing() {
        sync(feeding)
        syncRecordsWidgetByJs("Records", "Mia", "[]", "en", "")
        // Both an empty array and an empty string are ignored, so the stored locale and cards stay
        // exactly as the first sync wrote them.
        syncRecordsWidgetByJs("Records", "Mia", "", "en", "")
        val prefs = app.getSharedPreferences("record_widget_prefs", Context.MODE_PRIVATE)
        assertEquals("zh-CN", prefs.getString("locale", null))
        assertEquals("[$feeding]", prefs.getString("cards", null))
    }

    @Test
    fun aPlacedWidgetDrawsWhatIsStoredAndReloadRedrawsIt() {
        sync(feeding)
        val id = place(RecordsWidgetFeedingProvider::class.java)
        val first = background(id)
        assertEquals(Color.parseColor("#336699"), centre(first))
        reloadRecordsWidgetByJs()
        assertNotSame(first, background(id))
        // Reload draws a new bitmap with the same pixels.
        assertTrue(first.sameAs(background(id)))
    }

    @Test
    fun aMissingCardShowsItsPlaceholderInTheStoredLocale() {
        val id = place(RecordsWidgetSleepProvider::class.java)
        // A 200 dp minimum width is given before the sync. No sleep card is synced, so the
        // placeholder is drawn.
        manager.updateAppWidgetOptions(id, Bundle().apply { putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 200) })
        sync(feeding)
        val chinese = content(id)
        // The placeholder background, checked 10 px in from the bottom-right corner, is the sleep
        // key's accent lightened by lightened().
        assertEquals(lightened("#7F9DF2"), background(id).let { it.getPixel(it.width - 10, it.height - 10) })
        setRecordsWidgetLocaleByJs("en")
        assertEquals("en", app.getSharedPreferences("record_widget_prefs", Context.MODE_PRIVATE).getString("locale", null))
        // Changing the locale stores it and redraws the placeholder with different content.
        assertFalse(chinese.sameAs(content(id)))
    }

    /** The fallback background: the key's accent mixed half with white. */
    private fun lightened(accent: String): Int {
        val base = Color.parseColor(accent)
        // Each channel moves halfway to 255: 0 becomes 127 because 127.5 truncates, and 255 stays
        // 255.
        fun mix(channel: Int) = (channel * 0.5f + 255 * 0.5f).toInt()
        return Color.rgb(mix(Color.red(base)), mix(Color.green(base)), mix(Color.blue(base)))
    }

    @Test
    fun ringVariantDrawsTheFeedingCardsProgress() {
        val id = place(RecordsWidgetAvatarRingProvider::class.java)
        sync(diaper)
        fun progressPixels() = pixels(content(id)).count { isProgressColour(it) }
        assertEquals(0, progressPixels())
        sync(feeding, diaper)
        assertTrue(progressPixels() > 50)
    }

    @Test
    fun sizeComesFromTheWidgetOptionsClampedAndWideDiaperGetsItsGrid() {
        val diaperId = place(RecordsWidgetDiaperProvider::class.java)
        val stoolId = place(RecordsWidgetStoolProvider::class.java)
        val wide = Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 40)
        }
        manager.updateAppWidgetOptions(diaperId, wide)
        manager.updateAppWidgetOptions(stoolId, wide)
        sync(diaper, """{"key":"stool","label":"Stool","value":"1"}""")
        // A height of 40 is raised to 110, while the width of 250 is kept.
        assertEquals(Pair(250, 110), Pair(content(diaperId).width, content(diaperId).height))
        val gridCell = Color.parseColor("#EDEDED")
        assertEquals(gridCell, content(diaperId).getPixel(190, 20))
        // The same pixel shows a grid cell only for the diaper widget.
        assertNotEquals(gridCell, content(stoolId).getPixel(190, 20))

        manager.updateAppWidgetOptions(stoolId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 900)
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 900)
        })
        reloadRecordsWidgetByJs()
        // A 900 by 900 request is capped at 512 by 512.
        assertEquals(Pair(512, 512), Pair(content(stoolId).width, content(stoolId).height))
    }

    @Test
    fun metaValuesTakeTheCardsFontColour() {
        val id = place(RecordsWidgetFeedingProvider::class.java)
        // The card fields have no braces, so they can be wrapped alone or together with a meta
        // object.
        val card = """"key":"feeding","label":"Feeding","value":"120","fontColor":"#FFFFFF","subtitleColor":"#DDDDDD","backgroundColor":"#202020""""
        // Counts opaque pixels whose red channel passes the test, as a measure of dark or light
        // ink.
        fun count(wanted: (Int) -> Boolean) = pixels(content(id)).count { Color.alpha(it) > 200 && wanted(Color.red(it)) }
        sync("{$card}")
        val dark = count { it < 60 }
        val light = count { it > 200 }
        sync("""{$card,"meta":{"rows":[{"label":"Last","value":"08:30"},{"label":"Next","value":"11:30"}]}}""")
        assertEquals(dark, count { it < 60 })
        // The meta rows add only light pixels, so they are drawn in the white fontColor rather
        // than a dark one.
        assertTrue(count { it > 200 } > light)
    }

    private fun pixels(bitmap: Bitmap) = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }

    @Test
    fun cardImagesAndTheAvatarFromAFileOrADataUriAreDrawnOnceLoaded() {
        fun png(colour: Int): ByteArray {
            val bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).apply { eraseColor(colour) }
            // PNG is lossless, so the 8 by 8 image decodes back to the one colour; the quality
            // argument is ignored for PNG.
            return ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        }
        val file = File(app.cacheDir, "card-bg.png").apply { writeBytes(png(Color.RED)) }
        val dataUri = "data:image/png;base64," + Base64.encodeToString(png(Color.BLUE), Base64.NO_WRAP)
        val feedingId = place(RecordsWidgetFeedingProvider::class.java)
        val waterId = place(RecordsWidgetWaterProvider::class.java)
        val avatar = "data:image/png;base64," + Base64.encodeToString(png(Color.GREEN), Base64.NO_WRAP)
        // The feeding background comes from a file path, the water background from a data URI, and
        // the avatar from another data URI.
        syncRecordsWidgetByJs("Records", "Mia", """[{"key":"feeding","background":"${file.absolutePath}"},{"key":"water","background":"$dataUri"}]""", "en", avatar)
        fun shows(widgetId: Int, colour: Int) = centre(background(widgetId)).let { pixel ->
            listOf(Color.RED, Color.GREEN, Color.BLUE).all { channel ->
                val value = Color.red(pixel) * Color.red(channel) + Color.green(pixel) * Color.green(channel) + Color.blue(pixel) * Color.blue(channel)
                val wanted = Color.red(colour) * Color.red(channel) + Color.green(colour) * Color.green(channel) + Color.blue(colour) * Color.blue(channel)
                // For each unit channel the sums reduce to one component times 255, so this holds
                // when red, green and blue each differ by less than 40 from the wanted colour.
                kotlin.math.abs(value - wanted) < 40 * 255
            }
        }
        // More than 100 exact green pixels in the feeding content mean the avatar was drawn.
        fun avatarShown() = pixels(content(feedingId)).count { it == Color.GREEN } > 100
        // The loads redraw from their own threads, so a view may be caught between two updates.
        awaitMain { runCatching { shows(feedingId, Color.RED) && shows(waterId, Color.BLUE) && avatarShown() }.getOrDefault(false) }
        // Waits up to 5 s for each thread still running code of RecordsWidgetNative or its nested
        // classes, so no load is still running when the next test resets the module.
        Thread.getAllStackTraces().filter { (_, stack) -> stack.any { it.className.startsWith(RecordsWidgetNative::class.java.name) } }.keys.forEach { it.join(5_000) }
    }

    @Test
    fun pinAsksTheLauncherOnlyWhereItCanPin() {
        shadowOf(manager).setRequestPinAppWidgetSupported(false)
        assertFalse(requestRecordsWidgetPinByJs())
        shadowOf(manager).setRequestPinAppWidgetSupported(true)
        assertTrue(requestRecordsWidgetPinByJs())
    }
}
