/*
 * Subclasses BaseRecordsWidgetProvider, supplying "feeding_ring" as its card key string.
 */
package uts.sdk.modules.uaRecordsWidget

class RecordsWidgetAvatarRingProvider : BaseRecordsWidgetProvider() {
    override fun cardKey(): String = "feeding_ring"
}
