/*
 * Subclasses BaseRecordsWidgetProvider, supplying "stool" as its card key string.
 */
package uts.sdk.modules.uaRecordsWidget

class RecordsWidgetStoolProvider : BaseRecordsWidgetProvider() {
    override fun cardKey(): String = "stool"
}
