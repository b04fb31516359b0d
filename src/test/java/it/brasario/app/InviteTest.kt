/*
 * Checks the invite path end to end. Anna copies her invite link, and its download yields a
 * ticket. The ticket is stamped into a built APK that a second installation reads as its own
 * source file. The tests then expect the inviter's name on screen, the ticket kept in preferences
 * and claimed once after sign-in, and Anna's friend counters to rise. Malformed, altered or
 * unknown tickets are expected to be refused.
 */
package it.brasario.app

import android.content.ClipboardManager
import android.widget.Button
import it.brasario.app.backend.BrasaRioSessionStore
import java.io.File
import java.net.URL
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

class InviteTest : AppTest() {
    /**
     * Set by installFromAnnasLink to the Device that newInstallation returns, so a test can switch
     * back to it after acting as Bruno.
     */
    private lateinit var anna: Device

    /** "Anna" copies her invite link; its download gives a ticket, stamped into the APK "Bruno" installs. */
    private fun installFromAnnasLink(): String {
        launch("Anna")
        click("Presenta un amico")
        waitUntil("friends dialog") { dialogTexts().contains("Copia collegamento") }
        dialogViews().filterIsInstance<Button>().first { it.text == "Copia collegamento" }.performClick()
        // The copy button put the link on the clipboard; fetching it returns JSON with the ticket
        // under data.ticket.
        val link = context.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        val ticket = JSONObject(URL(link).readText()).getJSONObject("data").getString("ticket")
        // With sourceDir pointing at the built file, the next installation reads this APK as the
        // app's own.
        context.applicationInfo.sourceDir = apk(ticket).path
        // Drops Anna's friends dialog so later dialog checks see only what Bruno's installation
        // opens.
        ShadowDialog.reset()
        anna = newInstallation("Bruno")
        return ticket
    }

    /** An APK's tail: entries, a signing block with the ticket's pair, the central directory, its end record. */
    private fun apk(ticket: String, id: Int = 0x54565031, sizeCopy: Long? = null): File {
        val value = ticket.toByteArray()
        // One ID-value pair: an 8-byte length that counts the 4-byte id plus the value, then the
        // id, then the ticket bytes. For a 48-byte ticket the pair is 60 bytes and its length
        // field is 52.
        val pair = ByteBuffer.allocate(12 + value.size).order(ByteOrder.LITTLE_ENDIAN).putLong(4L + value.size).putInt(id).put(value).array()
        // The block size counts the pair, the trailing 8-byte size and the 16-byte magic, so 60 +
        // 24 = 84. The leading size adds 8 more, giving a 92-byte block. sizeCopy replaces only
        // the leading copy, so the two sizes can disagree.
        val size = pair.size + 24L
        val block = ByteBuffer.allocate(8 + size.toInt()).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(sizeCopy ?: size).put(pair).putLong(size).put("APK Sig Block 42".toByteArray()).array()
        val entries = ByteArray(64)
        val end = ByteBuffer.allocate(22).order(ByteOrder.LITTLE_ENDIAN)
            .putInt(0x06054b50).putLong(0).putInt(46).putInt(entries.size + block.size).putShort(0).array()
        return File.createTempFile("app", ".apk").apply { writeBytes(entries + block + ByteArray(46) + end); deleteOnExit() }
    }

    @Test fun installTicketShowsTheInviterAndIsClaimedOnceAfterSignIn() {
        val ticket = installFromAnnasLink()
        waitForStatus("Ti ha invitato Anna")
        assertEquals(ticket, prefs().getString("tvPointInstallTicket", null))
        create("Nuova uscita", "Giro")
        // Waits up to 10 s for the claim started after sign-in. The repeated claims below then
        // find the ticket already taken and get 409 Conflict, for both claim kinds.
        Thread.getAllStackTraces().keys.filter { it.name == "BrasaRio-install-claim" }.forEach { it.join(10_000) }
        val bearer = BrasaRioSessionStore.getAccessToken(context)
        assertEquals(409, TvInstallAttribution.claim(ticket, bearer).httpCode)
        assertEquals(409, TvInstallAttribution.claimFriend(ticket, bearer).httpCode)
    }

    @Test fun friendsDialogShowsTheCodeAndCountsAFriendWhoRegisteredWithTheLink() {
        installFromAnnasLink()
        create("Nuova uscita", "Giro")
        switchTo(anna)
        click("Presenta un amico")
        waitUntil("friends dialog") { dialogTexts().contains("Amici attivati: 1") }
        val texts = dialogTexts()
        assertTrue(texts.contains("Download avviati: 1"))
        assertTrue(texts.contains("Amici che hanno acquistato: 0"))
        assertTrue(texts.any { it.matches(Regex("[A-Z2-9]{8}")) })
    }

    @Test fun unknownOrMalformedTicketsAreRefused() {
        launch("Anna")
        assertNull(TvApkInstallChannel.readFromFile(apk("TVI1_short")))
        // A leading size of 99 disagrees with the trailing size, so this file must be refused.
        assertNull(TvApkInstallChannel.readFromFile(apk("TVI1_" + "a".repeat(43), sizeCopy = 99)))
        assertEquals("TVI1_" + "a".repeat(43), TvApkInstallChannel.readFromFile(apk("TVI1_" + "a".repeat(43))))
        // A well-formed ticket under a different pair id must not be read.
        assertNull(TvApkInstallChannel.readFromFile(apk("TVI1_" + "a".repeat(43), id = 0x12345678)))
        val lookup = TvInstallAttribution.getName("TVI1_" + "a".repeat(43))
        assertEquals(404, lookup.httpCode)
        assertNull(lookup.name)
    }
}
