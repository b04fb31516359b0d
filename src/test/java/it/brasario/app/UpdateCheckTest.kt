/*
 * Checks the update prompt. A newer version code from the backend shows a dialog whose button
 * opens the download page. A restart the same day brings no second prompt. No prompt appears for
 * the same version or during a session.
 */
package it.brasario.app

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class UpdateCheckTest : AppTest() {
    private fun finishUpdateCheck() {
        // Joins the check's thread, then drains the main looper so any dialog it posted is showing
        // before the test looks.
        Thread.getAllStackTraces().keys.filter { it.name == "BrasaRio-update-check" }.forEach { it.join(10_000) }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test fun newerVersionOffersTheDownloadPageOnceADay() {
        backend.latestVersionCode = 2
        backend.latestVersionName = "1.1"
        launch("Anna")
        finishUpdateCheck()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(true, dialog.findViewById<TextView>(android.R.id.message)!!.text.contains("nuova versione (1.1)"))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://www.app-updates.example/scarica/", page.dataString)
        ShadowDialog.reset()
        // A restart right after answering must show no dialog, because the offer is made once a
        // day.
        restart()
        finishUpdateCheck()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun sameVersionOffersNothing() {
        launch("Anna")
        finishUpdateCheck()
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test fun noUpdateDialogWhileInASession() {
        launch("Anna")
        create("Nuovo gruppo", "Amici")
        // The newer version is set only after the group exists, so only the check run at restart
        // sees it.
        backend.latestVersionCode = 2
        ShadowDialog.reset()
        restart()
        finishUpdateCheck()
        assertNull(ShadowDialog.getLatestDialog())
    }
}
