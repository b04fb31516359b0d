package it.brasario.app

import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test fun startShowsNameFieldAndStatusLine() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val texts = allViews(activity.window.decorView)
        assertEquals("Il tuo nome", texts.filterIsInstance<EditText>().first().hint)
        assertEquals(true, texts.any { it is TextView && it.text == "Nessuna sessione attiva" })
    }

    private fun allViews(v: android.view.View): List<android.view.View> =
        listOf(v) + if (v is android.view.ViewGroup) (0 until v.childCount).flatMap { allViews(v.getChildAt(it)) } else emptyList()
}
