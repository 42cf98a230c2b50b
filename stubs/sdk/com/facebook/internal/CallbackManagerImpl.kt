/* Stand-in for the Facebook SDK's callback manager (see com/facebook/Facebook.kt). */
package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {
    /** The callbacks, by the request code whose results they take. */
    val a: MutableMap<Int, Callback> = HashMap()

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = a[requestCode] ?: return false
        callback.a(resultCode, data)
        return true
    }

    interface Callback {
        fun a(i: Int, intent: Intent?)
    }

    enum class RequestCodeOffset {
        Login;

        /** The request code of this kind of result. */
        fun f(): Int = 0xface + ordinal
    }
}
