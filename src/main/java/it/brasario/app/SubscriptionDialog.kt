/*
 * Shows the signed-in user's hour balance, current tier and recharge history in an AlertDialog
 * whose views are all built in code. show checks the display name, opens a loading dialog and
 * authenticates. It then requests usage and, only after usage succeeds, the wallet history, with
 * both requests sent as Retrofit enqueue callbacks. A failed authentication or usage request
 * closes the loading dialog and opens an error dialog, while a failed history request still
 * renders the balance with a null wallet. render derives tier and limits from the usage data and
 * stacks rounded cards, using the shared hours, label, shape and dp helpers.
 */
package it.brasario.app

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import it.brasario.app.backend.BrasaRioApiClient
import it.brasario.app.backend.BrasaRioAuthManager
import it.brasario.app.backend.TvWalletHistory
import it.brasario.app.backend.TvWalletHistoryResponse
import it.brasario.app.backend.UsageData
import it.brasario.app.backend.UsageResponse

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Singleton with no per-call state; the four palette colors are parsed once and reused by every
 * card.
 */
object SubscriptionDialog {
    private val blue = Color.parseColor("#0B4E91")
    private val orange = Color.parseColor("#FF7200")
    private val ink = Color.parseColor("#183153")
    private val grey = Color.parseColor("#52677B")

    /**
     * Requires a non-blank display name, because it is passed to authentication; a blank name only
     * shows a toast and sends no request.
     */
    fun show(context: Context, displayName: String, groupsCreated: Int) {
        if (displayName.isBlank()) {
            Toast.makeText(context, "Inserisci prima il tuo nome.", Toast.LENGTH_SHORT).show()
            return
        }

        // The "Chiudi" button has a null listener, so it simply dismisses the loading dialog; the
        // callbacks below still call dismiss on it later.
        val progress = AlertDialog.Builder(context)
            .setTitle("Le mie ore")
            .setMessage("Caricamento saldo dal server...")
            .setNegativeButton("Chiudi", null)
            .create()
        progress.show()

        // The first lambda runs with the auth result and chains the usage request; the second
        // lambda closes the loading dialog and shows the error dialog.
        BrasaRioAuthManager.ensureAuthenticated(context, displayName, { auth ->
            BrasaRioApiClient.service.getMyUsage("Bearer ${auth.accessToken}")
                .enqueue(object : Callback<UsageResponse> {
                    override fun onResponse(call: Call<UsageResponse>, response: Response<UsageResponse>) {
                        // Dismissed before the result is checked, so the loading dialog closes on
                        // both the success and the error branch.
                        progress.dismiss()
                        val usage = response.body()?.data
                        // Three checks must all pass: HTTP success, an ok flag that is exactly
                        // true (null counts as failure), and a non-null data payload.
                        if (!response.isSuccessful || response.body()?.ok != true || usage == null) {
                            showError(context)
                            return
                        }

                        // History is requested with the same bearer token, and only once usage is
                        // known to be valid, so render always receives a non-null usage.
                        BrasaRioApiClient.service.getMyWalletHistory("Bearer ${auth.accessToken}")
                            .enqueue(object : Callback<TvWalletHistoryResponse> {
                                override fun onResponse(
                                    callHistory: Call<TvWalletHistoryResponse>,
                                    responseHistory: Response<TvWalletHistoryResponse>
                                ) {
                                    // There is no isSuccessful check here; for a non-2xx response
                                    // Retrofit's body() is null, so wallet becomes null and render
                                    // shows the "history unavailable" text.
                                    val wallet = responseHistory.body()?.data
                                    render(context, usage, groupsCreated, wallet)
                                }

                                override fun onFailure(callHistory: Call<TvWalletHistoryResponse>, t: Throwable) {
                                    // A network failure on history still renders the balance, with
                                    // wallet passed as null.
                                    render(context, usage, groupsCreated, null)
                                }
                            })
                    }

                    override fun onFailure(call: Call<UsageResponse>, t: Throwable) {
                        progress.dismiss()
                        showError(context)
                    }
                })
        }, {
            progress.dismiss()
            showError(context)
        })
    }

