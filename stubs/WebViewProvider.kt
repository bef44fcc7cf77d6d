/*
 * Stand-in for the device's WebView provider (Chromium), which Robolectric leaves out: its view
 * delegate gives the WebView no size, and its statics parse no file chooser result. Registered in
 * src/test/resources/robolectric.properties for the tests and the start.
 */
package stubs

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

/** Lays the WebView out like a plain View, so that it takes the size its parent gives it. */
@Implements(WebView::class)
class ShadowSizedWebView : ShadowWebView() {
    @RealObject private lateinit var view: WebView

    @Implementation
    protected fun onMeasure(widthSpec: Int, heightSpec: Int) =
        reflector(PlainView::class.java, view).onMeasure(widthSpec, heightSpec)

    @Implementation
    protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
        reflector(PlainView::class.java, view).setFrame(left, top, right, bottom)

    @ForType(View::class)
    interface PlainView {
        @Direct fun onMeasure(widthSpec: Int, heightSpec: Int)
        @Direct fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }
}

/** The picker's answer: the picked file when it returns RESULT_OK, otherwise none. */
@Implements(WebChromeClient.FileChooserParams::class)
class ShadowFileChooserParams {
    companion object {
        @Implementation @JvmStatic
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            if (resultCode == Activity.RESULT_OK) data?.data?.let { arrayOf(it) } else null
    }
}
