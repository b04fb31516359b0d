/*
 * Drives sessions through the UI: creating a ride and a group, joining a group by code from a
 * second installation, listing and reopening my spaces, and restoring the saved session after a
 * restart. Each step is checked on the status line and in BrasaRioCommunicationStore, whose saved
 * kind and owner flag follow the latest session. The foreground service is also run on its own,
 * and the error codes shown for missing or bad input are checked.
 */
package it.brasario.app

import android.app.Notification
import android.media.AudioManager
import it.brasario.app.backend.BrasaRioCommunicationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SessionsTest : AppTest() {
    @Test fun rideAndGroupAreCreatedJoinedAndSaved() {
        launch("Anna")
        create("Nuova uscita", "Giro")
        assertTrue(status().startsWith("Uscita «Giro»"))
        assertEquals("ride", BrasaRioCommunicationStore.load(context)!!.kind)
        // The microphone service waits until the microphone is allowed.
        assertNull(shadowOf(activity).nextStartedService)
        allowMicrophone()
        // Once the microphone is allowed, the started service is the foreground service, and the
        // app has asked for lasting audio focus.
        assertEquals(MotoLinkForegroundService::class.java.name, shadowOf(activity).nextStartedService.component!!.className)
        val audio = shadowOf(context.getSystemService(AudioManager::class.java))
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.lastAudioFocusRequest.durationHint)
        // A second creation replaces the saved ride with a group that this installation owns.
        create("Nuovo gruppo", "Amici")
        val saved = BrasaRioCommunicationStore.load(context)!!
        assertEquals("group", saved.kind)
        assertTrue(saved.isOwner)
        assertEquals("Gruppo «Amici» · codice ${saved.joinCode}", status())
    }

    @Test fun secondInstallationJoinsByCode() {
        launch("Anna")
        create("Nuovo gruppo", "Amici")
        val code = BrasaRioCommunicationStore.load(context)!!.joinCode
        newInstallation("Bruno")
        // The code is typed in lowercase with spaces around it, and the join must still succeed
        // with the stored uppercase code.
        type("Codice della sessione", " ${code.lowercase()} ")
        click("Entra")
        waitForStatus("Gruppo «Amici» · codice $code")
        assertEquals(false, BrasaRioCommunicationStore.load(context)!!.isOwner)
    }

    @Test fun mySpacesAreListedAndOneIsReopened() {
        launch("Anna")
        create("Nuova uscita", "Giro")
        create("Nuovo gruppo", "Amici")
        click("I miei gruppi")
        // Spaces are listed in creation order, each with its kind's label.
        assertEquals(listOf("Uscita · Giro", "Gruppo · Amici"), dialogItems())
        pickDialogItem(0)
        waitForStatus("Uscita «Giro»")
    }

    @Test fun savedSessionIsShownAfterRestart() {
        launch("Anna")
        create("Nuovo gruppo", "Amici")
        val code = BrasaRioCommunicationStore.load(context)!!.joinCode
        restart()
        assertEquals("Gruppo «Amici» · codice $code", status())
        // The RTC token arrives after the restart rather than at once, so the test waits for it.
        waitUntil("the session's RTC token") { activity.rtc != null }
    }

    @Test fun foregroundServiceIsOngoingUntilTheTaskIsRemoved() {
        // Builds the service outside any activity and starts it with flags 0 and start id 1.
        val service = Robolectric.buildService(MotoLinkForegroundService::class.java).create().startCommand(0, 1).get()
        val notification = shadowOf(service).lastForegroundNotification
        assertEquals("BrasaRio attivo", notification.extras.getString(Notification.EXTRA_TITLE))
        assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
        // Removing the task must both end the foreground state and stop the service.
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }

    @Test fun failuresShowTheirCode() {
        launch("Anna")
        click("Nuova uscita")
        waitForStatus("Errore: COMMUNICATION_NAME_REQUIRED")
        click("Entra")
        waitForStatus("Errore: SESSION_JOIN_CODE_REQUIRED")
        // Six characters that match no session, so the join is refused as invalid rather than as
        // missing.
        type("Codice della sessione", "ZZZZZZ")
        click("Entra")
        waitForStatus("Errore: SESSION_JOIN_CODE_INVALID")
    }
}
