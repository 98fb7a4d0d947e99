/*
 * The host example: plays the app's part under Robolectric. It starts the host activity, which
 * hands itself to the runtime, registers what the system provides (the calendar provider, the
 * camera and the full-screen permission), then calls each module's entry once and prints what
 * comes back. Run it with: mvn -B -q test -Pexample
 */
import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.SurfaceTexture
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.provider.CalendarContract
import android.provider.Settings
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.bytedance.sdk.open.douyin.DouYinOpenApi
import host.calendar.CalendarProvider
import host.shadows.ShadowFullScreenIntentNotificationManager
import host.shadows.ShadowJpegCamera
import io.dcloud.uts.JSON
import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts._uA
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlarmManager
import uts.sdk.modules.CZDeviceId.getUniqueDeviceId
import uts.sdk.modules.uaAppReview.requestAppReviewByJs
import uts.sdk.modules.uaChromaKey.ChromaKeyOptionsJSONObject
import uts.sdk.modules.uaChromaKey.chromaKeyByJs
import uts.sdk.modules.uaCustomCamera.CustomCameraActivity
import uts.sdk.modules.uaCustomCamera.openCustomCameraByJs
import uts.sdk.modules.uaDouyinLogin.DouyinLoginOptions
import uts.sdk.modules.uaDouyinLogin.douyinLoginByJs
import uts.sdk.modules.uaDouyinLogin.douyinapi.DouYinEntryActivity
import uts.sdk.modules.uaDouyinLogin.registerDouyinLoginByJs
import uts.sdk.modules.uaRecordsCalendar.RecordsCalendarEventJSONObject
import uts.sdk.modules.uaRecordsCalendar.addRecordsCalendarEventByJs
import uts.sdk.modules.uaRecordsNotify.RecordsAlarmTaskJSONObject
import uts.sdk.modules.uaRecordsNotify.RecordsNotifyTaskJSONObject
import uts.sdk.modules.uaRecordsNotify.getRecordsAlarmPermissionByJs
import uts.sdk.modules.uaRecordsNotify.showRecordsAlarmTaskByJs
import uts.sdk.modules.uaRecordsNotify.showRecordsNotifyTaskByJs
import uts.sdk.modules.uaRecordsWidget.R
import uts.sdk.modules.uaRecordsWidget.RecordsWidgetFeedingProvider
import uts.sdk.modules.uaRecordsWidget.RecordsWidgetSleepProvider
import uts.sdk.modules.uaRecordsWidget.syncRecordsWidgetByJs
import uts.sdk.modules.uaWatchBridge.getWatchStateJsonByJs
import java.io.File

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowJpegCamera::class, ShadowFullScreenIntentNotificationManager::class])
class HostExample {
    /**
     * Turns the main looper, sleeping 5 ms between rounds, until done holds. There is no time
     * limit here, so a condition that never holds keeps this loop running.
     */
    private fun idleUntil(done: () -> Boolean) {
        while (!done()) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }

