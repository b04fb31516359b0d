/*
 * The app's single screen, built in code as a column of fields and buttons that drive
 * BrasaRioCommunicationManager to create, join, leave and end rides and groups, private pairs and
 * hour purchases. Answers come back through callbacks into joined, paired, ended and fail. These
 * update the shared state (active, rtc, pair, pairRtc) and redraw the status line through say.
 * While a session is active, enter starts the foreground service, takes audio focus and schedules
 * a 30-second tick for heartbeats and token renewal, and ended undoes all of it. Alongside, a
 * keyword spotter is fed microphone audio, and an install ticket is read once and claimed after
 * sign-in.
 */
package it.brasario.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.ToneGenerator
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.BrasaRioAuthManager
import it.brasario.app.backend.BrasaRioCommunicationManager
import it.brasario.app.backend.BrasaRioCommunicationStore
import it.brasario.app.backend.BrasaRioSessionStore
import it.brasario.app.backend.CommunicationParticipantsData
import it.brasario.app.backend.CommunicationPrivatePair
import it.brasario.app.backend.RtcTokenData
import it.brasario.app.backend.TvCreditCatalogResponse
import it.brasario.app.backend.TvCreditCheckoutRequest
import it.brasario.app.backend.VoiceStateInfo

import java.util.Locale
import java.util.UUID

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class MainActivity : AppCompatActivity() {
    private val blue = Color.parseColor("#0B4E91")
    private val grey = Color.parseColor("#52677B")

    private lateinit var panel: LinearLayout
    private lateinit var nameField: EditText
    private lateinit var spaceNameField: EditText
    private lateinit var codeField: EditText
    private lateinit var status: TextView

    /**
     * Null outside a session; enter sets it and ended clears it, and inSession, keepAlive and say
     * all read it.
     */
    private var active: BrasaRioCommunicationStore.ActiveCommunication? = null
    /** The RTC tokens of the session and of the private pair; the app holds them and adds no audio engine. */
    internal var rtc: RtcTokenData? = null
    /**
     * Reset to null by paired and ended, so keepAlive treats the missing token as expired (0) and
     * asks for a new one.
     */
    internal var pairRtc: RtcTokenData? = null
    /**
     * Set by paired and cleared by "Chiudi coppia" or ended; while set it adds "Coppia privata
     * attiva" to the status line and turns on pair-token renewal.
     */
    private var pair: CommunicationPrivatePair? = null
    /**
     * Kept so that ended abandons the very request enter made; it stays null below Android O,
     * where no focus is requested.
     */
    private var audioFocus: AudioFocusRequest? = null

    /**
     * Null when construction or initialize threw in onCreate, which makes the wake-word switch do
     * nothing.
     */
    private var spotter: CheycKeywordSpotter? = null
    private lateinit var wakeSwitch: Switch
    /**
     * The reading thread of listen, kept only to check whether one is still alive, so switching on
     * again starts no second reader.
     */
    private var microphone: Thread? = null
    /**
     * Created on the first beep, reused afterwards and released in onDestroy.
     */
    private var beeper: ToneGenerator? = null

    /** While in a session: heartbeat, voice-state heartbeat and RTC token renewal. */
    private val ticker = Handler(Looper.getMainLooper())
    /**
     * Each run calls keepAlive and then reposts itself 30 s later, so it repeats until removed;
     * enter removes it before posting so a rejoin never leaves two copies running.
     */
    private val tick = object : Runnable {
        override fun run() {
            keepAlive()
            ticker.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            // Padding is given in dp and turned into pixels with the screen density (see dp).
            setPadding(dp(density, 20), dp(density, 16), dp(density, 20), dp(density, 16))
        }
        panel.addView(TextView(this).apply {
            text = "BrasaRio · interfono per uscite e gruppi"; textSize = 18f; setTextColor(blue); setTypeface(typeface, Typeface.BOLD)
        })
        // The name restored here is saved again in onPause, and displayName reads the field afresh
        // for every backend call.
        nameField = field("Il tuo nome").apply { setText(prefs().getString(NAME_KEY, "")) }
        // Views join panel in the order they are built, so the status line sits right under the
        // name field, a position the tests rely on.
        status = TextView(this).apply { textSize = 14f; setTextColor(grey); setPadding(0, dp(density, 8), 0, dp(density, 8)) }
        panel.addView(status)
        spaceNameField = field("Nome dell'uscita o del gruppo")
        button("Nuova uscita") { create("ride") }
        button("Nuovo gruppo") { create("group") }
        codeField = field("Codice della sessione")
        button("Entra") {
            // joinByCode gets the raw code text; success goes through joined, any failure code
            // through fail.
            BrasaRioCommunicationManager.joinByCode(this, displayName(), codeField.text.toString(), ::joined, ::fail)
        }
        button("I miei gruppi") { mySpaces() }
        button("Partecipanti") { inSession { participants(it) } }
        button("Coppia privata") { inSession { choosePairCompanion(it) } }
        button("Chiudi coppia") {
            // Without a pair the button does nothing and shows nothing.
            pair?.id?.let { id ->
                BrasaRioCommunicationManager.closePrivatePair(this, displayName(), id, { pair = null; pairRtc = null; say("Coppia privata chiusa") }, ::fail)
            }
        }
        button("Esci") { inSession { leave(it, "Sei uscito dalla sessione") } }
        button("Termina uscita") {
            inSession { BrasaRioCommunicationManager.endRide(this, displayName(), it.spaceId, { ended("Uscita terminata") }, ::fail) }
        }
        button("Elimina gruppo") {
            inSession { BrasaRioCommunicationManager.deleteGroup(this, displayName(), it.spaceId, { ended("Gruppo eliminato") }, ::fail) }
        }
        button("Chiudi sessione") {
            inSession { BrasaRioCommunicationManager.closeSession(this, displayName(), it.sessionId, { ended("Sessione chiusa") }, ::fail) }
        }
        button("Le mie ore") {
            BrasaRioCommunicationManager.listSpaces(this, displayName(), { data ->
                claimInstallTicket()
                // Only groups the user owns are counted; rides, and groups with isOwner false or
                // null, are left out.
                SubscriptionDialog.show(this, displayName(), data.spaces.count { it.kind == "group" && it.isOwner == true })
            }, ::fail)
        }
        button("Presenta un amico") { BrasaRioFriendsDialog.show(this, displayName()) }
        button("Ricarica ore") { buyHours() }
        wakeSwitch = Switch(this).apply {
            text = "Comando vocale CHEYC"
            setOnCheckedChangeListener { _, on -> wakeWord(on) }
        }
        panel.addView(wakeSwitch)
        setContentView(ScrollView(this).apply { addView(panel) })

        // A session saved before the app was closed is shown and rejoined, with its private pair.
        active = BrasaRioCommunicationStore.load(this)
        active?.let { session ->
            enter(session)
            // After a restart rtc starts null, so a fresh session token is fetched; a private pair
            // the server still holds comes back through paired.
            BrasaRioCommunicationManager.renewSessionRtcToken(this, displayName(), session.sessionId, { rtc = it }, ::fail)
            BrasaRioCommunicationManager.getActivePrivatePair(this, displayName(), session.sessionId, { it?.let(::paired) }, ::fail)
        } ?: say()
        // The update dialog stays away while a session is active.
        BrasaRioUpdateChecker.check(this) { active == null }
        // The flag is written once the read finishes, even when no ticket is found, so the APK is
        // read at most once per installation.
        if (!prefs().getBoolean(TICKET_CHECKED_KEY, false)) readInstallTicket()
        spotter = try {
            // Any exception from the constructor or from initialize leaves spotter null and puts
            // the reason on the status line.
            CheycKeywordSpotter(this).apply { initialize(wakeListener) }
        } catch (e: Exception) {
            say("Comando vocale CHEYC non disponibile: ${e.message}")
            null
        }
    }

    override fun onDestroy() {
        // Only the tick is removed; the stored session stays and is rejoined by the next onCreate.
        ticker.removeCallbacks(tick)
        spotter?.release()
        beeper?.release()
        super.onDestroy()
    }

    /** The spotter calls from its worker thread: each call goes on to the main thread. */
    private val wakeListener = object : CheycKeywordSpotter.Listener {
        override fun onReady() {}

        override fun onWakeCommandConfirmed() = runOnUiThread {
            say("CHEYC: in ascolto del messaggio")
            // The tone plays first; capture begins 150 ms later, once the beep is done, on the
            // main thread.
            beep(ToneGenerator.TONE_PROP_BEEP) { spotter?.beginMessageCapture() }
        }

        override fun onMessageFinished() = runOnUiThread {
            say("CHEYC: messaggio concluso")
            // The acknowledgement tone, then the spotter goes back to waiting for the wake word.
            beep(ToneGenerator.TONE_PROP_ACK) { spotter?.resumeWakeListening() }
        }

        override fun onError(message: String, error: Exception) = runOnUiThread { say(message) }
    }

    /** A beep, then the next step once it has sounded. */
    private fun beep(tone: Int, then: () -> Unit) {
        // Notification stream at volume 80 on ToneGenerator's 0–100 scale.
        val generator = beeper ?: ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80).also { beeper = it }
        generator.startTone(tone, BEEP_MS)
        // The next step is posted on the main-looper handler BEEP_MS after the tone starts;
        // removing the tick does not cancel it.
        ticker.postDelayed(then, BEEP_MS.toLong())
    }

    private fun wakeWord(on: Boolean) {
        val wake = spotter ?: return
        wake.setEnabled(on)
        // Switching off only disables the spotter; the microphone thread stops on its own once the
        // spotter no longer accepts audio.
        if (!on) return
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            listen(wake)
        } else {
            // The answer arrives in onRequestPermissionsResult, which starts listening if the
            // switch is still on by then.
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is looked at; an empty result array counts as not granted.
        val granted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
        // The same request code serves the wake word and enter, so one grant resumes both; on a
        // refusal neither starts and nothing is shown.
        if (requestCode == MICROPHONE_REQUEST && granted) {
            if (wakeSwitch.isChecked) spotter?.let { listen(it) }
            // The session's microphone service, left waiting by enter.
            if (active != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PlatformApi.startForegroundService(this, Intent(this, MotoLinkForegroundService::class.java))
            }
        }
    }

    /** The microphone, 16 kHz mono 16-bit, read on a thread of its own while the spotter takes audio. */
    private fun listen(wake: CheycKeywordSpotter) {
        if (microphone?.isAlive == true) return
        // The buffer is at least one chunk long, and longer when the platform minimum is larger.
        val size = maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES)
        val record = AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size)
        microphone = Thread {
            record.startRecording()
            // 16,000 samples/s × 2 bytes × 1 channel is 32,000 bytes/s, so 3,200 bytes hold one
            // tenth of a second.
            val chunk = ByteArray(CHUNK_BYTES)
            // The recorder is stopped and released only after this loop ends, that is, when the
            // spotter stops accepting audio.
            while (wake.isAcceptingAudio) {
                val read = record.read(chunk, 0, chunk.size)
                // Only the bytes actually read are passed, as a copy, because the next read
                // overwrites the same buffer; the arguments are rate, one channel and two bytes
                // per sample.
                if (read > 0) wake.offerPcm(chunk.copyOf(read), SAMPLE_RATE, 1, 2)
            }
            record.stop()
            record.release()
        }.apply { name = "BrasaRio-microphone"; start() }
    }

    override fun onPause() {
        super.onPause()
        prefs().edit().putString(NAME_KEY, nameField.text.toString()).apply()
    }

    private fun displayName() = nameField.text.toString()

    private fun create(kind: String) =
        BrasaRioCommunicationManager.createOpenAndJoin(this, displayName(), kind, spaceNameField.text.toString(), ::joined, ::fail)

    private fun mySpaces() = BrasaRioCommunicationManager.listSpaces(this, displayName(), { data ->
        claimInstallTicket()
        val spaces = data.spaces
        val dialog = AlertDialog.Builder(this).setTitle("I miei gruppi").setNegativeButton("Chiudi", null)
        if (spaces.isEmpty()) dialog.setMessage("Non hai ancora uscite o gruppi.")
        dialog.setItems(spaces.map { "${kindLabel(it.kind)} · ${it.name}" }.toTypedArray()) { _, which ->
            BrasaRioCommunicationManager.openSpaceAndJoin(this, displayName(), spaces[which], ::joined, ::fail)
        }.show()
    }, ::fail)

    private fun joined(join: BrasaRioCommunicationManager.RtcJoin) {
        // Stored so that a restarted app can rejoin; the RTC token itself lives only in memory, in
        // rtc.
        val saved = BrasaRioCommunicationStore.ActiveCommunication(
            join.spaceId, join.kind, join.name, join.publicCode, join.sessionId, join.joinCode, join.rtcRoomName, join.isOwner
        )
        // Saved before enter, so a close right after joining still finds the session on the next
        // start.
        BrasaRioCommunicationStore.save(this, saved)
        rtc = join.rtc
        enter(saved)
        // A successful join is one of the points after which the install ticket is claimed.
        claimInstallTicket()
    }

    /** On the first start: the install ticket stamped in the APK, kept for sign-in, and who invited. */
    private fun readInstallTicket() = Thread {
        // Any failure while reading the APK counts as having no ticket.
        val ticket = try { TvApkInstallChannel.readFromInstalledApk(this) } catch (_: Exception) { null }
        // The inviter is named only when the attribution lookup answers with ok true; its errors
        // are dropped.
        val inviter = ticket?.let { runCatching { TvInstallAttribution.getName(it) }.getOrNull() }?.takeIf { it.ok }?.name
        runOnUiThread {
            // The checked flag is written in every case; the ticket only when one was found.
            prefs().edit().putBoolean(TICKET_CHECKED_KEY, true).apply { ticket?.let { putString(TICKET_KEY, it) } }.apply()
            inviter?.let { say("Ti ha invitato $it") }
        }
    }.start()

    /** After the first sign-in, the install ticket is claimed once, for points and for the friend. */
    private fun claimInstallTicket() {
        val ticket = prefs().getString(TICKET_KEY, null)
        // Nothing to do without a stored ticket, or once a claim has been marked.
        if (ticket == null || prefs().getBoolean(TICKET_CLAIMED_KEY, false)) return
        // Marked first so that no second claim starts meanwhile; unmarked when no answer came.
        val unclaimed = { prefs().edit().putBoolean(TICKET_CLAIMED_KEY, false).apply() }
        prefs().edit().putBoolean(TICKET_CLAIMED_KEY, true).apply()
        BrasaRioAuthManager.ensureAuthenticated(this, displayName(), { auth ->
            Thread {
                // Both claims run in order on one thread; if either throws, the mark is undone and
                // the next call to claimInstallTicket tries both again.
                runCatching {
                    TvInstallAttribution.claim(ticket, auth.accessToken)
                    TvInstallAttribution.claimFriend(ticket, auth.accessToken)
                }.onFailure { unclaimed() }
            }.apply { name = "BrasaRio-install-claim" }.start()
        }, { unclaimed() })
    }

    private fun buyHours() = BrasaRioApiClient.service.getCreditCatalog().enqueue(object : Callback<TvCreditCatalogResponse> {
        override fun onResponse(call: Call<TvCreditCatalogResponse>, response: Response<TvCreditCatalogResponse>) {
            // Products are used only when the HTTP call succeeded and the body says ok; anything
            // missing on the way ends in CREDIT_CATALOG_FAILED, and unpurchasable products are
            // dropped.
            val products = response.body()?.takeIf { response.isSuccessful && it.ok }?.data?.products?.filter { it.purchasable }
                ?: return fail("CREDIT_CATALOG_FAILED")
            // Example: seconds 36,000 and priceCents 1,999 give "… · 10 ore · € 19,99"; hours come
            // from integer division, so 5,400 seconds show as 1, and Locale.ITALY puts a comma
            // before the cents.
            val labels = products.map { "${it.name} · ${it.seconds / 3600} ore · € ${String.format(Locale.ITALY, "%.2f", it.priceCents / 100.0)}" }
            AlertDialog.Builder(this@MainActivity).setTitle("Ricarica ore")
                .setItems(labels.toTypedArray()) { _, which -> checkout(products[which].code) }
                .setNegativeButton("Chiudi", null).show()
        }

        // Any transport failure is shown as NETWORK_ERROR.
        override fun onFailure(call: Call<TvCreditCatalogResponse>, t: Throwable) = fail("NETWORK_ERROR")
    })

    private fun checkout(productCode: String) = BrasaRioAuthManager.ensureAuthenticated(this, displayName(), { auth ->
        claimInstallTicket()
        // Each checkout sends a new random UUID with the product code, so two taps send two
        // different values; CreditCheckoutCallback handles the answer.
        BrasaRioApiClient.service.createCreditCheckout("Bearer ${auth.accessToken}", TvCreditCheckoutRequest(productCode, UUID.randomUUID().toString()))
            .enqueue(CreditCheckoutCallback(this))
    }, ::fail)

    /** In a session: the foreground service, audio focus and the voice state "joined". */
    private fun enter(session: BrasaRioCommunicationStore.ActiveCommunication) {
        // Set before say, so the status line already shows the session.
        active = session
        say()
        val service = Intent(this, MotoLinkForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A microphone service starts only with the microphone allowed (Android 14 refuses it otherwise): it is asked for first.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                PlatformApi.startForegroundService(this, service)
            } else {
                requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), MICROPHONE_REQUEST)
            }
            // Audio focus is taken only from Android O on, and kept in audioFocus for ended to
            // give back.
            val focus = PlatformApi.audioFocusRequestBuilder(AudioManager.AUDIOFOCUS_GAIN).build()
            audioFocus = focus
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(focus)
        } else {
            // Below O a plain service is started, with no microphone check.
            startService(service)
        }
        // The answer goes to onVoice, the same path the heartbeat's voice states take.
        BrasaRioCommunicationManager.sendVoiceState(this, displayName(), session.sessionId, "joined", ::onVoice, ::fail)
        // Removing first keeps a single tick even when enter runs again for a new session.
        ticker.removeCallbacks(tick)
        ticker.postDelayed(tick, TICK_MS)
    }

    private fun keepAlive() {
        // The tick can still fire after leaving; with no session it does nothing.
        val session = active ?: return
        BrasaRioCommunicationManager.heartbeat(this, displayName(), session.sessionId, {
            // The "heartbeat" voice state is sent only after the heartbeat itself succeeded.
            BrasaRioCommunicationManager.sendVoiceState(this, displayName(), session.sessionId, "heartbeat", ::onVoice, ::fail)
        }, ::fail)
        // Tokens are renewed before they expire.
        val renewBy = System.currentTimeMillis() / 1000 + RTC_RENEW_MARGIN_SECONDS
        if ((rtc?.tokenExpiresAt ?: 0L) <= renewBy) {
            BrasaRioCommunicationManager.renewSessionRtcToken(this, displayName(), session.sessionId, { rtc = it }, ::fail)
        }
        // The pair token follows the same rule, but only while a pair exists.
        if (pair != null && (pairRtc?.tokenExpiresAt ?: 0L) <= renewBy) renewPairToken()
    }

    /** Alone and about to be cut off: the warning; told to leave: leaving as "Esci" does. */
    private fun onVoice(voice: VoiceStateInfo) {
        when {
            // A "leave" action wins over any countdown in the same answer.
            voice.action == "leave" -> active?.let {
                // groupRemainsOpen true picks the longer message; false or null the shorter one.
                leave(it, if (voice.groupRemainsOpen == true) "Eri solo nel canale: audio chiuso, il gruppo resta aperto" else "Eri solo nel canale: audio chiuso")
            }
            // Any countdown value, zero included, posts the warning; an answer with neither leave
            // nor countdown clears it.
            voice.secondsUntilLeave != null -> MotoLinkForegroundService.warnAlone(this)
            else -> MotoLinkForegroundService.clearIdleWarning(this)
        }
    }

    private fun participants(session: BrasaRioCommunicationStore.ActiveCommunication) =
        BrasaRioCommunicationManager.listParticipants(this, displayName(), session.sessionId, { data ->
            val online = data.participants.associate { it.userId to (it.presence?.online == true) }
            val sorted = byName(data).sortedWith(ParticipantsSortComparator())
            AlertDialog.Builder(this).setTitle("Partecipanti")
                .setItems(sorted.map { "${it.value} · ${if (online[it.key] == true) "in linea" else "non in linea"}" }.toTypedArray(), null)
                .setPositiveButton("Chiudi", null).show()
        }, ::fail)

    /** The other participants, by name, for a private pair. */
    private fun choosePairCompanion(session: BrasaRioCommunicationStore.ActiveCommunication) =
        BrasaRioCommunicationManager.listParticipants(this, displayName(), session.sessionId, { data ->
            val me = BrasaRioSessionStore.getUserId(this)
            // Entries are matched on user id, so only the current user is dropped.
            val others = byName(data).filter { it.key != me }.sortedWith(PairCompanionSortComparator())
            AlertDialog.Builder(this).setTitle("Coppia privata con")
                .setItems(others.map { it.value }.toTypedArray()) { _, which ->
                    BrasaRioCommunicationManager.createPrivatePair(this, displayName(), session.sessionId, others[which].key, ::paired, ::fail)
                }
                .setNegativeButton("Chiudi", null).show()
        }, ::fail)

    private fun byName(data: CommunicationParticipantsData) =
        data.participants.associate { (it.userId ?: "") to (it.displayName ?: "") }.entries.toList()

    private fun paired(privatePair: CommunicationPrivatePair) {
        pair = privatePair
        // The old pair's token is dropped, and the new one is fetched right away below.
        pairRtc = null
        say()
        renewPairToken()
    }

    private fun renewPairToken() {
        // Without a pair there is nothing to renew.
        val id = pair?.id ?: return
        BrasaRioCommunicationManager.renewPrivatePairRtcToken(this, displayName(), id, { pairRtc = it }, ::fail)
    }

    private fun leave(session: BrasaRioCommunicationStore.ActiveCommunication, outcome: String) {
        // A refusal means the server holds no membership to leave (say, the session was closed): the app leaves too.
        val leave = {
            BrasaRioCommunicationManager.leave(this, displayName(), session.sessionId, { ended(outcome) }) {
                // NETWORK_ERROR keeps the session so the user can try again; any other refusal
                // still ends it, with the code as the outcome.
                if (it == "NETWORK_ERROR") fail(it) else ended("Errore: $it")
            }
        }
        // The "left" voice state goes first, and leave runs after its answer whether it succeeded
        // or failed.
        BrasaRioCommunicationManager.sendVoiceState(this, displayName(), session.sessionId, "left", { leave() }, { leave() })
    }

    /** Out of the session: store cleared, service stopped, warning cleared, audio focus given up. */
    private fun ended(outcome: String) {
        // The store is cleared first, so a restart cannot rejoin even if later steps fail.
        BrasaRioCommunicationStore.clear(this)
        stopService(Intent(this, MotoLinkForegroundService::class.java))
        MotoLinkForegroundService.clearIdleWarning(this)
        // Only a focus request made by enter is given back.
        audioFocus?.let { (getSystemService(Context.AUDIO_SERVICE) as AudioManager).abandonAudioFocusRequest(it) }
        audioFocus = null
        ticker.removeCallbacks(tick)
        active = null
        rtc = null
        pair = null
        pairRtc = null
        // Runs last, so the status line shows "Nessuna sessione attiva" above the outcome.
        say(outcome)
    }

    private fun inSession(action: (BrasaRioCommunicationStore.ActiveCommunication) -> Unit) {
        // Without a session the action does not run and the user is told to join first.
        active?.let(action) ?: say("Entra prima in una sessione")
    }

    /**
     * Every failure code reaches the user as "Errore: CODE".
     */
    private fun fail(code: String) = say("Errore: $code")

    /** The status line: the active session, if any, and the latest outcome. */
    private fun say(message: String? = null) {
        // Example: an active ride "Giro" with join code "K7" gives "Uscita «Giro» · codice K7".
        val session = active?.let { "${kindLabel(it.kind)} «${it.name}» · codice ${it.joinCode}" } ?: "Nessuna sessione attiva"
        // Null parts are dropped and the rest joined by newlines: session line, pair line when a
        // pair exists, then the message if given.
        status.text = listOfNotNull(session, pair?.let { "Coppia privata attiva" }, message).joinToString("\n")
    }

    /**
     * Any kind other than "ride", null included, is shown as a group.
     */
    private fun kindLabel(kind: String?) = if (kind == "ride") "Uscita" else "Gruppo"

    private fun field(hint: String) = EditText(this).apply { this.hint = hint; setSingleLine() }.also { panel.addView(it) }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }.also { panel.addView(it) }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Example: at density 2.0, 20 dp gives 40 px; fractions are cut off.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()

    companion object {
        private const val PREFS = "MotoLinkPrefs"
        private const val NAME_KEY = "brasarioDisplayName"
        private const val TICKET_KEY = "tvPointInstallTicket"
        private const val TICKET_CHECKED_KEY = "tvPointInstallTicketChecked"
        private const val TICKET_CLAIMED_KEY = "tvPointInstallTicketClaimed"
        private const val TICK_MS = 30_000L
        // Both the tone length and the delay before the next step.
        private const val BEEP_MS = 150
        // Shared by the wake-word and the session permission requests.
        private const val MICROPHONE_REQUEST = 1
        private const val SAMPLE_RATE = 16_000
        /** 100 ms of audio. */
        private const val CHUNK_BYTES = 3_200
        // Four ticks of margin, so a renewal failing once still leaves later ticks to retry before
        // expiry.
        private const val RTC_RENEW_MARGIN_SECONDS = 120L
    }
}
