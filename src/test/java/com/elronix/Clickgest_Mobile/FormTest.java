/*
 * Runs the client form end to end: it logs in, opens Ficha de cliente from Gestión, and works its
 * fields through the app helper. Each test checks what the screen shows after the reply. The first
 * test reopens the form to check that each value sent was stored.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.text.method.PasswordTransformationMethod;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FormTest extends StandIn {

    private void openForm() {
        login("admin", "secreto", "DEMO").tap("Gestión").tap("Ficha de cliente");
        assertTrue(title(), title().contains("Ficha de cliente"));
    }

    @Test
    public void sendingTheFormCarriesEachFieldAndShowsTheReplyInPlace() {
        openForm();
        assertTrue("the focus goes to the camp in ctrltb", app.find("200051").hasFocus());
        assertFalse("a hidden camp has no shown view", app.screen().contains("interno"));
        assertFalse("a disabled camp cannot be typed into", app.find("200063").isEnabled());
        // Each field filters what is typed, as the checks after reopening show: 12a34 is kept as
        // 1234, -98.765 as -98,76 with two decimals and a comma, and 5/3/2024 as 05/03/2024.
        app.type("200051", "Perez Gil, Juan").type("200052", "12a34").type("200053", "-98.765")
                .type("200054", "5/3/2024").type("200057", "nueva");
        assertTrue("a password is not shown", ((EditText) app.find("200057")).getTransformationMethod() instanceof PasswordTransformationMethod);
        // 200055 lies in the closed Contacto tab, so it stays off screen until the tab is tapped.
        assertFalse(app.screen().contains("200055"));
        app.tap("Contacto").type("200055", "juan@example.com").type("200056", "93 111 22 33");
        app.tap("Contacto");
        assertFalse("a tab closes again", app.screen().contains("200055"));
        app.tap("Notas").type("200058", "Paga a 60 dias").tap("200059");
        // The long press shows a toast whose first child view holds the text.
        app.find("200005").performLongClick();
        assertEquals("Guardar la ficha", ((TextView) ((ViewGroup) ShadowToast.getLatestToast().getView()).getChildAt(0)).getText());

        app.tap("Guardar");
        assertTrue(app.screen(), app.screen().contains("\"Guardado: Perez Gil, Juan\""));
        assertEquals("the reply refreshes the same views", "Perez Gil, Juan", app.text("200051"));

        // Going back and tapping the menu entry opens the form again, so the values below come
        // from what Guardar sent.
        app.back().tap("Ficha de cliente");
        assertEquals("Perez Gil, Juan", app.text("200051"));
        assertEquals("1234", app.text("200052"));
        assertEquals("-98,76", app.text("200053"));
        assertEquals("05/03/2024", app.text("200054"));
        assertEquals("nueva", app.text("200057"));
        // Contacto is tapped open again and Notas opened after it, and the fields of both are then
        // reachable together.
        app.tap("Contacto").tap("Notas");
        assertEquals("juan@example.com", app.text("200055"));
        assertEquals("93 111 22 33", app.text("200056"));
        assertEquals("Paga a 60 dias", app.text("200058"));
        assertFalse("the box, checked before, was unchecked, sent as N and stored", ((CheckBox) app.find("200059")).isChecked());
    }

    @Test
    public void aCtrl1FieldSendsWhenItLosesTheFocus() {
        openForm();
        app.type("200060", "girona");
        assertEquals("girona", app.text("200060"));
        // Tapping another field takes the focus away, and the reply then shows the value
        // upper-cased.
        app.tap("200051");
        assertEquals("GIRONA", app.text("200060"));
    }

    @Test
    public void anInvalidDateIsNotSentAndKeepsTheFocus() {
        openForm();
        // 31/02/2024 is not a real date, so Guardar sends nothing.
        app.type("200054", "31/02/2024").tap("Guardar");
        EditText date = (EditText) app.find("200054");
        assertTrue(date.hasFocus());
        assertEquals(Color.RED, date.getCurrentTextColor());
        assertFalse(app.screen().contains("Guardado"));
    }

    @Test
    public void theCalendarsDateReachesTheForm() {
        openForm();
        app.tap("Calendario");
        assertTrue(app.screen().startsWith("dialog DatePickerDialog"));
        app.date("15/8/2025");
        assertEquals("15/08/2025", app.text("200054"));
    }

    @Test
    public void decimalFieldsFollowTheSeparatorChosenInSettings() {
        // radioButton2 in Settings switches decimals to '.', so the amount shows as 1234.50 and a
        // typed comma becomes a point.
        app.menu("Settings").tap("radioButton2").tap("buttonguardar");
        openForm();
        assertEquals("1234.50", app.text("200053"));
        app.type("200053", "7,25");
        assertEquals("7.25", app.text("200053"));
    }

    @Test
    public void theTitleLogosLongPressShowsTheInfoPanel() {
        // A long press on the title logo opens a dialog naming the user and company logged in.
        login("admin", "secreto", "DEMO").find("imagelogo").performLongClick();
        app.settle();
        String info = app.screen();
        assertTrue(info, info.startsWith("dialog") && info.contains("\"Usuario : admin\"") && info.contains("\"Empresa : DEMO\""));
    }
}
