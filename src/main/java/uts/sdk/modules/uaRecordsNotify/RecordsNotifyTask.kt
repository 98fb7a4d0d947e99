/*
 * Data object extending UTSObject that holds eleven notification-task fields, all constructor
 * parameters and each marked @JsonNotNull, so none may be null.
 */
package uts.sdk.modules.uaRecordsNotify

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class RecordsNotifyTask(
    @JsonNotNull var taskId: String,
    @JsonNotNull var type: String,
    @JsonNotNull var label: String,
    @JsonNotNull var title: String,
    @JsonNotNull var startAt: Number,
    @JsonNotNull var triggerAt: Number,
    @JsonNotNull var remindBeforeMinutes: Number,
    @JsonNotNull var remindTitle: String,
    @JsonNotNull var remindBody: String,
    @JsonNotNull var dueTitle: String,
    @JsonNotNull var dueBody: String
) : UTSObject()
