/*
 * Runs the successful login against the RaskServer that StandIn starts. After login the menu
 * appears, and user and company are remembered for the next start. Screen definitions are reused
 * from the app's SQLite copy while the server's checksum for them stays the same. Menu folder rows
 * open and close on taps. The cache test restarts both the app and the server partway through.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTest extends StandIn {

    @Test
    public void loginShowsTheMenuAndRemembersUserAndCompany() {
        login("admin", "secreto", "DEMO");
        assertTrue(title(), title().contains("Menú principal"));
        assertTrue(app.screen(), app.screen().contains("\"Gestión\""));
        SharedPreferences p = app.top().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        assertEquals("admin", p.getString("username", ""));
        assertEquals("DEMO", p.getString("empresa", ""));
        // getString returns the default "x" only when the key is absent, so the expected empty
        // string means a passw entry exists and is blank.
        assertEquals("the password is not kept unless Settings say so", "", p.getString("passw", "x"));
        app.close();

        // A fresh Launch reads the saved preferences, so the login fields come back filled.
        app = new Launch().start();
        String login = app.screen();
        assertTrue(login, login.contains("editUser EditText \"admin\"") && login.contains("editEmpresa EditText \"DEMO\""));
    }

    @Test
    public void definitionsAreCachedUntilTheirChecksumChanges() throws Exception {
        login("admin", "secreto", "DEMO");
        ((Main) app.top()).db_helper.myDataBase.execSQL("UPDATE pantallas SET p_etiq = 'Menú en caché' WHERE p_codi = 1");
        app.close();

        app = new Launch().start();
        login("admin", "secreto", "DEMO");
        assertTrue("a second visit reads the definition from SQLite: " + title(), title().contains("Menú en caché"));
        app.close();

        Path edited = Files.createTempFile("screens", ".txt");
        // The edited copy changes the definition records that RaskServer.chks feeds to CRC32, so
        // the 8-digit checksum in the screen header differs.
        Files.writeString(edited, Files.readString(Paths.get("stubs/screens.txt")).replace("1|Menú principal|", "1|Menú nuevo|"));
        server.close();
        // The new server reuses the same port so the saved Settings still reach it.
        // StandIn.stopServer later closes this one, because serve replaced the server field.
        serve(edited, port);
        app = new Launch().start();
        login("admin", "secreto", "DEMO");
        assertTrue("a changed checksum downloads it again: " + title(), title().contains("Menú nuevo"));
    }

    @Test
    public void folderRowsOpenAndCloseAndADisabledRowDoesNothing() {
        login("admin", "secreto", "DEMO");
        assertFalse(app.screen().contains("Clientes"));
        app.tap("200061");
        assertTrue(app.screen(), app.screen().contains("\" Clientes\""));
        app.tap("200064");
        assertTrue("the disabled row opens nothing: " + title(), title().contains("Menú principal"));
        // A second tap must close the folder again. RaskServer's toggle action keeps opened rows
        // in a per-session set and flips membership on each tap.
        app.tap("200061");
        assertFalse(app.screen().contains("Clientes"));
    }
}
