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

/** An error the service answered with. */
class FacebookServiceException(val requestError: FacebookRequestError, message: String?) : FacebookException(message)

class FacebookRequestError(val errorCode: Int, val errorType: String?, val errorMessage: String?)

/** A signed-in user's access token. */
class AccessToken(val token: String)
