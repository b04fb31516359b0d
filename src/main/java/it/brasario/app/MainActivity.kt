package it.brasario.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

class MainActivity : AppCompatActivity() {
    private val blue = Color.parseColor("#0B4E91")
    private val grey = Color.parseColor("#52677B")

    private lateinit var nameField: EditText
    private lateinit var status: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val density = resources.displayMetrics.density
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 20), dp(density, 16), dp(density, 20), dp(density, 16))
        }
        panel.addView(TextView(this).apply {
            text = "BrasaRio · interfono per uscite e gruppi"; textSize = 18f; setTextColor(blue); setTypeface(typeface, Typeface.BOLD)
        })
        nameField = EditText(this).apply {
            hint = "Il tuo nome"; setSingleLine()
            setText(prefs().getString(NAME_KEY, ""))
        }
        panel.addView(nameField)
        status = TextView(this).apply { text = "Nessuna sessione attiva"; textSize = 14f; setTextColor(grey) }
        panel.addView(status)
        setContentView(ScrollView(this).apply { addView(panel) })
    }

    override fun onPause() {
        super.onPause()
        prefs().edit().putString(NAME_KEY, nameField.text.toString()).apply()
    }

    private fun prefs() = getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private fun dp(density: Float, value: Int) = (value * density).toInt()

    companion object {
        private const val PREFS = "MotoLinkPrefs"
        private const val NAME_KEY = "brasarioDisplayName"
    }
}
