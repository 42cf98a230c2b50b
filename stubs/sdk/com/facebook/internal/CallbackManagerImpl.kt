/* Stand-in for the Facebook SDK's callback manager (see com/facebook/Facebook.kt). */
package com.facebook.internal

import android.content.Intent
import com.facebook.CallbackManager

class CallbackManagerImpl : CallbackManager {
    private val callbacks: MutableMap<Int, Callback> = HashMap()

    fun registerCallback(requestCode: Int, callback: Callback) {
        callbacks[requestCode] = callback
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        val callback = callbacks[requestCode] ?: return false
        callback.onActivityResult(resultCode, data)
        return true
    }

    interface Callback {
        fun onActivityResult(resultCode: Int, data: Intent?)
    }

    enum class RequestCodeOffset {
        Login;

        /** The request code of this kind of result. */
        fun toRequestCode(): Int = 0xface + ordinal
    }
}
