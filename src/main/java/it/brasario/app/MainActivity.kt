package it.brasario.app

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import it.brasario.app.backend.BrasaRioCommunicationManager
import it.brasario.app.backend.BrasaRioCommunicationStore
import it.brasario.app.backend.RtcTokenData
import it.brasario.app.backend.VoiceStateInfo

class MainActivity : AppCompatActivity() {
    private val blue = Color.parseColor("#0B4E91")
    private val grey = Color.parseColor("#52677B")

    private lateinit var panel: LinearLayout
    private lateinit var nameField: EditText
    private lateinit var spaceNameField: EditText
    private lateinit var codeField: EditText
    private lateinit var status: TextView

    private var active: BrasaRioCommunicationStore.ActiveCommunication? = null
    /** The RTC token of the session; the app holds it and adds no audio engine. */
    private var rtc: RtcTokenData? = null
    private var audioFocus: AudioFocusRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 20), dp(density, 16), dp(density, 20), dp(density, 16))
        }
        panel.addView(TextView(this).apply {
            text = "BrasaRio · interfono per uscite e gruppi"; textSize = 18f; setTextColor(blue); setTypeface(typeface, Typeface.BOLD)
        })
        nameField = field("Il tuo nome").apply { setText(prefs().getString(NAME_KEY, "")) }
        status = TextView(this).apply { textSize = 14f; setTextColor(grey); setPadding(0, dp(density, 8), 0, dp(density, 8)) }
        panel.addView(status)
        spaceNameField = field("Nome dell'uscita o del gruppo")
        button("Nuova uscita") { create("ride") }
        button("Nuovo gruppo") { create("group") }
        codeField = field("Codice della sessione")
        button("Entra") {
            BrasaRioCommunicationManager.joinByCode(this, displayName(), codeField.text.toString(), ::joined, ::fail)
        }
        button("I miei gruppi") { mySpaces() }
        setContentView(ScrollView(this).apply { addView(panel) })

        // A session saved before the app was closed is shown and rejoined.
        active = BrasaRioCommunicationStore.load(this)
        active?.let { enter(it) } ?: say()
    }

    override fun onPause() {
        super.onPause()
        prefs().edit().putString(NAME_KEY, nameField.text.toString()).apply()
    }

    private fun displayName() = nameField.text.toString()

    private fun create(kind: String) =
        BrasaRioCommunicationManager.createOpenAndJoin(this, displayName(), kind, spaceNameField.text.toString(), ::joined, ::fail)

    private fun mySpaces() = BrasaRioCommunicationManager.listSpaces(this, displayName(), { data ->
        val spaces = data.spaces
        val dialog = AlertDialog.Builder(this).setTitle("I miei gruppi").setNegativeButton("Chiudi", null)
        if (spaces.isEmpty()) dialog.setMessage("Non hai ancora uscite o gruppi.")
        dialog.setItems(spaces.map { "${kindLabel(it.kind)} · ${it.name}" }.toTypedArray()) { _, which ->
            BrasaRioCommunicationManager.openSpaceAndJoin(this, displayName(), spaces[which], ::joined, ::fail)
        }.show()
    }, ::fail)

    private fun joined(join: BrasaRioCommunicationManager.RtcJoin) {
        val saved = BrasaRioCommunicationStore.ActiveCommunication(
            join.spaceId, join.kind, join.name, join.publicCode, join.sessionId, join.joinCode, join.rtcRoomName, join.isOwner
        )
        BrasaRioCommunicationStore.save(this, saved)
        rtc = join.rtc
        enter(saved)
    }

    /** In a session: the foreground service, audio focus and the voice state "joined". */
    private fun enter(session: BrasaRioCommunicationStore.ActiveCommunication) {
        active = session
        say()
        val service = Intent(this, MotoLinkForegroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ExternalSyntheticApiModelOutline0.m(this, service)
            val focus = ExternalSyntheticApiModelOutline0.m(AudioManager.AUDIOFOCUS_GAIN).build()
            audioFocus = focus
            (getSystemService(Context.AUDIO_SERVICE) as AudioManager).requestAudioFocus(focus)
        } else {
            startService(service)
        }
        BrasaRioCommunicationManager.sendVoiceState(this, displayName(), session.sessionId, "joined", ::onVoice, ::fail)
    }

    private fun onVoice(voice: VoiceStateInfo) {
    }

    private fun fail(code: String) = say("Errore: $code")

    /** The status line: the active session, if any, and the latest outcome. */
    private fun say(message: String? = null) {
        val session = active?.let { "${kindLabel(it.kind)} «${it.name}» · codice ${it.joinCode}" } ?: "Nessuna sessione attiva"
        status.text = listOfNotNull(session, message).joinToString("\n")
    }

    private fun kindLabel(kind: String?) = if (kind == "ride") "Uscita" else "Gruppo"

    private fun field(hint: String) = EditText(this).apply { this.hint = hint; setSingleLine() }.also { panel.addView(it) }

    private fun button(label: String, onClick: () -> Unit) =
        Button(this).apply { text = label; isAllCaps = false; setOnClickListener { onClick() } }.also { panel.addView(it) }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dp(density: Float, value: Int) = (value * density).toInt()

    companion object {
        private const val PREFS = "MotoLinkPrefs"
        private const val NAME_KEY = "brasarioDisplayName"
    }
}
