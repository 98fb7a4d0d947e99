/*
 * Exposes records-widget operations as function values that forward to RecordsWidgetNative, with
 * each ByJs function only calling its matching value. Sync alone checks its input before calling
 * native code.
 */
package uts.sdk.modules.uaRecordsWidget

import io.dcloud.uts.console

val syncRecordsWidget: (String, String, String, String, String) -> Unit = { title, subtitle, cardsJson, locale, avatar ->
    if (cardsJson.isEmpty() || cardsJson == "[]") {
        console.error("[ua-records-widget][android] empty cards")
    }
    else {
        RecordsWidgetNative.sync(title, subtitle, cardsJson, locale, avatar)
    }
}

val setRecordsWidgetLocale: (String) -> Unit = { locale ->
    RecordsWidgetNative.setLocale(locale)
}

val reloadRecordsWidget: () -> Unit = {
    RecordsWidgetNative.reload()
}

/**
 * Returns native requestPinWidget's Boolean unchanged.
 */
val requestRecordsWidgetPin: () -> Boolean = { RecordsWidgetNative.requestPinWidget() }

fun syncRecordsWidgetByJs(title: String, subtitle: String, cardsJson: String, locale: String, avatar: String) {
    syncRecordsWidget(title, subtitle, cardsJson, locale, avatar)
}

fun setRecordsWidgetLocaleByJs(locale: String) {
    setRecordsWidgetLocale(locale)
}

fun reloadRecordsWidgetByJs() {
    reloadRecordsWidget()
}

fun requestRecordsWidgetPinByJs(): Boolean {
    return requestRecordsWidgetPin()
}
