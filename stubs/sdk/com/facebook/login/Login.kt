/*
 * Stand-in for the Facebook SDK's login (see com/facebook/Facebook.kt): the manager starts a sign-in
 * for result and turns its result into success, cancel or error; the handlers keep a login's outcome.
 */
package com.facebook.login

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.facebook.AccessToken
import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.FacebookRequestError
import com.facebook.FacebookServiceException
import com.facebook.internal.CallbackManagerImpl

class LoginResult(val accessToken: AccessToken)

class LoginManager {
    companion object {
        private val instance = LoginManager()

        fun getInstance(): LoginManager = instance
    }

    fun logInWithReadPermissions(activity: Activity, permissions: Collection<String>) {
        val intent = Intent("com.facebook.login.LOGIN").putExtra("permissions", permissions.toTypedArray())
        activity.startActivityForResult(intent, CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode())
    }

    /** The result's data carries "access_token" on success, or "error" with a message. */
    fun onActivityResult(resultCode: Int, data: Intent?, callback: FacebookCallback<LoginResult>?): Boolean {
        val token = data?.getStringExtra("access_token")
        when {
            resultCode == Activity.RESULT_CANCELED -> callback?.onCancel()
            resultCode == Activity.RESULT_OK && !token.isNullOrEmpty() -> callback?.onSuccess(LoginResult(AccessToken(token)))
            else -> callback?.onError(FacebookException(data?.getStringExtra("error") ?: "Login failed"))
        }
        return true
    }
}

class LoginClient {
    class Request

    /** A token on success, else the error's type, message and code. */
    data class Result(val token: String?, val errorType: String?, val errorMessage: String?, val errorCode: String?)
}

abstract class LoginMethodHandler {
    /**
     * Outcomes are kept here, whereas the SDK's handlers report them to their LoginClient.
     */
    var result: LoginClient.Result? = null

    /** Checks what a login returned: an "error_message" is the service's error; no token, an error. */
    fun processCodeExchange(request: LoginClient.Request, values: Bundle) {
        values.getString("error_message")?.let {
            throw FacebookServiceException(FacebookRequestError(values.getInt("error_code"), values.getString("error_type"), it), it)
        }
        if (values.getString("access_token").isNullOrEmpty()) throw FacebookException("No access token returned")
    }
}

class CustomTabLoginMethodHandler : LoginMethodHandler() {
    fun onComplete(request: LoginClient.Request, values: Bundle?, error: FacebookException?) {
        result = LoginClient.Result(values?.getString("access_token"), null, error?.message, null)
    }
}

class NativeAppLoginMethodHandler : LoginMethodHandler() {
    fun handleResultOk(request: LoginClient.Request, values: Bundle) {
        result = LoginClient.Result(values.getString("access_token"), null, null, null)
    }

    fun handleResultError(request: LoginClient.Request, type: String?, message: String?, code: String?) {
        result = LoginClient.Result(null, type, message, code)
    }
}
