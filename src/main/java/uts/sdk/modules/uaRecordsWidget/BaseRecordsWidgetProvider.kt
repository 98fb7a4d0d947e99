package uts.sdk.modules.uaRecordsWidget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context

/**
 * Base of the ten widget providers: each names its card, and every widget id the system updates
 * is drawn through RecordsWidgetNative.render.
 */
abstract class BaseRecordsWidgetProvider : AppWidgetProvider() {
    abstract fun cardKey(): String

    open fun large(): Boolean = false

    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (id in appWidgetIds) {
            RecordsWidgetNative.render(context, appWidgetManager, id, cardKey(), large())
        }
    }
}
