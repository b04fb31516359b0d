/*
 * Checks the hours wallet and credit checkout. The hours dialog must reflect time spent in a
 * shared group. The product list must open an HTTPS checkout page for the first product. A refused
 * checkout must show a dialog and open no page.
 */
package it.brasario.app

import android.content.Intent
import android.widget.TextView
import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.BrasaRioCommunicationStore
import it.brasario.app.backend.BrasaRioSessionStore
import it.brasario.app.backend.TvCreditCheckoutRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class WalletTest : AppTest() {
    @Test fun hoursShowTheWelcomeLotOwnedGroupsAndTimeUsedInASession() {
        launch("Bruno")
        create("Nuovo gruppo", "Amici")
        // Bruno's group code, kept for the second installation to join.
        val code = BrasaRioCommunicationStore.load(context)!!.joinCode
        newInstallation("anna")
        // anna creates her own group before joining, and the dialog later counts it as her one
        // owned group.
        create("Nuovo gruppo", "Casa")
        type("Codice della sessione", code)
        click("Entra")
        waitForStatus("«Amici»")
        Thread.sleep(1100) // billed: two voices in for over a second
        click("Esci")
        waitForStatus("Sei uscito dalla sessione")
        click("Le mie ore")
        waitUntil("hours dialog") { dialogTexts().any { it.startsWith("Gruppi permanenti") } }
        val texts = dialogTexts()
        assertTrue(texts.containsAll(listOf("LIVELLO ATTUALE: Benvenuto", "Gruppi permanenti: 1 / 0", "Benvenuto · 5 ore gratuite")))
        // The welcome lot loads 5 hours, and after the billed second the time used must not read 0
        // sec.
        val used = texts.first { it.startsWith("Caricate: 5 h 0 min 0 sec  ·  Tempo utilizzato: ") }
        assertTrue(used, !used.endsWith(": 0 sec"))
        assertTrue(texts.any { it.startsWith("Codice assistenza BrasaRio: BR-") })
    }

    @Test fun checkoutOpensTheHttpsCheckoutPage() {
        launch("Anna")
        click("Ricarica ore")
        val products = dialogItems()
        // The first two of six products, each with name, hours and price in euro.
        assertEquals(listOf("Base 12 · 12 ore · € 9,90", "Base 150 · 150 ore · € 99,00"), products.take(2))
        assertEquals(6, products.size)
        pickDialogItem(0)
        // The page opens only after a backend reply, so the test waits for a started activity.
        waitUntil("checkout page") { shadowOf(activity).peekNextStartedActivity() != null }
        val page = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https", page.data!!.scheme)
        assertEquals("checkout.stripe.com", page.data!!.host)
    }

    @Test fun failedCheckoutShowsTheHttpCode() {
        launch("Anna")
        click("I miei gruppi") // signs in
        dialogItems()
        ShadowDialog.reset()
        val bearer = "Bearer ${BrasaRioSessionStore.getAccessToken(context)}"
        // Sends a product id that the backend refuses with 404, straight through the API client,
        // with the activity's callback handling the reply.
        BrasaRioApiClient.service.createCreditCheckout(bearer, TvCreditCheckoutRequest("gold_1h", "order-1")).enqueue(CreditCheckoutCallback(activity))
        waitUntil("refusal dialog") { ShadowDialog.getLatestDialog() != null }
        assertEquals("Pagamento non avviato (404). Nessun addebito eseguito dall'app.", ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        // A refused checkout must leave no page started.
        assertEquals(null, shadowOf(activity).nextStartedActivity)
    }
}
