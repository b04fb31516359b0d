package it.brasario.app

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import javax.net.ssl.HttpsURLConnection
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.AndroidKeyStoreStandIn
import standin.BackendStandIn

/**
 * The app's start here: the stand-ins of stubs/ started and the app pointed at them, then Robolectric
 * hosts MainActivity, whose screen texts are printed and drawn to target/screen.png. The host's part only; run by the README's start command, not by the tests.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartScreen {
    @Test fun start() {
        val backend = BackendStandIn().start()
        System.setProperty("brasario.apiBaseUrl", backend.baseUrl)
        System.setProperty("brasario.installApi", backend.baseUrl.trimEnd('/'))
        System.setProperty("brasario.versionUrl", backend.versionUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.siteTrust.socketFactory)
        AndroidKeyStoreStandIn.install()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        val decor = activity.window.decorView
        val w = 480; val h = 1000
        decor.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        decor.layout(0, 0, w, h)
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        decor.draw(Canvas(bitmap))
        val out = File("target/screen.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        printTexts(decor)
        println("Screen saved to ${out.absolutePath}")
        backend.stop()
    }

    private fun printTexts(view: View) {
        if (view is TextView) println(if (view.text.isNullOrEmpty()) "[${view.hint ?: ""}]" else view.text.toString())
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
