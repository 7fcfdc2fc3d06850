/*
 * Walks through the client list: the grid of records, the title's back button switching between
 * list and form, a tapped row opening its record for editing and saving, and a search that narrows
 * the list. The second test turns on screen version in Settings with a layout definition and
 * expects list and form in one view.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GridTest extends StandIn {

    @Test
    public void theGridShowsTheRecordsAndATappedRowOpensItsRecord() {
        login("admin", "secreto", "DEMO").tap("Gestión").tap("Clientes");
        String list = app.screen();
        assertTrue(list, list.contains("\"Nombre\"") && list.contains("\"Garcia Lopez, Ana   \"") && list.contains("\"    -56.20\""));
        assertFalse("a dgsel screen opens on the list", list.contains("Pulse una fila"));

        app.tap("back_button");
        assertTrue("the title's back button swaps list and form", app.screen().contains("Pulse una fila"));
        app.tap("back_button");

        // Row 100052 opens its record. After saving and going back, the list shows the edited name
        // shortened to fit its column.
        app.tap("100052");
        assertEquals("Martin Ruiz, Pedro", app.text("200051"));
        app.type("200051", "Martin Ruiz, Pedro J.").tap("Guardar").back();
        assertTrue(app.screen(), app.screen().contains("\"Martin Ruiz, Pedro J\""));

        app.type("200017", "sol").tap("200040");
        String found = app.screen();
        assertTrue(found, found.contains("Soler Vidal") && !found.contains("Garcia"));
    }

    @Test
    public void withScreenVersionOnTheGridFollowsTheLayoutDefinition() {
        app.menu("Settings").tap("CBversionpant").type("ETdefpantgrid", "h2Bv2HG").tap("buttonguardar");
        login("admin", "secreto", "DEMO").tap("Gestión").tap("Clientes");
        String screen = app.screen();
        assertTrue("list and form in one view: " + screen, screen.contains("\"Soler Vidal, Marta  \"") && screen.contains("Pulse una fila"));
        assertTrue(screen.contains("200010"));
    }
}
