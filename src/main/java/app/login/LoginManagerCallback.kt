package app.login

import android.content.Intent
import com.facebook.internal.CallbackManagerImpl
import com.facebook.login.LoginManager

/**
 * Forwards each result to loginManager.onActivityResult with a null callback.
 */
class LoginManagerCallback(
    private val loginManager: LoginManager
) : CallbackManagerImpl.Callback {
    override fun onActivityResult(resultCode: Int, data: Intent?) {
        loginManager.onActivityResult(resultCode, data, null)
    }
}
