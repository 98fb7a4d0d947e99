/*
 * Exposes notification and full-screen alarm functions to the JS side. The permission getters wrap
 * a snapshot from readPermission or readAlarmPermission in a UTSPromise. The request functions
 * show the POST_NOTIFICATIONS dialog only when the device runs and the app targets Android 13 or
 * later; in every other case they just resolve a fresh snapshot. Show functions serialise the task
 * with JSON.stringify and pass the string to the native helpers. The ByJs variants copy
 * JSON-object fields into typed tasks or turn promises into Deferred, and none of the promises
 * here call reject.
 */
package uts.sdk.modules.uaRecordsNotify

import android.os.Build

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts._uA
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred

import kotlinx.coroutines.Deferred

val POST_NOTIFICATIONS = "android.permission.POST_NOTIFICATIONS"

/**
 * granted reflects only whether notifications are enabled; exact-alarm ability is reported
 * separately and does not affect it.
 */
fun readPermission(): RecordsNotifyPermission {
  return RecordsNotifyPermission(
    granted = RecordsNotifyNative.areNotificationsEnabled(),
    exactAlarm = RecordsNotifyNative.canScheduleExactAlarms()
  )
}

/**
 * Checks requirements in a fixed order and records only the first one that fails, so later checks
 * are skipped. For example, with notifications on and exact alarms off, missing is "exactAlarm"
 * and the full-screen check never runs.
 */
fun readAlarmPermission(): RecordsAlarmPermission {
  val notifications = RecordsNotifyNative.areNotificationsEnabled();
  var missing = "";
  if (!notifications) {
    missing = "notification";
  } else if (!RecordsNotifyNative.canScheduleExactAlarms()) {
    missing = "exactAlarm";
  } else if (!RecordsAlarmNative.getPermission()) {
    missing = "fullScreen";
  }

  // supported is always true on this path, and granted is true only when all three checks passed
  // and missing stayed empty.
  return RecordsAlarmPermission(
    supported = true,
    granted = notifications && missing == "",
    missing = missing
  )
}

val getRecordsNotifyPermission: () -> UTSPromise<RecordsNotifyPermission> = fun(): UTSPromise<RecordsNotifyPermission> {
  return UTSPromise<RecordsNotifyPermission> { resolve, _ ->
    resolve(readPermission())
  }
}

val requestRecordsNotifyPermission: () -> UTSPromise<RecordsNotifyPermission> = fun(): UTSPromise<RecordsNotifyPermission> {
  return UTSPromise<RecordsNotifyPermission> { resolve, _ ->
    val activity = UTSAndroid.getUniActivity()
    // Without an activity no permission dialog can be shown, so the caller gets the current state.
    if (activity == null) {
      resolve(readPermission())
      return@UTSPromise
    }

    // The POST_NOTIFICATIONS runtime request applies only when the OS is API 33 (TIRAMISU) or
    // higher and the app also targets 33 or higher; otherwise the current state is returned
    // unchanged.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
      resolve(readPermission())
      return@UTSPromise
    }

    // Both the grant and deny callbacks ignore their arguments and re-read the state, so the
    // caller always receives a fresh snapshot.
    UTSAndroid.requestSystemPermission(activity, _uA(POST_NOTIFICATIONS), { _, _ ->
      resolve(readPermission())
    }, { _, _ ->
      resolve(readPermission())
    })
  }
}

val showRecordsNotifyTask: (task: RecordsNotifyTask) -> Unit = fun(task: RecordsNotifyTask): Unit {
  RecordsNotifyNative.showNextTask(JSON.stringify(task))
}

val clearRecordsNotifyTask: () -> Unit = fun(): Unit {
  RecordsNotifyNative.clearNextTask()
}

val openRecordsNotifySettings: () -> Unit = fun(): Unit {
  RecordsNotifyNative.openNotificationSettings()
}

val openRecordsNotifyExactAlarmSettings: () -> Unit = fun(): Unit {
  RecordsNotifyNative.openExactAlarmSettings()
}

val getRecordsAlarmPermission: () -> UTSPromise<RecordsAlarmPermission> = fun(): UTSPromise<RecordsAlarmPermission> {
  return UTSPromise<RecordsAlarmPermission> { resolve, _ ->
    resolve(readAlarmPermission())
  }
}

