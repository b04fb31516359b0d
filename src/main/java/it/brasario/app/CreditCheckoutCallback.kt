/*
 * Handles the reply to a credit-checkout request. A successful reply whose body reports ok and
 * carries an https URL on checkout.stripe.com opens that URL in an external viewer. Any other
 * reply shows a dialog with the HTTP code, and a network failure shows a toast.
 */
package it.brasario.app

import android.content.Intent
import android.net.Uri
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import it.brasario.app.backend.TvCreditCheckoutResponse

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class CreditCheckoutCallback(private val activity: MainActivity) : Callback<TvCreditCheckoutResponse> {

  override fun onResponse(call: Call<TvCreditCheckoutResponse>, response: Response<TvCreditCheckoutResponse>) {
    // Nothing is shown once the activity is finishing or destroyed.
    if (!activity.isFinishing && !activity.isDestroyed) {

      val resp = response.body()
      val rawUrl = resp?.data?.checkoutUrl ?: ""
      // If parsing throws, the null result fails the scheme check below.
      val checkoutUri = runCatching { Uri.parse(rawUrl) }.getOrNull()
      if (response.isSuccessful
        && response.body()?.ok == true
        && checkoutUri?.scheme == "https"
        && checkoutUri.host == "checkout.stripe.com"
      ) {

        activity.startActivity(Intent(Intent.ACTION_VIEW, checkoutUri))
      } else {
        AlertDialog.Builder(activity)
          .setMessage("Pagamento non avviato (${response.code()}). Nessun addebito eseguito dall'app.")
          .setPositiveButton("OK", null)
          .show()
      }
    }
  }

  override fun onFailure(call: Call<TvCreditCheckoutResponse>, t: Throwable) {
    if (!activity.isFinishing && !activity.isDestroyed) {
      Toast.makeText(activity, "Impossibile avviare il pagamento. Riprova.", Toast.LENGTH_LONG).show()
    }
  }
}
