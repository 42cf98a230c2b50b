package dialog

import android.content.DialogInterface
import android.webkit.JsResult

/** A JavaScript confirm's dialog button: kind 0 confirms, any other kind cancels. */
class JsResultClickListener(private val result: JsResult, private val kind: Int) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        // The button's kind is fixed when the listener is built, so `which` is ignored.
        if (kind == 0) result.confirm() else result.cancel()
    }
}