    private fun render(
        context: Context,
        usage: UsageData,
        groupsCreated: Int,
        wallet: TvWalletHistory?
    ) {
        // lots is null when either the wallet or its lot list is missing; that null selects the
        // "temporarily unavailable" branch further down.
        val lots = wallet?.lots
        val density = context.resources.displayMetrics.density
        // Staff licenses replace the prepaid-balance texts with internal-access wording in the
        // first two cards.
        val staff = usage.accountingMode == "staff_license"
        val counters = usage.usage
        // Falls back to the plan code when the server reports no known tier
        val tier = when (usage.currentTier?.lowercase()) {
            "base" -> "Base"
            "plus" -> "Plus"
            "top" -> "Top"
            else -> when (usage.planCode) {
                "welcome_5h" -> "Benvenuto"
                "base_12h", "base_150h" -> "Base"
                "plus_25h", "plus_320h" -> "Plus"
                "top_50h", "top_660h" -> "Top"
                else -> "Nessuna ricarica attiva"
            }
        }
        // For example, currentTier null with planCode "plus_320h" resolves to "Plus", giving 15
        // participants here and 3 groups below. Any unmatched tier gives 0.
        val participantLimit = when (tier) {
            "Benvenuto" -> 3
            "Base" -> 6
            "Plus" -> 15
            "Top" -> 30
            else -> 0
        }
        // "Benvenuto" has no entry here, so it gets 0 permanent groups while still allowing 3
        // participants.
        val groupLimit = when (tier) {
            "Base" -> 1
            "Plus" -> 3
            "Top" -> 10
            else -> 0
        }

        // Outer container; the cards below are added in display order, each with its own rounded
        // background and top margin.
        val body = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 16), dp(density, 16), dp(density, 16), dp(density, 16))
            background = shape("#F5F8FC", dp(density, 20).toFloat())
        }

        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 20), dp(density, 20), dp(density, 20), dp(density, 20))
            background = shape("#0B4E91", dp(density, 18).toFloat())
            addView(label(context, "LE TUE ORE. I TUOI TEMPI.", 12f, Color.WHITE, true))
            addView(label(context, if (staff) "Licenza interna $tier" else "Le mie ore", 23f, Color.WHITE, true).apply {
                setPadding(0, dp(density, 7), 0, 0)
            })
            addView(label(context, if (staff) "Uso gratuito autorizzato · senza plafond prepagato" else "Ricariche a consumo · nessuna scadenza", 13f, Color.WHITE, false).apply {
                setPadding(0, dp(density, 5), 0, 0)
            })
        })

        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 14), dp(density, 14), dp(density, 14), dp(density, 14))
            background = shape("#FFFFFF", dp(density, 16).toFloat())
            addView(label(context, if (staff) "ACCESSO INTERNO ATTIVO" else "ORE DISPONIBILI", 12f, grey, true))
            // counters may be null, and hours then prints a dash instead of a duration.
            addView(label(context, if (staff) "Senza plafond" else hours(counters?.remainingSeconds), 29f, orange, true))
            addView(label(context, if (staff) "Tempo utilizzato: ${hours(counters?.usedSeconds)}" else "Caricate: ${hours(counters?.allowanceSeconds)}  ·  Tempo utilizzato: ${hours(counters?.usedSeconds)}", 13f, grey, false))
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(density, 12)
        })

        body.addView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 15), dp(density, 15), dp(density, 15), dp(density, 15))
            background = shape("#FFFFFF", dp(density, 16).toFloat())
            addView(label(context, "LIVELLO ATTUALE: $tier", 15f, blue, true))
            addView(label(context, "Partecipanti contemporanei: $participantLimit", 14f, ink, false))
            // groupsCreated comes from the caller rather than from the server response, so the
            // count and the limit can come from different sources.
            addView(label(context, "Gruppi permanenti: $groupsCreated / $groupLimit", 14f, ink, false))
            addView(label(context, if (staff) "Le ore personali rimangono conservate finché è attiva la licenza." else "Le ore non scadono. Le ricariche si consumano nell'ordine di acquisto.", 12f, grey, false).apply {
                setPadding(0, dp(density, 8), 0, 0)
            })
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(density, 10)
        })

        val rechargeBox = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(density, 15), dp(density, 14), dp(density, 15), dp(density, 14))
            background = shape("#FFFFFF", dp(density, 16).toFloat())
            addView(label(context, "STORICO DELLE MIE RICARICHE E ORE REGALO", 14f, blue, true))
            // Gift totals appear only with a wallet. The received total is truncated to whole
            // hours by integer division, so 5400 seconds shows "1 ore". A zero remainder is shown
            // as "0 ore" instead of "0 sec".
            if (wallet != null) {
                addView(label(context,
                    "Ore premio ricevute: ${wallet.totalGiftSeconds / 3600L} ore",
                    13f, orange, true))
                addView(label(context,
                    "Ore premio ancora disponibili: ${if (wallet.remainingGiftSeconds == 0L) "0 ore" else hours(wallet.remainingGiftSeconds)}",
                    12f, ink, false))
            }
            if (lots == null) {
                addView(label(context, "Storico temporaneamente non disponibile. Il saldo è aggiornato.", 12f, grey, false))
            } else if (lots.isEmpty()) {
                addView(label(context, "Non ci sono ancora ricariche.", 12f, grey, false))
            } else {
                // One formatter with an Italian locale is created per render and shared by every
                // lot row.
                val formatter = SimpleDateFormat("dd/MM/yyyy · HH:mm", Locale.ITALY)
                // Lots are listed newest first. An unknown product code is shown with underscores
                // turned into spaces, so "promo_x" becomes "promo x". Gift lots ignore the product
                // code.
                lots.sortedByDescending { it.createdAt }.forEach { lot ->
                    val productLabel = if (lot.isGift) "Premio Presenta un amico" else when (lot.productCode) {
                        "welcome_5h" -> "Benvenuto · 5 ore gratuite"
                        "base_12h" -> "Base 12"
                        "base_150h" -> "Base 150"
                        "plus_25h" -> "Plus 25"
                        "plus_320h" -> "Plus 320"
                        "top_50h" -> "Top 50"
                        "top_660h" -> "Top 660"
                        else -> lot.productCode.replace('_', ' ')
                    }
                    addView(label(context, productLabel, 14f, ink, true).apply {
                        setPadding(0, dp(density, 12), 0, 0)
                    })
                    // createdAt is treated as seconds, hence the multiplication by 1000 for Date.
                    // A value of 0 or less prints "Data non disponibile", and any status other
                    // than "available" is shown as not available.
                    addView(label(context,
                        "${if (lot.createdAt > 0) formatter.format(Date(lot.createdAt * 1000)) else "Data non disponibile"} · ${if (lot.status == "available") "Disponibile" else "Non disponibile"}",
                        12f, grey, false))
                    addView(label(context,
                        "Caricate: ${hours(lot.creditedSeconds)}  ·  Residue: ${hours(lot.remainingSeconds)}",
                        12f, ink, false))
                }
            }
        }
        body.addView(rechargeBox, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(density, 10)
        })

        // The support code line is added only when the code is present and non-blank.
        usage.supportCode?.takeIf { it.isNotBlank() }?.let {
            body.addView(label(context, "Codice assistenza BrasaRio: $it", 12f, grey, false).apply {
                gravity = Gravity.CENTER
                setPadding(0, dp(density, 15), 0, 0)
            })
        }

        // The ScrollView lets long lot histories scroll inside the dialog, and isFillViewport
        // makes the content fill the viewport when it is short.
        val scroll = ScrollView(context).apply { isFillViewport = true; addView(body) }
        AlertDialog.Builder(context).setView(scroll).setPositiveButton("Chiudi", null).show()
    }

    /**
     * Negative input is clamped to zero and null becomes a dash. For example, 3725 gives "1 h 2
     * min 5 sec", 65 gives "1 min 5 sec", and -10 gives "0 sec".
     */
    private fun hours(seconds: Long?): String {
        if (seconds == null) return "—"
        val safeSeconds = seconds.coerceAtLeast(0)
        val hours = safeSeconds / 3600
        val minutes = (safeSeconds % 3600) / 60
        val remainingSeconds = safeSeconds % 60
        return when {
            hours > 0 -> "$hours h $minutes min $remainingSeconds sec"
            minutes > 0 -> "$minutes min $remainingSeconds sec"
            else -> "$remainingSeconds sec"
        }
    }

    private fun showError(context: Context) {
        AlertDialog.Builder(context)
            .setTitle("Le mie ore")
            .setMessage("Impossibile aggiornare il saldo. Verifica la connessione Internet e riprova.")
            .setPositiveButton("Chiudi", null)
            .show()
    }

    /**
     * Bold keeps the TextView's current typeface family and only adds the bold style; size is in
     * scaled sp units.
     */
    private fun label(c: Context, t: String, size: Float, color: Int, bold: Boolean) =
        TextView(c).apply { text = t; textSize = size; setTextColor(color); if (bold) setTypeface(typeface, Typeface.BOLD) }

    private fun shape(color: String, radius: Float) = GradientDrawable().apply {
        setColor(Color.parseColor(color)); cornerRadius = radius
    }

    /**
     * Converts dp to pixels by truncation; for example, 16 dp at density 2.625 gives 42 px.
     */
    private fun dp(density: Float, value: Int) = (value * density).toInt()
}
