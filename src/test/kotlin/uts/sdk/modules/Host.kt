package uts.sdk.modules

import android.os.Looper
import android.view.View
import android.view.ViewGroup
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

/** Calls a module's suspending entry as the runtime does and waits for its promise. */
fun <T> call(entry: suspend () -> Deferred<T>): T = runBlocking { entry().await() }

/** Calls a module's suspending entry and leaves its promise running. */
fun <T> start(entry: suspend () -> Deferred<T>): Deferred<T> = runBlocking { entry() }

fun Deferred<*>.rejection(): Throwable = runBlocking { runCatching { await() }.exceptionOrNull()!! }

/** The view and every view below it, in drawing order. */
fun descendants(view: View): List<View> =
    listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { descendants(view.getChildAt(it)) } else emptyList()
