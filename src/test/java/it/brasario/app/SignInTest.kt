/*
 * Checks sign-in, which happens on the first backend call. The access token is kept and reused,
 * and a stale token is refreshed within the same session. A refused refresh leads to a new session
 * for the same user, and a blank name fails before any call.
 */
package it.brasario.app

import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.BrasaRioSessionStore
import it.brasario.app.backend.RefreshSessionRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class SignInTest : AppTest() {
    /** One call at a time: the list of my spaces. */
    private fun listMySpaces() {
        // Clearing the recorded dialogs first makes the wait below match only the dialog this
        // click opens.
        ShadowDialog.reset()
        click("I miei gruppi")
        waitUntil("spaces dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        ShadowDialog.getLatestDialog().dismiss()
    }

    @Test fun firstActionRegistersAndLaterOnesReuseTheToken() {
        launch("Anna")
        create("Nuova uscita", "Giro")
        val token = BrasaRioSessionStore.getAccessToken(context)
        create("Nuova uscita", "Lago")
        assertEquals(token, BrasaRioSessionStore.getAccessToken(context))
    }

    @Test fun staleTokenIsRefreshed() {
        // Tokens last 30 s, short enough that the test expects the next call to refresh rather
        // than reuse them.
        backend.accessTokenSeconds = 30
        launch("Anna")
        listMySpaces()
        val session = BrasaRioSessionStore.getSessionId(context)
        val token = BrasaRioSessionStore.getAccessToken(context)
        listMySpaces()
        assertEquals(session, BrasaRioSessionStore.getSessionId(context))
        assertNotEquals(token, BrasaRioSessionStore.getAccessToken(context))
    }

    @Test fun rejectedRefreshLogsInAgainAsTheSameUser() {
        backend.accessTokenSeconds = 30
        launch("Anna")
        listMySpaces()
        val user = BrasaRioSessionStore.getUserId(context)
        val session = BrasaRioSessionStore.getSessionId(context)!!
        // Another client spends the refresh token, so the app's copy is refused.
        BrasaRioApiClient.service.refreshSession(RefreshSessionRequest(session, BrasaRioSessionStore.getRefreshToken(context)!!)).execute()
        listMySpaces()
        // A new session but not a new user: the app signs in again under the same identity.
        assertNotEquals(session, BrasaRioSessionStore.getSessionId(context))
        assertEquals(user, BrasaRioSessionStore.getUserId(context))
    }

    @Test fun blankNameIsRefusedBeforeAnyCall() {
        launch(" ")
        type("Nome dell'uscita o del gruppo", "Giro")
        click("Nuova uscita")
        waitForStatus("Errore: DISPLAY_NAME_REQUIRED")
        // No user id is stored, since the name check fails before registration.
        assertEquals(null, BrasaRioSessionStore.getUserId(context))
    }
}