    @Test
    fun run() {
        // The host: its activity, the permissions the user grants, and what the system provides.
        val host = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        // The application supplies the permissions, settings and system services that the modules
        // below read.
        val app = host.application
        // Granted before any module runs, so permission checks for the camera, the calendar and
        // notifications find them held.
        shadowOf(app).grantPermissions(
            Manifest.permission.CAMERA, Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.USE_FULL_SCREEN_INTENT
        )
        // Calendar inserts made through the content resolver under CalendarContract.AUTHORITY
        // reach this provider, which is where uaRecordsCalendar's event ends up.
        Robolectric.setupContentProvider(CalendarProvider::class.java, CalendarContract.AUTHORITY)
        // DeviceIdTest shows getUniqueDeviceId prefers this OAID setting over every other source,
        // so the id printed below is this value.
        Settings.Global.putString(app.contentResolver, "pps_oaid", "5e1f0c2a-7d3b-4c9e-a8f1-2b6d0e4c9a71")
        // Lets the shadow AlarmManager report that exact alarms may be scheduled before the alarm
        // task asks.
        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        // Makes the package manager report a package under DouYinOpenApi.DOUYIN_PACKAGE, so the
        // login sees that app as installed.
        shadowOf(host.packageManager).installPackage(PackageInfo().apply { packageName = DouYinOpenApi.DOUYIN_PACKAGE })

        // uaChromaKey: a green picture with a red square.
        val picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)
        // Green fills the whole 64x48 picture, then the clip limits the red to x 16..47 and y
        // 12..35, a 32 by 24 block.
        Canvas(picture).apply { drawColor(Color.GREEN); clipRect(16, 12, 48, 36); drawColor(Color.RED) }
        // The module takes a file path, so the picture is written as a PNG into the host's cache
        // directory.
        val src = File(host.cacheDir, "green.png").apply { outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        // Filled by the complete callback with its first argument; idleUntil below waits on this.
        var keyed: Any? = null
        chromaKeyByJs(ChromaKeyOptionsJSONObject().apply {
            this.src = src.absolutePath
            complete = UTSCallback { keyed = it[0] }
        })
        // The result arrives through the main looper, so the looper has to be turned until
        // complete has run.
        idleUntil { keyed != null }
        println("uaChromaKey: " + JSON.stringify(keyed))

        println("CZDeviceId: unique device id " + getUniqueDeviceId())

        // uaCustomCamera: the surface becomes available, the user takes a photo and uses it.
        var photo: List<Any?>? = null
        // The same callback serves success, fail and cancel, so photo holds whichever arguments
        // come back.
        val done = UTSCallback { photo = it.toList() }
        openCustomCameraByJs(done, done, done)
        // CustomCamera.open only asks the host to start CustomCameraActivity; Robolectric records
        // that intent, and the activity is built here from it.
        val camera = Robolectric.buildActivity(CustomCameraActivity::class.java, shadowOf(host).nextStartedActivity).setup().get()
        // Collects a view and all of its descendants, depth first, so views can be found by type
        // or content description.
        fun views(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()
        val all = views(camera.window.decorView)
        // The system's part: the single TextureView gets a texture, then the activity is told the
        // surface is ready at 480x640.
        val texture = SurfaceTexture(0)
        all.filterIsInstance<TextureView>().single().setSurfaceTexture(texture)
        camera.onSurfaceTextureAvailable(texture, 480, 640)
        // Capture finishes asynchronously, so the looper is turned until Use photo becomes
        // visible.
        all.single { it.contentDescription == "Take photo" }.performClick()
        idleUntil { all.single { it.contentDescription == "Use photo" }.visibility == View.VISIBLE }
        // Use photo reports success through CustomCamera.success, which runs the caller's callback
        // once and then clears all three.
        all.single { it.contentDescription == "Use photo" }.performClick()
        println("uaCustomCamera: " + JSON.stringify(photo))

        // uaDouyinLogin: the Douyin app answers through the entry activity.
        registerDouyinLoginByJs("example-client-key")
        // douyinLoginByJs returns its Deferred at once, and the promise stays pending until the
        // entry activity below delivers the answer.
        val login = runBlocking { douyinLoginByJs(DouyinLoginOptions(_uA("user_info"), "example-state")) }
        // Plays the app's answer: an authorisation result whose state matches the one the login
        // sent. douyinLogin splits "user_info" on commas into a one-element granted list.
        Robolectric.buildActivity(DouYinEntryActivity::class.java, Intent(host, DouYinEntryActivity::class.java).apply {
            putExtra(DouYinOpenApi.EXTRA_TYPE, DouYinOpenApi.TYPE_AUTHORIZATION)
            putExtra(DouYinOpenApi.EXTRA_AUTH_CODE, "auth-code-1")
            putExtra(DouYinOpenApi.EXTRA_STATE, "example-state")
            putExtra(DouYinOpenApi.EXTRA_GRANTED_PERMISSIONS, "user_info")
        }).create()
        println("uaDouyinLogin: " + JSON.stringify(runBlocking { login.await() }))

        // Asks for an event starting one hour from now and ending 90 minutes from now, with a
        // 10-minute reminder, and waits for its id.
        val eventId = runBlocking {
            addRecordsCalendarEventByJs(RecordsCalendarEventJSONObject().apply {
                todoId = "todo-1"
                title = "Feeding"
                startAt = System.currentTimeMillis() + 3_600_000
                endAt = System.currentTimeMillis() + 5_400_000
                remindBeforeMinutes = 10
            }).await()
        }
        println("uaRecordsCalendar: event id $eventId")

        // One fixed now, so the task times below and the printed alarm offsets are all measured
        // from the same instant.
        val now = System.currentTimeMillis()
        showRecordsNotifyTaskByJs(RecordsNotifyTaskJSONObject().apply {
            taskId = "task-1"; type = "feeding"; label = "Feeding"; title = "Next feeding"
            startAt = now - 600_000; triggerAt = now + 1_800_000; remindBeforeMinutes = 10
            remindTitle = "Feeding soon"; remindBody = "Bottle in 10 minutes"; dueTitle = "Feeding time"; dueBody = "Time to feed"
        })
        // Reads back notification 8801 from the shadow NotificationManager, then takes its title
        // and progress from the standard extras keys.
        val ongoing = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(8801)
        println("uaRecordsNotify: notification '" + ongoing.extras.getString("android.title") + "' progress " + ongoing.extras.getInt("android.progress") + "%")
        showRecordsAlarmTaskByJs(RecordsAlarmTaskJSONObject().apply {
            taskId = "alarm-1"; type = "feeding"; label = "Feeding"; title = "Feeding time"; body = "120 ml"
            triggerAt = now + 3_600_000; stopText = "Stop"; snoozeText = "Snooze"; snoozeMinutes = 5
        })
        // Every alarm the shadow holds is listed. Subtracting now shows each alarm's offset; the
        // alarm task asked for 3,600,000 ms.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        println("uaRecordsNotify: alarms at " + alarms.map { it.triggerAtMs - now } + " ms from now; alarm permission " + JSON.stringify(runBlocking { getRecordsAlarmPermissionByJs().await() }))

        val widgets = AppWidgetManager.getInstance(app)
        // Creates one widget per provider on the shared record_widget layout. The provider's
        // onUpdate draws it through RecordsWidgetNative.render.
        val ids = listOf(RecordsWidgetFeedingProvider::class.java, RecordsWidgetSleepProvider::class.java).map { shadowOf(widgets).createWidget(it, R.layout.record_widget) }
        // Two cards in the JSON: the feeding card carries a value, a unit and progress 60, while
        // the sleep card has only a value.
        syncRecordsWidgetByJs("Records", "Mia", """[{"key":"feeding","label":"Feeding","value":"120","unit":"ml","progress":60},{"key":"sleep","label":"Sleep","value":"1h 20m"}]""", "en", "")
        for (id in ids) {
            // The card is read back as the bitmap in the widget's image view; the cast and !! fail
            // if nothing was drawn there.
            val bitmap = (shadowOf(widgets).getViewFor(id).findViewById<ImageView>(R.id.record_widget_image)!!.drawable as BitmapDrawable).bitmap
            println("uaRecordsWidget: widget $id drew a ${bitmap.width}x${bitmap.height} card")
        }

        requestAppReviewByJs()
        println("uaAppReview: requested (nothing to do on Android)")
        println("uaWatchBridge: " + getWatchStateJsonByJs())
    }
}
