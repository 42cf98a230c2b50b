package app.login

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager

/**
 * Forwards each result to loginManager.c with a null callback.
 */
class LoginManagerCallback(
    private val loginManager: LoginManager
) : CallbackManagerImpl.Callback {
    override fun a(i: Int, intent: Intent?) {
        loginManager.c(i, intent, null)
    }
}
