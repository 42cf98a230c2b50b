/*
 * Runs one of three jobs chosen by an integer kind, each reading its inputs from three untyped
 * slots that are cast only when run executes. Kind 0 exchanges a login code through a custom-tab
 * handler and reports the outcome through onComplete. Kind 1 does the same through a native-app
 * handler and reports through handleResultOk or handleResultError. Any other kind calls a Callable
 * that returns a Task and forwards that Task's completion into a TaskCompletionSource. Each branch
 * turns failures into results instead of letting them escape from run.
 */
package app.login

import android.os.Bundle
import com.facebook.FacebookException
import com.facebook.FacebookServiceException
import com.facebook.login.CustomTabLoginMethodHandler
import com.facebook.login.LoginClient
import com.facebook.login.NativeAppLoginMethodHandler
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import tasks.TaskCompletionForwarder
import java.util.concurrent.Callable
import java.util.concurrent.Executor

/**
 * The caller must put values in first, second and third whose types match kind, or run fails with
 * ClassCastException before any work starts.
 */
class TaskRunnable(
    private val first: Any?,
    private val second: Any?,
    private val third: Any?,
    private val kind: Int
) : Runnable {
    /**
     * Runs on whatever thread executes this Runnable, so the code exchange in kinds 0 and 1 and
     * the Callable in other kinds all block that thread.
     */
    override fun run() {
        when (kind) {
            0 -> {
                val customTabLoginMethodHandler = first as CustomTabLoginMethodHandler
                val request = second as LoginClient.Request
                val bundle = third as Bundle
                try {
                    customTabLoginMethodHandler.processCodeExchange(request, bundle)
                    // If either call throws FacebookException, onComplete still runs, with a null bundle
                    // and the exception.
                    customTabLoginMethodHandler.onComplete(request, bundle, null)
                } catch (ex: FacebookException) {
                    customTabLoginMethodHandler.onComplete(request, null, ex)
                }
            }
            1 -> {
                val nativeAppLoginMethodHandler = first as NativeAppLoginMethodHandler
                val request = second as LoginClient.Request
                val bundle = third as Bundle
                try {
                    nativeAppLoginMethodHandler.processCodeExchange(request, bundle)
                    nativeAppLoginMethodHandler.handleResultOk(request, bundle)
                } catch (ex: FacebookServiceException) {
                    // FacebookServiceException is a subclass of FacebookException, so it must be
                    // caught first to keep the server's error type, message and code. For example,
                    // an error code of 190 is passed on as the string "190".
                    val error = ex.requestError
                    nativeAppLoginMethodHandler.handleResultError(
                        request, error.errorType, error.errorMessage, error.errorCode.toString()
                    )
                } catch (ex: FacebookException) {
                    // Any other SDK failure passes only the exception message, with a null error
                    // type and a null code.
                    nativeAppLoginMethodHandler.handleResultError(request, null, ex.message, null)
                }
            }
            else -> {
                // These casts are unchecked because of generics, so a mismatched Task or source
                // type surfaces later, when results are read.
                val callable = first as Callable<Task<Any?>>
                val executor = second as Executor
                val taskCompletionSource = third as TaskCompletionSource<Any>
                try {
                    val task = callable.call()
                    // Completion listeners run on the given executor, not on the thread that
                    // called the Callable.
                    task.addOnCompleteListener(executor, TaskCompletionForwarder(taskCompletionSource, 1))
                } catch (e: Exception) {
                    // This catch covers only a throw from call() itself. A Task that fails later
                    // reaches the source through the forwarder instead.
                    taskCompletionSource.setException(e)
                }
            }
        }
    }
}
