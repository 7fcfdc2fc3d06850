/*
 * Checks what the app shows when each step of the two-step login fails. The cases are a rejected
 * password, a blank or unreachable login address, a login reply whose application port is not a
 * number, and an application server that refuses or cuts the connection. Each test changes one
 * thing, either in the preferences or in the RaskServer that StandIn starts, and then logs in; all
 * but the first check the result through loginShows.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.content.Context;
import java.net.ServerSocket;
import java.net.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginErrorsTest extends StandIn {

    /**
     * Binding port 0 lets the system pick a free port. Its number is returned after
     * try-with-resources closes the socket, so a later connection there normally finds nothing
     * listening.
     */
    static int closedPort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /**
     * Uses the credentials that succeed in the other tests, so only the changed setting can cause
     * the failure. The screen dump is the assertion message, which shows what appeared instead,
     * and Main's loged flag must stay false.
     */
    private void loginShows(String message) {
        login("admin", "secreto", "DEMO");
        String screen = app.screen();
        assertTrue(screen, screen.startsWith("dialog") && screen.contains(message));
        assertFalse(((Main) app.top()).loged);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        login("admin", "mala", "DEMO");
        // RaskServer.login answers a wrong password with an error reply carrying this text and
        // then ends the session. The doubled backslash matches a literal backslash followed by n
        // in the screen dump.
        assertTrue(app.screen(), app.screen().contains("Respuesta del servidor (1):\\nUsuario, contraseña o empresa incorrectos"));
    }

    @Test
    public void noServerSet() {
        // Blanks the external address that StandIn stored, so the app has no server to reach.
        app.top().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putString("ip_ext", "").commit();
        loginShows("No se ha podido realizar la conexion");
    }

    @Test
    public void serverUnreachable() throws Exception {
        // Keeps the address but points the external port at a closed one.
        app.top().getSharedPreferences("Preferences", Context.MODE_PRIVATE).edit().putInt("port_ext", closedPort()).commit();
        loginShows("No se ha podido realizar la conexion");
    }

    @Test
    public void badPortInCamp60() {
        // RaskServer.login writes appPort into list index 59 of its reply, which is the 60th camp.
        // The app therefore receives a port that does not parse as a number.
        server.appPort = "x3745";
        loginShows("Respuesta no esperada del servidor");
    }

    @Test
    public void applicationServerUnreachable() throws Exception {
        // The login server answers normally but names a closed port, so only the second
        // connection, to the application server, fails.
        server.appPort = "" + closedPort();
        loginShows("No se ha podido establecer la conexion con el servidor (2)");
    }

    @Test
    public void applicationServerClosingMidReply() throws Exception {
        // A bare socket takes the application server's place for one connection. It reads the
        // app's first message and writes the length bytes 1 and 0, which announce a 256-byte frame
        // in RaskServer's framing. It then sends a code byte and one body byte, and closes.
        try (ServerSocket cut = new ServerSocket(0)) {
            server.appPort = "" + cut.getLocalPort();
            new Thread(() -> {
                try (Socket s = cut.accept()) {
                    s.getInputStream().read(new byte[8300]);
                    s.getOutputStream().write(new byte[] {1, 0, 0, 42});
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }).start();
            loginShows("No se ha podido establecer la conexion con el servidor (2)");
        }
    }
}
