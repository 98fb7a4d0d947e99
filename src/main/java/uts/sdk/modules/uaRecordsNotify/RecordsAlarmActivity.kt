/*
 * Shows a full-screen alarm page that rings and vibrates until the user stops it, snoozes it or
 * three minutes pass. onCreate sets the lock-screen window flags, asks to dismiss the keyguard,
 * builds the views in code, fills them from the task JSON extra, cancels the alarm notification,
 * starts looping alarm audio and vibration, and posts the timeout. Stop, timeout and onDestroy all
 * go through stopAlarm, which releases the player, cancels vibration and removes the timeout.
 * Snooze first hands the stored taskJson and snoozeMinutes to RecordsAlarmNative.snoozeAlarm.
 * onNewIntent reuses the instance and restarts sound or vibration only if they were already
 * released, and each step catches and logs its own errors so one failure does not stop the rest.
 */
package uts.sdk.modules.uaRecordsNotify

import android.app.Activity
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import org.json.JSONObject

/**
 * 全屏闹钟页,承载响铃 + 震动,直到用户停止/稍后/超时。
 */
class RecordsAlarmActivity : Activity() {
  private val tag = "ua-records-alarm"
  /**
   * Null whenever nothing is ringing; releasePlayer resets it, and onNewIntent relies on that to
   * decide whether to start the ringtone again.
   */
  private var player: MediaPlayer? = null
  private var vibrator: Vibrator? = null
  private var handler: Handler? = null
  /**
   * Raw JSON from the latest intent, kept so snooze can pass it back; it is overwritten even when
   * the new extra is null.
   */
  private var taskJson: String? = null
  /**
   * Replaced only by a positive snoozeMinutes from the task, so 0 or a negative value keeps the
   * previous value.
   */
  private var snoozeMinutes: Double = 5.0
  /**
   * The view references are set by buildUi and stay null if it failed, in which case applyTask's
   * safe-call assignments change nothing.
   */
  private var titleView: TextView? = null
  private var bodyView: TextView? = null
  private var stopButton: Button? = null
  private var snoozeButton: Button? = null

  /**
   * A single instance is kept so cancelHandler can remove exactly this callback.
   */
  private val timeoutRunnable: Runnable = Runnable { stopAlarmAndFinish() }

  companion object {
    /**
     * 3 × 60 × 1000 = 180000 ms, after which the alarm stops and the page finishes.
     */
    private const val TIMEOUT_MILLIS: Long = 3L * 60L * 1000L
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    applyWindowFlags()
    requestDismissKeyguard()
    // buildUi must run before applyTask, because applyTask writes into the views it creates.
    buildUi()
    applyTask(getIntent())
    cancelNotification()
    startRingtone()
    startVibrate()
    val current = Handler(Looper.getMainLooper())
    handler = current
    current.postDelayed(timeoutRunnable, TIMEOUT_MILLIS)
  }

  override fun onNewIntent(intent: Intent?) {
    super.onNewIntent(intent)
    // setIntent makes getIntent return the newest intent instead of the one that created the
    // activity.
    setIntent(intent)
    applyTask(intent)
    cancelNotification()
    if (player == null) {
      startRingtone()
    }
    if (vibrator == null) {
      startVibrate()
    }
  }

  override fun onDestroy() {
    stopAlarm()
    super.onDestroy()
  }

