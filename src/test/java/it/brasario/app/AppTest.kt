package it.brasario.app

import android.Manifest
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.net.ServerSocket
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import standin.AndroidKeyStoreStandIn
import standin.BackendStandIn

/** The host's part: the stand-ins started, the app pointed at them, MainActivity driven as a user would. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    lateinit var backend: BackendStandIn
    lateinit var controller: ActivityController<MainActivity>
    val activity: MainActivity get() = controller.get()
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before fun startStandIns() {
        backend = BackendStandIn(ports.first, ports.second).start()
        System.setProperty("brasario.apiBaseUrl", backend.baseUrl)
        System.setProperty("brasario.installApi", backend.baseUrl.trimEnd('/'))
        System.setProperty("brasario.versionUrl", backend.versionUrl)
        HttpsURLConnection.setDefaultSSLSocketFactory(backend.siteTrust.socketFactory)
        AndroidKeyStoreStandIn.install()
    }

    @After fun stopStandIns() {
        if (::controller.isInitialized) controller.pause().stop().destroy()
        backend.stop()
    }

    fun launch(name: String? = null): MainActivity {
        if (name != null) prefs().edit().putString("brasarioDisplayName", name).commit()
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        return activity
    }

    /** The app closed and opened again. */
    fun restart(): MainActivity {
        controller.pause().stop().destroy()
        return launch()
    }

    /** A new device: its preferences and keys start empty; the one before is kept to come back to. */
    fun newInstallation(name: String): Device = switchTo(Device(mapOf("brasarioDisplayName" to name), emptyMap()))

    class Device(val prefs: Map<String, Any?>, val keys: Map<String, AndroidKeyStoreStandIn.Entry>)

    /** The app on another device: its preferences and keys in place of this one's, which are returned. */
    fun switchTo(device: Device): Device {
        val before = Device(HashMap(prefs().all), HashMap(AndroidKeyStoreStandIn.entries))
        controller.pause().stop().destroy()
        prefs().edit().clear().apply { device.prefs.forEach { (k, v) -> if (v is String) putString(k, v) else if (v is Long) putLong(k, v) else if (v is Boolean) putBoolean(k, v) } }.commit()
        AndroidKeyStoreStandIn.entries.clear()
        AndroidKeyStoreStandIn.entries.putAll(device.keys)
        launch()
        return before
    }

    /** The app asks for the microphone, and the user allows it. */
    fun allowMicrophone() {
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        shadowOf(context as Application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
    }

    fun prefs() = context.getSharedPreferences("MotoLinkPrefs", Context.MODE_PRIVATE)

    fun views(root: View = activity.window.decorView): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { views(root.getChildAt(it)) } else emptyList()

    fun type(hint: String, text: String) = views().filterIsInstance<EditText>().first { it.hint == hint }.setText(text)

    fun click(label: String) {
        views().filterIsInstance<Button>().first { it.text == label }.performClick()
    }

    /** The status line stands under the name field. */
    fun status(): String = views().let { all -> (all[all.indexOfFirst { it is EditText } + 1] as TextView).text.toString() }

    /** Runs the main looper until the condition holds; the stand-ins answer on their own threads. */
    fun waitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!condition()) {
            shadowOf(Looper.getMainLooper()).idle()
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what; status: ${runCatching { status() }.getOrNull()}")
            Thread.sleep(10)
        }
    }

    /** A ride ("Nuova uscita") or a group ("Nuovo gruppo") created and joined. */
    fun create(button: String, name: String) {
        type("Nome dell'uscita o del gruppo", name)
        click(button)
        waitForStatus("«$name» · codice ")
    }

    /** The item labels of the dialog shown last, once it shows. */
    fun dialogItems(): List<String> {
        waitUntil("a list dialog") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
    }

    /** The views of the dialog shown last. */
    fun dialogViews(): List<View> = ShadowDialog.getLatestDialog()?.let { views(it.window!!.decorView) }.orEmpty()

    fun dialogTexts() = dialogViews().filterIsInstance<TextView>().map { it.text.toString() }

    fun pickDialogItem(position: Int) {
        shadowOf((ShadowDialog.getLatestDialog() as AlertDialog).listView).performItemClick(position)
    }

    fun waitForStatus(text: String) = waitUntil("status \"$text\"") { status().contains(text) }

    companion object {
        /** The stand-in's ports, the same for every test, since the app reads its addresses once. */
        val ports: Pair<Int, Int> by lazy { ServerSocket(0).use { a -> ServerSocket(0).use { b -> a.localPort to b.localPort } } }
    }
}
