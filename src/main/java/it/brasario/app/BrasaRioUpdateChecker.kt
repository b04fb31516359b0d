/*
 * Looks in the background for a newer published build and offers to open the download page. It
 * reads the installed version code, then fetches a small JSON manifest over HTTPS on a separate
 * thread. If the manifest's versionCode is higher, a dialog is shown on the UI thread. Shared
 * preferences remember the last suggested code and time so the same version is not offered again
 * within 24 hours. Network, parsing and size problems end the check silently.
 */
package it.brasario.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.net.URL

import javax.net.ssl.HttpsURLConnection

import org.json.JSONObject

object BrasaRioUpdateChecker {
    /**
     * The manifest address can be overridden with the brasario.versionUrl system property;
     * otherwise the default is used.
     */
    private val VERSION_URL = System.getProperty("brasario.versionUrl", "https://www.app-updates.example/versione-android.json")
    private const val DOWNLOAD_URL = "https://www.app-updates.example/scarica/"
    private const val PREFS = "BrasaRioUpdateChecks"
    /**
     * 24 hours in milliseconds, which is 86,400,000.
     */
    private const val REPEAT_AFTER_MS = 24L * 60L * 60L * 1000L

    /**
     * canShow is evaluated on the UI thread just before the dialog would appear, so the caller can
     * veto it at that moment.
     */
    fun check(activity: AppCompatActivity, canShow: () -> Boolean) {
        val installedVersionCode = try {
            val packageInfo = activity.packageManager.getPackageInfo(activity.packageName, 0)
            // From API 28 the long version code is used; older devices fall back to the deprecated
            // int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) packageInfo.longVersionCode else @Suppress("DEPRECATION") packageInfo.versionCode.toLong()
        } catch (_: Exception) {
            // If package info cannot be read, no thread is started.
            return
        }

        Thread {
            var connection: HttpsURLConnection? = null
            try {
                connection = URL(VERSION_URL).openConnection() as HttpsURLConnection
                connection.connectTimeout = 3500
                connection.readTimeout = 3500
                connection.useCaches = false
                connection.setRequestProperty("Cache-Control", "no-cache")
                connection.setRequestProperty("Accept", "application/json")

                // Returning from the thread lambda still runs the finally block, so the connection
                // is disconnected on every exit.
                if (connection.responseCode != HttpsURLConnection.HTTP_OK) return@Thread
                // contentLength is -1 when the server sends no length, so this test passes then.
                // The text length check after reading still applies.
                if (connection.contentLength > 8192) return@Thread

                val json = connection.inputStream.bufferedReader().use { it.readText() }
                if (json.length > 8192) return@Thread
                val manifest = JSONObject(json)
                val latestVersionCode = manifest.optLong("versionCode", 0L)
                // Rejects versions that are equal or older, a missing versionCode (read as 0), and
                // any value above 999999.
                if (latestVersionCode <= installedVersionCode || latestVersionCode > 999999L) return@Thread
                // Keeps at most 30 characters, then drops everything but letters, digits, dots and
                // hyphens. For example, "2.1 beta!" becomes "2.1beta".
                val latestVersionName = manifest.optString("versionName", "")
                    .take(30)
                    .filter { it.isLetterOrDigit() || it == '.' || it == '-' }
                val now = System.currentTimeMillis()
                val preferences = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                val lastVersion = preferences.getLong("lastSuggestedCode", -1L)
                val lastTime = preferences.getLong("lastSuggestedAt", 0L)
                // Suppresses the dialog only when the same code was suggested between 0 and
                // 86,399,999 ms ago. A negative difference, such as after the clock moves back,
                // falls outside that range and shows the dialog again.
                if (lastVersion == latestVersionCode && now - lastTime in 0 until REPEAT_AFTER_MS) return@Thread

                activity.runOnUiThread {
                    // The preference is written only when the dialog is actually shown, so a
                    // vetoed or finishing activity leaves the next check free to offer it.
                    if (!activity.isFinishing && !activity.isDestroyed && canShow()) {
                        preferences.edit().putLong("lastSuggestedCode", latestVersionCode).putLong("lastSuggestedAt", now).apply()
                        AlertDialog.Builder(activity)
                            .setTitle("Aggiornamento BrasaRio disponibile")
                            .setMessage("È disponibile una nuova versione${if (latestVersionName.isNotEmpty()) " ($latestVersionName)" else ""}. Vuoi aprire il sito ufficiale per aggiornare l'app? Non è necessario disinstallarla.")
                            .setNegativeButton("Più tardi", null)
                            .setPositiveButton("Apri sito") { _, _ ->
                                activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DOWNLOAD_URL)))
                            }
                            .show()
                    }
                }
            } catch (_: Exception) {
                // Controllo facoltativo: gli errori vengono ignorati.
            } finally {
                connection?.disconnect()
            }
        }.apply { name = "BrasaRio-update-check" }.start()
    }
}
