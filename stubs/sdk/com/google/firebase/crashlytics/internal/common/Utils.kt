/* Stand-in for crashlytics' Utils: only the member the app reads, an executor that runs in place. */
package com.google.firebase.crashlytics.internal.common

import java.util.concurrent.Executor

object Utils {
    val a: Executor = Executor { it.run() }
}
