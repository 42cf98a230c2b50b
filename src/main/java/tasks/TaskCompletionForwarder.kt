package tasks

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.CancellationException

/**
 * Completes source with a finished task's result or exception (a cancelled task's is a
 * CancellationException); kind tags the forwarder for its caller.
 */
class TaskCompletionForwarder(private val source: TaskCompletionSource<Any>, val kind: Int) : OnCompleteListener<Any?> {
    override fun onComplete(task: Task<Any?>) {
        // A task that failed without an exception was cancelled. Source must not be complete yet,
        // because setResult and setException throw on a completed source.
        if (task.isSuccessful) source.setResult(task.result) else source.setException(task.exception ?: CancellationException())
    }
}
