package app.login

import android.content.Intent
import com.facebook.FacebookCallback
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager
import com.facebook.login.LoginResult

/**
 * Like LoginManagerCallback, but passes the given callback to loginManager.onActivityResult with
 * the request code and intent.
 */
class LoginFacebookCallback(
    private val loginManager: LoginManager,
    private val callback: FacebookCallback<LoginResult>
) : CallbackManagerImpl.Callback {
    override fun onActivityResult(resultCode: Int, data: Intent?) {
        loginManager.onActivityResult(resultCode, data, callback)
    }
}
