/*
 * Subclasses BaseRecordsWidgetProvider, supplying "solid" as its card key string.
 */
package uts.sdk.modules.uaRecordsWidget

class RecordsWidgetSolidProvider : BaseRecordsWidgetProvider() {
    override fun cardKey(): String = "solid"
}
