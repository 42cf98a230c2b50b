/*
 * Tests TaskRunnable in both of its roles. With kinds 0 and 1 it is given a login handler, a
 * LoginClient request and a response bundle. It must turn an access_token into a successful
 * result, error fields into an error result, and an empty bundle into the no-token result. With
 * kind 2 it runs a callable on an executor and forwards the resulting task's outcome to a
 * TaskCompletionSource.
 */
package app.login

import android.os.Bundle
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.android.gms.tasks.Tasks
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.Callable
import java.util.concurrent.Executor

@RunWith(RobolectricTestRunner::class)
class LoginTasksTest {
    private val request = LoginClient.Request()
    private val token = Bundle().apply { putString("access_token", "tok") }
    /**
     * As the assertions read LoginClient.Result, the order is token, error type, error message,
     * error code.
     */
    private val noToken = LoginClient.Result(null, null, "No access token returned", null)

    @Test
    fun loginHandlersRunTheCodeExchangeAndReportItsOutcome() {
        val customTab = CustomTabLoginMethodHandler()
        // run() is called directly, so handler.result is set by the time it returns.
        TaskRunnable(customTab, request, token, 0).run()
        assertEquals(LoginClient.Result("tok", null, null, null), customTab.result)
        TaskRunnable(customTab, request, Bundle(), 0).run()
        assertEquals(noToken, customTab.result)

        val nativeApp = NativeAppLoginMethodHandler()
        TaskRunnable(nativeApp, request, token, 1).run()
        assertEquals(LoginClient.Result("tok", null, null, null), nativeApp.result)
        val error = Bundle().apply { putString("error_message", "Conta bloqueada"); putString("error_type", "OAuthException"); putInt("error_code", 190) }
        TaskRunnable(nativeApp, request, error, 1).run()
        // The int error_code 190 comes back as the string "190".
        assertEquals(LoginClient.Result(null, "OAuthException", "Conta bloqueada", "190"), nativeApp.result)
        TaskRunnable(nativeApp, request, Bundle(), 1).run()
        assertEquals(noToken, nativeApp.result)
    }

    @Test
    fun otherKindsForwardTheTaskOutcomeToTheCompletionSource() {
        fun forward(callable: Callable<Task<*>>): Task<Any> =
            TaskCompletionSource<Any>().also { TaskRunnable(callable, Executor { it.run() }, it, 2).run() }.task
        val failure = IllegalStateException("offline")
        assertEquals("pedido", forward { Tasks.forResult("pedido") }.result)
        assertEquals(failure, forward { Tasks.forException<String>(failure) }.exception)
        // A callable that throws must fail the task the same way as one that returns a failed
        // task.
        assertEquals(failure, forward { throw failure }.exception)
    }
}
