package com.ellenia.direto.webview.usecases

import com.facebook.FacebookCallback
import com.facebook.FacebookException
import com.facebook.login.LoginResult

/** Opens the web app's Facebook sign-in with a successful login; other outcomes open nothing. */
class OpenFacebookSigninCallback(private val open: (result: LoginResult) -> Unit) : FacebookCallback<LoginResult> {
    override fun onSuccess(result: LoginResult) = open(result)

    /**
     * Nothing is loaded, and the web app stays on its current page.
     */
    override fun onCancel() {}

    override fun onError(error: FacebookException) {}
}
