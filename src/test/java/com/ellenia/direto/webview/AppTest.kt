/*
 * Base for the Robolectric tests. Each test gets a new OrderHubBackend with AppSettings.apiBaseUrl
 * pointed at it. start builds MainActivity through setup(), and waitFor pumps the main looper
 * until a condition holds.
 */
package com.ellenia.direto.webview

import android.content.Intent
import android.os.Looper
import backend.OrderHubBackend
import com.ellenia.direto.webview.config.AppSettings
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Each test runs the app against a fresh backend stand-in that AppSettings points at. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: OrderHubBackend

    @Before
    fun startBackend() {
        backend = OrderHubBackend()
        AppSettings.apiBaseUrl = backend.url
        // Companion state outlives a test in the same JVM, so a deep link handled in one test
        // would otherwise arm a history clear in the next.
        MainActivity.shouldClearHistory = false
    }

    @After
    fun stopBackend() = backend.close()

    fun start(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)) =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    /** Runs the main looper until done() holds. */
    fun waitFor(done: () -> Boolean) {
        // Fails the test after 10 seconds instead of hanging.
        val end = System.currentTimeMillis() + 10_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            // Runs anything background work has posted to the main thread, then sleeps so IO
            // threads can progress.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
