/*
 * Covers the back key, the options menu and a lost connection, each starting from the login screen
 * that StandIn opens.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends StandIn {

    @Test
    public void backGoesToThePreviousScreenWhenLoggedInAndClosesTheAppWhenNot() {
        login("admin", "secreto", "DEMO").tap("Gestión").tap("Ficha de cliente").back();
        assertTrue(title(), title().contains("Menú principal"));
        assertFalse(app.top().isFinishing());
        app.close();

        app = new Launch().start().back();
        assertTrue("on the login screen back closes the app", app.top().isFinishing());
    }

    @Test
    public void theOptionsMenuOpensSettingsAndCloses() {
        app.menu("Settings");
        assertTrue(app.top() instanceof Settings);
        app.tap("buttoncancelar").menu("Cerrar");
        assertTrue(app.top() instanceof Main);
        assertTrue(app.top().isFinishing());
    }

    @Test
    public void aLostConnectionEndsInTheDisconnectedAlertWhoseButtonCloses() {
        // RaskServer's back action pops the session's screen stack. Once the stack is empty,
        // answer returns false and run closes the socket without replying, so the next request
        // finds the connection gone.
        login("admin", "secreto", "DEMO").back();
        assertTrue("the closed session's missing reply leaves the menu", title().contains("Menú principal"));
        app.tap("Gestión");
        assertTrue(app.screen(), app.screen().contains("Se ha cortado la conexion"));
        app.tap("Cerrar");
        assertTrue(app.top().isFinishing());
    }
}
