/*
 * Tests chromaKeyByJs end to end. Each test writes a small PNG of a plain background with a 20x20
 * red square into the host's cache directory, runs the keying, and turns the main looper until the
 * complete callback has run. The calls list records the order of callbacks, and result keeps the
 * first argument given to success or fail. output decodes the written PNG so that the alpha at
 * chosen pixels can be checked.
 */
package uts.sdk.modules.uaChromaKey

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import io.dcloud.uts.UTSCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import uts.sdk.modules.awaitMain
import uts.sdk.modules.startHost
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChromaKeyTest {
    private lateinit var cacheDir: File
    /**
     * Collects callback names across one key call; tests that call key more than once clear it in
     * between.
     */
    private val calls = ArrayList<String>()
    private var result: Any? = null

    @Before
    fun setUp() {
        cacheDir = startHost().cacheDir
    }

    /** A 60x40 picture of the given background with a 20x20 red square in the middle. */
    private fun picture(background: Int): String {
        val bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888)
        Canvas(bitmap).drawColor(background)
        for (x in 20 until 40) for (y in 10 until 30) bitmap.setPixel(x, y, Color.RED)
        val file = File(cacheDir, "src-${System.nanoTime()}.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    /**
     * configure runs after the callbacks are set, so a test can change crop or keyColor. Control
     * returns only once complete has been recorded.
     */
    private fun key(src: String, configure: ChromaKeyOptionsJSONObject.() -> Unit = {}) {
        chromaKeyByJs(ChromaKeyOptionsJSONObject().apply {
            this.src = src
            success = UTSCallback { calls.add("success"); result = it[0] }
            fail = UTSCallback { calls.add("fail"); result = it[0] }
            complete = UTSCallback { calls.add("complete") }
            configure()
        })
        awaitMain { "complete" in calls }
    }

    private fun output(): Bitmap {
        val path = (result as ChromaKeyResult).imagePath
        assertTrue(path.startsWith("file://") && path.endsWith(".png"))
        return BitmapFactory.decodeFile(Uri.parse(path).path)
    }

    @Test
    fun greenBackgroundBecomesTransparentAndTheSubjectStays() {
        // With cropping off the 60-pixel width is kept. The corner pixel (2,2) lies in the green
        // and must be clear; (30,20) lies in the red square and must stay opaque.
        key(picture(Color.GREEN)) { crop = false }
        assertEquals(listOf("success", "complete"), calls)
        val out = output()
        assertEquals(60, out.width)
        assertEquals(0, Color.alpha(out.getPixel(2, 2)))
        assertEquals(255, Color.alpha(out.getPixel(30, 20)))
    }

    @Test
    fun emptySrcFailsAndStillCompletes() {
        key("")
        assertEquals(listOf("fail", "complete"), calls)
        assertEquals(9008601, (result as ChromaKeyFail).errCode)
        assertEquals("ua-chroma-key", (result as ChromaKeyFail).errSubject)
    }

    @Test
    fun cropKeepsOnlyTheOpaquePart() {
        // Cropping is on by default, and it trims the 60x40 picture down to the 20x20 opaque
        // square, so pixel (0,0) of the output is red.
        key(picture(Color.GREEN))
        val out = output()
        assertEquals(20, out.width)
        assertEquals(20, out.height)
        assertEquals(255, Color.alpha(out.getPixel(0, 0)))
    }

    @Test
    fun borderColourIsUsedOnlyWhenClearlyGreen() {
        // Three cases: a blue keyColor on a green picture still clears the green; on a blue
        // picture it clears the blue; a blue picture with no keyColor keeps its corner opaque.
        key(picture(Color.GREEN)) { crop = false; keyColor = "#0000FF" }
        assertEquals(0, Color.alpha(output().getPixel(2, 2)))
        calls.clear()
        key(picture(Color.BLUE)) { crop = false; keyColor = "#0000FF" }
        assertEquals(0, Color.alpha(output().getPixel(2, 2)))
        calls.clear()
        key(picture(Color.BLUE)) { crop = false }
        assertEquals(255, Color.alpha(output().getPixel(2, 2)))
    }

    @Test
    fun unreadableOrMissingImageFailsWith9008602() {
        val notAnImage = File(cacheDir, "notes.txt").apply { writeText("not an image") }
        val missing = File(cacheDir, "missing.png")
        for (src in listOf(notAnImage.absolutePath, missing.absolutePath, Uri.fromFile(missing).toString())) {
            calls.clear()
            key(src)
            assertEquals(listOf("fail", "complete"), calls)
            assertEquals(9008602, (result as ChromaKeyFail).errCode)
            assertEquals("图片读取失败", (result as ChromaKeyFail).errMsg)
        }
    }
}
