/*
 * Tests the custom camera flow through its JS entry. open calls openCustomCameraByJs and takes the
 * intent that CustomCamera.open started from the host. It then builds CustomCameraActivity from
 * that intent, because Robolectric only records started activities. The tests play the system's
 * part: they hand a SurfaceTexture to the preview by hand, tap buttons found by content
 * description, and answer the album picker with receiveResult. ShadowJpegCamera's static switches
 * make opening, preview or capture fail. Every callback outcome is appended to results, so each
 * test can check that exactly one answer reached the caller.
 */
package uts.sdk.modules.uaCustomCamera

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.SurfaceTexture
import android.media.ExifInterface
import android.net.Uri
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import host.shadows.ShadowJpegCamera
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import uts.sdk.modules.awaitMain
import uts.sdk.modules.descendants
import uts.sdk.modules.startHost
import java.io.File
import java.text.SimpleDateFormat
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJpegCamera::class])
class CustomCameraTest {
    private lateinit var host: UniHostActivity
    /**
     * Each entry is the outcome's name followed by the callback's arguments, for example
     * ["success", path, "camera", time].
     */
    private val results = ArrayList<List<Any?>>()
    /**
     * Kept so that releasedCameraOpensAgain can drive the activity through pause, stop, restart
     * and resume.
     */
    private lateinit var controller: ActivityController<CustomCameraActivity>

