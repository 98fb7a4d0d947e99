/*
 * Subclasses BaseRecordsWidgetProvider with card key "feeding" and large() true.
 */
package uts.sdk.modules.uaRecordsWidget

class RecordsWidgetFeedingProvider : BaseRecordsWidgetProvider() {
    override fun cardKey(): String = "feeding"

    override fun large(): Boolean = true
}
