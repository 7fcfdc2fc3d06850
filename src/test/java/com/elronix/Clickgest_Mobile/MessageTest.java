/*
 * Checks the message alert. The periodic poll brings it, postponing by 0 minutes makes it due
 * again, and while the activity is stopped it also raises a notification.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import server.RaskServer;

@RunWith(RobolectricTestRunner.class)
public class MessageTest extends StandIn {

    @Override
    void configure(RaskServer server) {
        // RaskServer.login then queues the message at now + 0 * 1000 ms, so the first poll already
        // finds it due.
        server.messageAfter = 0;
    }

    @Test
    public void thePollBringsTheAlertAndPostponeSendsTheMinutes() throws Exception {
        login("admin", "secreto", "DEMO").waitSeconds(31);
        String alert = app.screen();
        assertTrue(alert, alert.startsWith("dialog AlertDialog") && alert.contains("Ha recibido un mensaje") && alert.contains("200055 EditText \"5\""));
        assertEquals("in the app the alert alone", 0, notifications());

        // The postpone action queues the message at now + 0 * 60000 ms, so it is due again at the
        // next poll.
        app.type("200055", "0").tap("Postponer");
        assertTrue(title(), title().contains("Menú principal") && !app.screen().startsWith("dialog"));
        app.main.pause().stop();
        app.waitSeconds(30);
        assertTrue("postponed 0 minutes, it comes with the next poll", app.screen().startsWith("dialog AlertDialog"));
        assertEquals("away from the app a notification as well", 1, notifications());

        app.main.restart().start().resume();
        app.tap("Leer");
        assertTrue(app.screen(), app.screen().contains("\"Reunión de equipo a las 10:00 en la sala 2\""));
    }

    private int notifications() {
        return org.robolectric.Shadows.shadowOf((android.app.NotificationManager)
                app.top().getSystemService(android.content.Context.NOTIFICATION_SERVICE)).size();
    }
}
