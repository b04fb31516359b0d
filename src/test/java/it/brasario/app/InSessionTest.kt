/*
 * Robolectric tests of an active session that drive MainActivity through AppTest's helpers and
 * check the status line, the stored session, notifications, audio focus and RTC tokens. A second
 * device is simulated by swapping preferences and keys through newInstallation and switchTo.
 * Backend settings such as aloneWarnAfterSeconds, aloneLeaveAfterSeconds and rtcTokenSeconds make
 * server-driven cases happen on entering or at the next 30-second tick.
 */
package it.brasario.app

import android.app.NotificationManager
import android.media.AudioManager
import android.os.Looper
import it.brasario.app.backend.BrasaRioCommunicationManager
import it.brasario.app.backend.BrasaRioCommunicationStore
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InSessionTest : AppTest() {
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java))

    /** "Bruno" opens the group "Amici", then "anna", on a second device, joins it by its code; Bruno's device is returned. */
    private fun brunoAndAnna(): Device {
        launch("Bruno")
        create("Nuovo gruppo", "Amici")
        // The code is read from Bruno's stored session before his device is swapped out.
        val code = BrasaRioCommunicationStore.load(context)!!.joinCode
        val bruno = newInstallation("anna")
        type("Codice della sessione", code)
        click("Entra")
        waitForStatus("Gruppo «Amici» · codice $code")
        return bruno
    }

    @Test fun leavingASessionClosedMeanwhileStillLeavesIt() {
        // Back on Bruno's device, with anna's kept; Bruno closes the session before anna tries to
        // leave it.
        val anna = switchTo(brunoAndAnna())
        click("Chiudi sessione")
        waitForStatus("Sessione chiusa")
        switchTo(anna)
        click("Esci")
        // The server refuses with SESSION_NOT_OPEN, and leave still ends the session with that
        // code as the outcome.
        waitForStatus("Nessuna sessione attiva\nErrore: SESSION_NOT_OPEN")
        assertNull(BrasaRioCommunicationStore.load(context))
    }

    /**
     * 30 s of main-looper time runs exactly one tick of TICK_MS.
     */
    private fun nextTick() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))

    @Test fun participantsAreSortedByNameIgnoringCase() {
        brunoAndAnna()
        click("Partecipanti")
        // Lower-case "anna" comes first; both show as online.
        assertEquals(listOf("anna · in linea", "Bruno · in linea"), dialogItems())
    }

    @Test fun aloneWarningIsPostedThenClearedWhenASecondUserJoins() {
        // Set before launch, so the answer to the very first "joined" voice state already carries
        // a countdown.
        backend.aloneWarnAfterSeconds = 0
        launch("anna")
        create("Nuovo gruppo", "Amici")
        waitUntil("alone warning") { notifications.getNotification(1002) != null }
        val code = BrasaRioCommunicationStore.load(context)!!.joinCode
        newInstallation("Bruno")
        type("Codice della sessione", code)
        click("Entra")
        // Both installations share one application context, so Bruno's "joined" answer without a
        // countdown clears the same notification.
        waitUntil("warning cleared") { notifications.getNotification(1002) == null }
    }

    @Test fun leavesWhenTheServerSaysSo() {
        launch("anna")
        create("Nuovo gruppo", "Amici")
        // Set only after creating, so the "joined" answer does not already say leave; the next
        // tick's heartbeat voice state does.
        backend.aloneLeaveAfterSeconds = 0
        nextTick()
        waitForStatus("Eri solo nel canale: audio chiuso, il gruppo resta aperto")
        assertNull(BrasaRioCommunicationStore.load(context))
        assertEquals(MotoLinkForegroundService::class.java.name, shadowOf(activity).nextStoppedService.component!!.className)
    }

    @Test fun rtcTokenIsRenewedBeforeItExpires() {
        // A 100 s lifetime is under the 120 s margin, so the first tick renews it.
        backend.rtcTokenSeconds = 100
        launch("anna")
        create("Nuovo gruppo", "Amici")
        val first = activity.rtc!!.token
        nextTick()
        waitUntil("a new RTC token") { activity.rtc?.token != first }
    }

    @Test fun eachEndingClearsTheSession() {
        launch("anna")
        // One activity goes through all four endings in turn, each starting from a new session.
        for ((kind, button, outcome) in listOf(
            Triple("Nuova uscita", "Termina uscita", "Uscita terminata"),
            Triple("Nuovo gruppo", "Elimina gruppo", "Gruppo eliminato"),
            Triple("Nuovo gruppo", "Chiudi sessione", "Sessione chiusa"),
            Triple("Nuovo gruppo", "Esci", "Sei uscito dalla sessione"),
        )) {
            create(kind, "Giro")
            click(button)
            waitForStatus(outcome)
            assertEquals("Nessuna sessione attiva\n$outcome", status())
            assertNull(BrasaRioCommunicationStore.load(context))
            val audio = shadowOf(context.getSystemService(AudioManager::class.java))
            // The focus given back must be the very request taken on entering.
            assertSame(audio.lastAudioFocusRequest.audioFocusRequest, audio.lastAbandonedAudioFocusRequest)
        }
    }

    @Test fun privatePairIsCreatedRecoveredAfterRestartAndClosed() {
        // Pair tokens also last 100 s, so the first tick after the restart renews the pair token.
        backend.rtcTokenSeconds = 100
        brunoAndAnna()
        click("Coppia privata")
        // anna's own entry is filtered out, leaving only Bruno.
        assertEquals(listOf("Bruno"), dialogItems())
        pickDialogItem(0)
        waitForStatus("Coppia privata attiva")
        waitUntil("the pair's RTC token") { activity.pairRtc != null }
        val first = activity.pairRtc!!.token
        restart()
        // The pair comes back from the server after the restart, not from local storage.
        waitForStatus("Coppia privata attiva")
        nextTick()
        waitUntil("a renewed pair token") { activity.pairRtc != null && activity.pairRtc!!.token != first }
        click("Chiudi coppia")
        waitForStatus("Coppia privata chiusa")
    }

    @Test fun ownerActionsAndPairsAreRefusedOutsideTheirRules() {
        brunoAndAnna()
        // anna joined by code, so owner-only actions are refused and her session stays.
        click("Elimina gruppo")
        waitForStatus("Errore: SPACE_OWNER_REQUIRED")
        click("Termina uscita")
        waitForStatus("Errore: SPACE_OWNER_REQUIRED")
        var code: String? = null
        val session = BrasaRioCommunicationStore.load(context)!!.sessionId
        // Called directly with a user id that is not in the session.
        BrasaRioCommunicationManager.createPrivatePair(context, "anna", session, "usr_nobody", {}, { code = it })
        waitUntil("pair refused") { code != null }
        assertEquals("PRIVATE_PAIR_PASSENGER_NOT_PARTICIPANT", code)
        // The refusal leaves the stored session in place.
        assertNotNull(BrasaRioCommunicationStore.load(context))
    }
}
