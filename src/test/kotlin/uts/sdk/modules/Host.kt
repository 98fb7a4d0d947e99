package uts.sdk.modules

import android.os.Looper
import io.dcloud.uts.UniHostActivity
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.runBlocking
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Plays the app: starts the host activity, which hands itself to the runtime. */
fun startHost(): UniHostActivity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()

/** Runs the main looper until the condition holds, as the app's main thread would. */
fun awaitMain(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 10_000
    while (!condition()) {
        check(System.currentTimeMillis() < deadline) { "timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(5)
    }
}

fun <T> Deferred<T>.result(): T = runBlocking { await() }

fun <T> Deferred<T>.failure(): Throwable = runBlocking {
    try {
        await()
        error("resolved")
    } catch (error: IllegalStateException) {
        throw error
    } catch (error: Throwable) {
        error
    }
}