val requestRecordsAlarmPermission: () -> UTSPromise<RecordsAlarmPermission> = fun(): UTSPromise<RecordsAlarmPermission> {
  return UTSPromise<RecordsAlarmPermission> { resolve, _ ->
    val activity = UTSAndroid.getUniActivity()
    if (activity == null) {
      resolve(readAlarmPermission())
      return@UTSPromise
    }

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.TIRAMISU) {
      resolve(readAlarmPermission())
      return@UTSPromise
    }

    // Only POST_NOTIFICATIONS is requested here. Exact-alarm and full-screen gaps reported in
    // missing are not requested by this code, and the settings openers are how the user can reach
    // them.
    UTSAndroid.requestSystemPermission(activity, _uA(POST_NOTIFICATIONS), { _, _ ->
      resolve(readAlarmPermission())
    }, { _, _ ->
      resolve(readAlarmPermission())
    })
  }
}

val showRecordsAlarmTask: (task: RecordsAlarmTask) -> Unit = fun(task: RecordsAlarmTask): Unit {
  RecordsAlarmNative.showAlarm(JSON.stringify(task))
}

val clearRecordsAlarmTask: () -> Unit = fun(): Unit {
  RecordsAlarmNative.clearAlarm()
}

val openRecordsAlarmSettings: () -> Unit = fun(): Unit {
  RecordsAlarmNative.openSettings()
}

suspend fun getRecordsNotifyPermissionByJs(): Deferred<RecordsNotifyPermission> {
  return getRecordsNotifyPermission().toDeferred()
}

suspend fun requestRecordsNotifyPermissionByJs(): Deferred<RecordsNotifyPermission> {
  return requestRecordsNotifyPermission().toDeferred()
}

/**
 * Copies each field of the JSON-object task into RecordsNotifyTask one by one, so a field added to
 * the task type must also be added here or it will not reach the native side.
 */
fun showRecordsNotifyTaskByJs(task: RecordsNotifyTaskJSONObject): Unit {
  showRecordsNotifyTask(RecordsNotifyTask(
    taskId = task.taskId,
    type = task.type,
    label = task.label,
    title = task.title,
    startAt = task.startAt,
    triggerAt = task.triggerAt,
    remindBeforeMinutes = task.remindBeforeMinutes,
    remindTitle = task.remindTitle,
    remindBody = task.remindBody,
    dueTitle = task.dueTitle,
    dueBody = task.dueBody
  ))
}

fun clearRecordsNotifyTaskByJs(): Unit {
  clearRecordsNotifyTask()
}

fun openRecordsNotifySettingsByJs(): Unit {
  openRecordsNotifySettings()
}

fun openRecordsNotifyExactAlarmSettingsByJs(): Unit {
  openRecordsNotifyExactAlarmSettings()
}

suspend fun getRecordsAlarmPermissionByJs(): Deferred<RecordsAlarmPermission> {
  return getRecordsAlarmPermission().toDeferred()
}

suspend fun requestRecordsAlarmPermissionByJs(): Deferred<RecordsAlarmPermission> {
  return requestRecordsAlarmPermission().toDeferred()
}

/**
 * Copies the alarm fields the same way as showRecordsNotifyTaskByJs. The serialised result is what
 * RecordsAlarmActivity later reads back by key, such as title, body, stopText, snoozeText and
 * snoozeMinutes.
 */
fun showRecordsAlarmTaskByJs(task: RecordsAlarmTaskJSONObject): Unit {
  showRecordsAlarmTask(RecordsAlarmTask(
    taskId = task.taskId,
    type = task.type,
    label = task.label,
    title = task.title,
    body = task.body,
    triggerAt = task.triggerAt,
    stopText = task.stopText,
    snoozeText = task.snoozeText,
    snoozeMinutes = task.snoozeMinutes
  ))
}

fun clearRecordsAlarmTaskByJs(): Unit {
  clearRecordsAlarmTask()
}

fun openRecordsAlarmSettingsByJs(): Unit {
  openRecordsAlarmSettings()
}
