/*
 * Shows the invite-a-friend screen. It checks that a name was entered, then opens a loading dialog
 * and authenticates through BrasaRioAuthManager. After that it asks the backend for the caller's
 * friend data using a bearer token. A usable response goes to render, which builds a scrollable
 * panel around a QR code of the invite link. Any other outcome closes the loading dialog and opens
 * a generic error dialog instead. The loading dialog is dismissed in every branch before the next
 * dialog appears.
 */
package it.brasario.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter

import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.BrasaRioAuthManager
import it.brasario.app.backend.TvFriendInfo
import it.brasario.app.backend.TvFriendInfoResponse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object BrasaRioFriendsDialog {
    private val BLUE = Color.parseColor("#0B4E91")
    private val ORANGE = Color.parseColor("#FF7200")

    fun show(context: Context, displayName: String) {
        // A blank or whitespace-only name stops here with only a toast, so no dialog or network
        // call happens.
        if (displayName.isBlank()) {
            Toast.makeText(context, "Inserisci prima il tuo nome.", Toast.LENGTH_LONG).show()
            return
        }
        val loading = AlertDialog.Builder(context)
            .setTitle("Presenta un amico")
            .setMessage("Caricamento dei tuoi premi...")
            .setNegativeButton("Chiudi", null)
            .create()
        loading.show()
        // The first lambda runs with the auth result on success and the second on failure. Both
        // paths end by dismissing the loading dialog.
        BrasaRioAuthManager.ensureAuthenticated(
            context,
            displayName,
            { auth ->
                BrasaRioApiClient.service.getMyFriends("Bearer ${auth.accessToken}")
                    .enqueue(object : Callback<TvFriendInfoResponse> {
                        override fun onResponse(call: Call<TvFriendInfoResponse>, response: Response<TvFriendInfoResponse>) {
                            loading.dismiss()
                            val body = response.body()
                            val data = body?.data
                            // All three conditions must hold: an HTTP success code, an ok flag of
                            // exactly true, and non-null data. For example, a 200 response with ok
                            // false still goes to the error dialog.
                            if (response.isSuccessful && body?.ok == true && data != null) {
                                render(context, auth.accessToken, data, displayName)
                            } else {
                                error(context)
                            }
                        }
                        override fun onFailure(call: Call<TvFriendInfoResponse>, t: Throwable) {
                            loading.dismiss()
                            error(context)
                        }
                    })
            },
            {
                loading.dismiss()
                error(context)
            }
        )
    }

    /**
     * Views are added to the panel in display order, top to bottom. The panel is wrapped in a
     * ScrollView so long reward lists stay reachable inside the dialog.
     */
    private fun render(context: Context, token: String, info: TvFriendInfo, displayName: String) {
        val density = context.resources.displayMetrics.density
        val panel = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            // px converts dp to pixels. For example, 20 dp at density 2.0 gives 40 px.
            setPadding(px(density, 20), px(density, 18), px(density, 20), px(density, 14))
            background = GradientDrawable().apply { setColor(Color.parseColor("#F5F8FC")); cornerRadius = px(density, 16).toFloat() }
        }
        panel.addView(text(context, density, "PIÙ AMICI PORTI, PIÙ ORE GUADAGNI", 17f, true))
        panel.addView(text(context, density, "Condividi il tuo QR. Ricevi ore gratuite sulle ricariche pagate dai tuoi amici.", 13f, false, Color.DKGRAY))

        try {
            val size = 600
            // Encodes the invite link as a 600 by 600 QR matrix with a one-module quiet zone and
            // UTF-8 content.
            val matrix = MultiFormatWriter().encode(info.link, BarcodeFormat.QR_CODE, size, size, mapOf(EncodeHintType.MARGIN to 1, EncodeHintType.CHARACTER_SET to "UTF-8"))
            val bitmap = Bitmap.createBitmap(matrix.width, matrix.height, Bitmap.Config.ARGB_8888)
            // Copies the matrix into the bitmap one pixel at a time, drawing set bits black and
            // clear bits white.
            for (y in 0 until matrix.height) for (x in 0 until matrix.width) bitmap.setPixel(x, y, if (matrix[x, y]) Color.BLACK else Color.WHITE)
            // Height is fixed at 240 dp, and adjustViewBounds keeps the square aspect inside it.
            panel.addView(ImageView(context).apply { setImageBitmap(bitmap); contentDescription = "QR per presentare un amico"; adjustViewBounds = true; layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, px(density, 240)) })
        } catch (_: Exception) {
            // If encoding throws for any reason, this text replaces the image and the rest of the
            // panel is still built.
            panel.addView(text(context, density, "QR non disponibile: condividi il link qui sotto.", 13f))
        }

        panel.addView(text(context, density, info.code, 15f, true))
        panel.addView(Button(context).apply { text = "Copia collegamento"; isAllCaps = false; setOnClickListener {
            val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("Invito BrasaRio", info.link)); Toast.makeText(context, "Collegamento copiato", Toast.LENGTH_SHORT).show()
        }})
        panel.addView(Button(context).apply { text = "Condividi con un amico"; isAllCaps = false; setOnClickListener {
            val send = Intent(Intent.ACTION_SEND).apply { type = "text/plain"; putExtra(Intent.EXTRA_TEXT, "Prova BrasaRio: 5 ore gratuite. Iscriviti tramite il mio invito: ${info.link}") }
            context.startActivity(Intent.createChooser(send, "Condividi BrasaRio"))
        }})

        panel.addView(text(context, density, "Download avviati: ${info.downloadStarts}", 15f, true))
        panel.addView(text(context, density, "Amici attivati: ${info.friends}", 15f, true))
        panel.addView(text(context, density, "Amici che hanno acquistato: ${info.buyers}", 15f, true))
        // Integer division truncates, so 5400 seconds shows as 1 ore.
        panel.addView(text(context, density, "Ore premio ricevute: ${info.totalGiftSeconds / 3600} ore", 14f, true))
        // Remaining time goes through duration, so partial hours show minutes and seconds rather
        // than being truncated.
        panel.addView(text(context, density, "Ore premio residue: ${duration(info.remainingGiftSeconds)}", 13f, true, ORANGE).apply { isSingleLine = true })
        panel.addView(text(context, density, "Le ore premio si sommano al saldo. Non scadono e non cambiano il livello Base, Plus o Top.", 12f, false, Color.DKGRAY))

        if (info.recentRewards.isNotEmpty()) {
            panel.addView(text(context, density, "Ultimi premi", 15f, true))
            val dateFormat = SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.ITALY)
            // Shows at most the first 15 rewards, in the order the list already has.
            for (reward in info.recentRewards.take(15)) {
                val hours = reward.giftSeconds / 3600
                // at is treated as Unix seconds and scaled to milliseconds for Date. The result is
                // formatted in the device's default time zone. A status of "reversed" replaces the
                // hours text.
                panel.addView(text(context, density, dateFormat.format(Date(reward.at * 1000L)) + " · " + reward.product + ": " + if (reward.status == "reversed") "Premio revocato" else "+$hours ore", 12f, false, Color.DKGRAY))
            }
        }

        val scroll = ScrollView(context).apply {
            // isFillViewport stretches the panel to the scroll view's height when the content is
            // shorter.
            isFillViewport = true; addView(panel)
        }
        AlertDialog.Builder(context).setTitle("Presenta un amico").setView(scroll).setPositiveButton("Chiudi", null).show()
    }

    /**
     * Builds a centred label that defaults to regular weight in BLUE, with 5 dp of padding above
     * and below. sizeSp is applied as scaled pixels.
     */
    private fun text(context: Context, density: Float, value: String, sizeSp: Float, bold: Boolean = false, color: Int = BLUE) = TextView(context).apply {
        text = value
        textSize = sizeSp
        setTextColor(color)
        gravity = Gravity.CENTER_HORIZONTAL
        if (bold) setTypeface(typeface, Typeface.BOLD)
        setPadding(0, px(density, 5), 0, px(density, 5))
    }

    // Ore intere se non ci sono resti, altrimenti ore, minuti e secondi.
    private fun duration(seconds: Long): String {
        // Negative input is clamped to zero, so it prints "0 ore" as well.
        val safeSeconds = seconds.coerceAtLeast(0L)
        if (safeSeconds == 0L) return "0 ore"
        val hours = safeSeconds / 3600L
        // For example, 3725 seconds gives 1 hour, 2 minutes and 5 seconds, so the output is "1h 2m
        // 5s". 7200 seconds gives "2 ore".
        val minutes = safeSeconds % 3600L / 60L
        val secs = safeSeconds % 60L
        if (minutes == 0L && secs == 0L) return "$hours ore"
        return "${hours}h ${minutes}m ${secs}s"
    }

    private fun error(context: Context) { AlertDialog.Builder(context).setTitle("Presenta un amico").setMessage("Impossibile caricare i dati. Verifica la connessione e riprova.").setPositiveButton("Chiudi", null).show() }
    /**
     * The product is truncated toward zero, so 1.5 dp at density 1.0 becomes 1 px.
     */
    private fun px(density: Float, value: Int) = (value * density).toInt()
}
