/*
 * Checks the first screen: the name field's hint, the idle status line, and that a typed name
 * survives a restart.
 */
package it.brasario.app

import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test

class MainActivityTest : AppTest() {
    @Test fun startShowsNameFieldAndStatusLine() {
        launch()
        assertEquals("Il tuo nome", views().filterIsInstance<EditText>().first().hint)
        assertEquals("Nessuna sessione attiva", status())
        type("Il tuo nome", "Anna")
        restart()
        assertEquals("Anna", views().filterIsInstance<EditText>().first().text.toString())
    }
}