    @Before
    fun setUp() {
        // The shadow's switches are static and would otherwise carry over from a previous test.
        ShadowJpegCamera.reset()
        host = startHost()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)
    }

    /** Opens the camera from the module's entry and starts the activity it asked for. */
    private fun open(): CustomCameraActivity {
        // CustomCamera holds one set of callbacks at a time, so each open replaces those from an
        // earlier open. All of them write into the same results list.
        openCustomCameraByJs(
            UTSCallback { results.add(listOf("success") + it) },
            UTSCallback { results.add(listOf("fail") + it) },
            UTSCallback { results.add(listOf("cancel")) }
        )
        // Pops the intent CustomCamera.open passed to startActivity, so a second open in the same
        // test gets its own intent.
        val intent = shadowOf(host).nextStartedActivity
        controller = Robolectric.buildActivity(CustomCameraActivity::class.java, intent).setup()
        return controller.get()
    }

    /** The system's part: the preview surface becomes available. */
    private fun surfaceReady(activity: CustomCameraActivity) {
        val texture = SurfaceTexture(0)
        // The single TextureView gets a texture before the activity is told the surface exists, as
        // the system would do.
        views(activity).filterIsInstance<TextureView>().single().setSurfaceTexture(texture)
        activity.onSurfaceTextureAvailable(texture, 480, 640)
    }

    private fun views(activity: Activity) = descendants(activity.findViewById(android.R.id.content)!!)

    private fun button(activity: Activity, description: String) = views(activity).single { it.contentDescription == description }

    private fun tap(activity: Activity, description: String) {
        button(activity, description).performClick()
        // Clicks may post work to the main looper; idling runs it before the test looks at the
        // views again.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun takePhoto(activity: CustomCameraActivity) {
        surfaceReady(activity)
        tap(activity, "Take photo")
        // The still is taken to be the only ImageView that is not an ImageButton.
        val still = views(activity).single { it is ImageView && it !is ImageButton } as ImageView
        // Capture completes asynchronously, so the test waits until both the button is shown and
        // the still has an image.
        awaitMain { button(activity, "Use photo").visibility == View.VISIBLE && still.drawable != null }
    }

    private fun jpeg(name: String, takenAt: String?): Uri {
        val file = File(host.cacheDir, name)
        val bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // EXIF time is written only when one is given, which lets the second album case check the
        // no-EXIF answer.
        if (takenAt != null) ExifInterface(file.absolutePath).apply { setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, takenAt); saveAttributes() }
        return Uri.fromFile(file)
    }

    private fun pick(activity: CustomCameraActivity, resultCode: Int, data: Intent?) {
        tap(activity, "Open album")
        // Open album must start an ACTION_PICK for a result; receiveResult then delivers the
        // picker's answer to the activity.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_PICK, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, resultCode, data)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun takeAndUsePhotoGivesTheJpegFromTheCamera() {
        val activity = open()
        val before = System.currentTimeMillis()
        takePhoto(activity)
        assertEquals(View.GONE, button(activity, "Take photo").visibility)
        assertEquals(View.VISIBLE, button(activity, "Discard photo").visibility)
        tap(activity, "Use photo")
        // Use photo is tapped twice, yet results.single() requires one success, so the second tap
        // must report nothing. The 480x640 size matches the surface size given in surfaceReady.
        tap(activity, "Use photo")
        val (kind, path, source, takenAt) = results.single()
        assertEquals(Pair("success", "camera"), Pair(kind, source))
        assertTrue((takenAt as Number).toLong() in before..System.currentTimeMillis())
        val photo = BitmapFactory.decodeFile(path as String)
        assertEquals(Pair(480, 640), Pair(photo.width, photo.height))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun albumPhotoIsCopiedAndGivenWithItsExifTime() {
        val activity = open()
        pick(activity, Activity.RESULT_OK, Intent().setData(jpeg("picked.jpg", "2026:03:04 05:06:07")))
        tap(activity, "Use photo")
        val (kind, path, source, takenAt) = results.single()
        assertEquals(Pair("success", "album"), Pair(kind, source))
        assertTrue((path as String).startsWith(host.cacheDir.absolutePath))
        assertEquals(SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2026:03:04 05:06:07")!!.time.toDouble(), takenAt)

        results.clear()
        val second = open()
        pick(second, Activity.RESULT_OK, Intent().setData(jpeg("plain.jpg", null)))
        tap(second, "Use photo")
        assertEquals(0.0, results.single()[3])
    }

    @Test
    fun backingOutOfTheAlbumCancels() {
        pick(open(), Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf<Any?>("cancel")), results)
    }

    @Test
    fun discardDeletesThePendingPhotoAndReturnsToThePreview() {
        val activity = open()
        takePhoto(activity)
        val pending = host.cacheDir.listFiles()!!.single { it.name.startsWith("ua-camera-") }
        tap(activity, "Discard photo")
        assertFalse(pending.exists())
        assertEquals(View.VISIBLE, button(activity, "Take photo").visibility)
        assertEquals(View.GONE, button(activity, "Use photo").visibility)
        tap(activity, "Use photo")
        assertTrue(results.isEmpty())
        assertFalse(activity.isFinishing)
    }

    @Test
    fun closeOrBackCancelsOnceAndDeletesThePendingPhoto() {
        val activity = open()
        takePhoto(activity)
        tap(activity, "Close camera")
        activity.onBackPressed()
        assertEquals(listOf(listOf<Any?>("cancel")), results)
        assertTrue(host.cacheDir.listFiles()!!.none { it.name.startsWith("ua-camera-") })

        results.clear()
        open().onBackPressed()
        assertEquals(listOf(listOf<Any?>("cancel")), results)
    }

    @Test
    fun errorsReachTheCallerOnceWithTheirCodes() {
        shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
        open().onRequestPermissionsResult(7101, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)

        ShadowJpegCamera.available = false
        surfaceReady(open())
        ShadowJpegCamera.available = true

        ShadowJpegCamera.captureFails = true
        val failing = open()
        surfaceReady(failing)
        tap(failing, "Take photo")
        tap(failing, "Take photo")
        ShadowJpegCamera.captureFails = false

        pick(open(), Activity.RESULT_OK, Intent().setData(Uri.fromFile(File(host.cacheDir, "gone.jpg"))))
        assertEquals(listOf(9008401, 9008402, 9008403, 9008404), results.map { it[1] })
        assertTrue(results.all { it[0] == "fail" })
    }

    @Test
    fun releasedCameraOpensAgain() {
        // A camera that fails to take the preview is released, so the next opening gets it.
        ShadowJpegCamera.previewFails = true
        surfaceReady(open())
        ShadowJpegCamera.previewFails = false
        val activity = open()
        surfaceReady(activity)
        // Leaving releases the camera; coming back opens it again on the surface still there.
        controller.pause().stop().restart().resume()
        tap(activity, "Take photo")
        assertEquals(listOf(listOf<Any?>("fail", 9008402)), results.map { it.take(2) })
        assertEquals(View.VISIBLE, button(activity, "Use photo").visibility)
    }

    @Test
    fun previewFrameIsThreeByFour() {
        val activity = open()
        shadowOf(Looper.getMainLooper()).idle()
        // The preview frame is the first child of the content's first child.
        val frame = (activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0)
        val params = frame.layoutParams as FrameLayout.LayoutParams
        assertTrue(params.width > 0)
        // width*4 == height*3 means a 3:4 width-to-height frame, for example 480 wide and 640
        // tall.
        assertEquals(params.width * 4, params.height * 3)
    }
}