  /** 点亮并盖过锁屏。*/
  private fun applyWindowFlags() {
    try {
      // API 27 (O_MR1) and later use the activity methods; older versions use the deprecated
      // window flags for the same effect.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
        setShowWhenLocked(true)
        setTurnScreenOn(true)
      } else {
        @Suppress("DEPRECATION")
        run {
          this.getWindow().addFlags(
            WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
              WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
          )
        }
      }
      // Keep-screen-on is added on both API paths so the display stays lit while ringing.
      window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    } catch (error: Throwable) {
      Log.e(tag, "applyWindowFlags failed", error)
    }
    try {
      setFinishOnTouchOutside(false)
    } catch (error: Throwable) {
      Log.e(tag, "setFinishOnTouchOutside failed", error)
    }
  }

  private fun requestDismissKeyguard() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        // If the service is not a KeyguardManager the request is skipped; the null callback means
        // the outcome is not observed.
        val keyguard = this.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager ?: return
        keyguard.requestDismissKeyguard(this, null)
      }
    } catch (error: Throwable) {
      Log.e(tag, "requestDismissKeyguard failed", error)
    }
  }

  private fun buildUi() {
    try {
      val root = LinearLayout(this)
      root.orientation = LinearLayout.VERTICAL
      root.gravity = Gravity.CENTER
      // An alpha of 204 out of 255 gives black at about 80% opacity.
      root.setBackgroundColor(Color.argb(204, 0, 0, 0))
      val padding = dp(24)
      root.setPadding(padding, padding, padding, padding)

      val title = TextView(this)
      title.setTextColor(Color.WHITE)
      title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 30f)
      title.gravity = Gravity.CENTER
      title.text = "Alarm"
      root.addView(title, matchWrap())
      titleView = title

      val body = TextView(this)
      body.setTextColor(Color.WHITE)
      body.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f)
      body.gravity = Gravity.CENTER
      body.setPadding(0, dp(16), 0, dp(32))
      root.addView(body, matchWrap())
      bodyView = body

      val buttons = LinearLayout(this)
      buttons.orientation = LinearLayout.HORIZONTAL
      buttons.gravity = Gravity.CENTER

      val stop = Button(this)
      stop.text = "Stop"
      stop.setOnClickListener { stopAlarmAndFinish() }
      buttons.addView(stop, weightWrap())

      val snooze = Button(this)
      snooze.text = "Snooze"
      snooze.setOnClickListener { snoozeAndFinish() }
      buttons.addView(snooze, weightWrap())
      root.addView(buttons, matchWrap())

      stopButton = stop
      snoozeButton = snooze
      setContentView(root)
    } catch (error: Throwable) {
      Log.e(tag, "buildUi failed", error)
    }
  }

  private fun applyTask(intent: Intent?) {
    try {
      // The key must match what RecordsAlarmNative puts into the intent.
      val json = intent?.getStringExtra(RecordsAlarmNative.EXTRA_TASK)
      taskJson = json
      // A null or empty extra leaves the current texts and snoozeMinutes as they were.
      if (json.isNullOrEmpty()) {
        return
      }
      val data = JSONObject(json)
      val title = data.optString("title", "")
      val body = data.optString("body", "")
      val stopText = data.optString("stopText", "")
      val snoozeText = data.optString("snoozeText", "")
      val minutes = data.optDouble("snoozeMinutes", 5.0)
      if (minutes > 0) {
        snoozeMinutes = minutes
      }
      // Empty strings fall back to the same defaults buildUi set.
      titleView?.text = if (title.isNotEmpty()) title else "Alarm"
      bodyView?.text = body
      stopButton?.text = if (stopText.isNotEmpty()) stopText else "Stop"
      snoozeButton?.text = if (snoozeText.isNotEmpty()) snoozeText else "Snooze"
      Log.d(tag, "applyTask taskId=${data.optString("taskId", "")}")
    } catch (error: Throwable) {
      Log.e(tag, "applyTask failed", error)
    }
  }

  /** 闹钟页打开时取消闹钟通知。*/
  private fun cancelNotification() {
    try {
      RecordsAlarmNative.cancelAlarmNotification(this)
    } catch (error: Throwable) {
      Log.e(tag, "cancelNotification failed", error)
    }
  }

  private fun startRingtone() {
    var newPlayer: MediaPlayer? = null
    try {
      // Falls back from the alarm tone to the ringtone and then the notification tone; if none
      // exists the page stays silent but still vibrates.
      var uri: Uri? = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
      if (uri == null) {
        uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        if (uri == null) {
          uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
          if (uri == null) {
            return
          }
        }
      }
      newPlayer = MediaPlayer()
      val attributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()
      newPlayer.setAudioAttributes(attributes)
      newPlayer.setDataSource(this, uri)
      newPlayer.isLooping = true
      // prepare is the blocking form, so the player is ready before start; looping keeps it
      // ringing until released.
      newPlayer.prepare()
      newPlayer.start()
      player = newPlayer
    } catch (error: Throwable) {
      Log.e(tag, "startRingtone failed", error)
      // Releases the half-built local player, then releasePlayer clears the field so player stays
      // null after a failure.
      newPlayer?.release()
      releasePlayer()
    }
  }

  private fun startVibrate() {
    try {
      val current = this.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator ?: return
      vibrator = current
      // With createWaveform the timings alternate off and on, so this is 1 s pause and 1 s
      // vibration; a repeat index of 0 loops it until cancel.
      val pattern = longArrayOf(1000L, 1000L)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        current.vibrate(VibrationEffect.createWaveform(pattern, 0))
      } else {
        @Suppress("DEPRECATION")
        current.vibrate(pattern, 0)
      }
    } catch (error: Throwable) {
      Log.e(tag, "startVibrate failed", error)
    }
  }

  /**
   * The snooze failure is only logged, and the page still stops ringing and closes.
   */
  private fun snoozeAndFinish() {
    try {
      RecordsAlarmNative.snoozeAlarm(taskJson, snoozeMinutes)
    } catch (error: Throwable) {
      Log.e(tag, "snoozeAndFinish failed", error)
    }
    stopAlarm()
    finish()
  }

  private fun stopAlarmAndFinish() {
    stopAlarm()
    finish()
  }

  /**
   * Each step clears its reference or removes its callback, so the repeat call from onDestroy
   * after stop or snooze does nothing more.
   */
  private fun stopAlarm() {
    releasePlayer()
    stopVibrate()
    cancelHandler()
  }

  private fun releasePlayer() {
    try {
      val current = player
      if (current != null) {
        if (current.isPlaying) {
          current.stop()
        }
        current.release()
      }
    } catch (error: Throwable) {
      Log.e(tag, "releasePlayer failed", error)
    } finally {
      // The reference is cleared even if stop or release throws, so onNewIntent can start a new
      // player.
      player = null
    }
  }

  private fun stopVibrate() {
    try {
      vibrator?.cancel()
    } catch (error: Throwable) {
      Log.e(tag, "stopVibrate failed", error)
    } finally {
      vibrator = null
    }
  }

  private fun cancelHandler() {
    try {
      handler?.removeCallbacks(timeoutRunnable)
    } catch (error: Throwable) {
      Log.e(tag, "cancelHandler failed", error)
    }
  }

  private fun matchWrap(): LinearLayout.LayoutParams {
    return LinearLayout.LayoutParams(
      ViewGroup.LayoutParams.MATCH_PARENT,
      ViewGroup.LayoutParams.WRAP_CONTENT
    )
  }

  private fun weightWrap(): LinearLayout.LayoutParams {
    // A width of 0 with weight 1 splits the row equally between the two buttons.
    val params = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
    params.weight = 1f
    params.setMargins(dp(8), 0, dp(8), 0)
    return params
  }

  private fun dp(value: Int): Int {
    // Converts dp to pixels by truncation; for example, at density 2.75, dp(24) gives 66.
    return (value * resources.displayMetrics.density).toInt()
  }
}
