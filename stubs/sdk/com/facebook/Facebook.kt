/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): only the members the app
 * calls, under the names it calls them.
 */
package com.facebook

import android.content.Intent

/** What a login ends with. */
interface FacebookCallback<RESULT> {
    fun onSuccess(result: RESULT)
    fun onCancel()
    fun onError(error: FacebookException)
}

/** Takes the activity results that belong to the SDK. */
interface CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
}

open class FacebookException(message: String?) : RuntimeException(message)

/** An error the service answered with; m holds its code (m), type (o) and message (a()). */
class FacebookServiceException(val m: FacebookRequestError, message: String?) : FacebookException(message)

class FacebookRequestError(val m: Int, val o: String?, private val message: String?) {
    fun a(): String? = message
}

/** A signed-in user's access token; p is the token text. */
class AccessToken(val p: String)
