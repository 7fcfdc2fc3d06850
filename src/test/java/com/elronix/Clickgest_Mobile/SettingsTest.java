/*
 * Runs without StandIn, so the preferences start empty and the first start opens Settings with its
 * defaults. Save writes the values and returns to Main, Cancel writes nothing, and a later start
 * with a server set goes to the login screen. All steps share one set of preferences, so they must
 * run in this order.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.CheckBox;
import android.widget.RadioButton;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void firstStartOpensSettingsWhichSavesOrCancels() {
        Launch l = new Launch().start();
        assertTrue("first start opens Settings", l.top() instanceof Settings);
        assertEquals("203.0.113.10", l.text("ETipext"));
        assertEquals("3745", l.text("ETportext"));
        assertEquals("grupo01", l.text("ETgrup"));
        assertEquals("Es", l.text("editIdioma"));
        assertEquals("v2Hv2GB", l.text("ETdefpantgrid"));
        assertTrue(((CheckBox) l.find("checkAccRemot")).isChecked());
        assertTrue(((RadioButton) l.find("radioButton1")).isChecked());
        assertFalse(((CheckBox) l.find("CBsavepass")).isChecked());

        // The port is typed as 37-46 and expected back as 3746, so the dash must be dropped;
        // radioButton2 turns dec_sep off.
        l.type("ETipext", "127.0.0.1").type("ETportext", "37-46").tap("radioButton2").tap("buttonguardar");
        assertTrue("Save returns to Main", l.top() instanceof Main);
        SharedPreferences p = l.top().getSharedPreferences("Preferences", Context.MODE_PRIVATE);
        assertEquals("127.0.0.1", p.getString("ip_ext", ""));
        assertEquals(3746, p.getInt("port_ext", 0));
        assertFalse(p.getBoolean("dec_sep", true));

        l.menu("Settings");
        assertEquals("127.0.0.1", l.text("ETipext"));
        l.type("ETipext", "10.9.9.9").tap("buttoncancelar");
        assertTrue(l.top() instanceof Main);
        assertEquals("Cancel saves nothing", "127.0.0.1", p.getString("ip_ext", ""));
        l.menu("Settings").type("ETportint", "").tap("buttonguardar");
        // The default of -1 tells an absent key apart from a saved 0.
        assertEquals("an empty port is saved as none", 0, p.getInt("port_int", -1));
        l.close();

        Launch again = new Launch().start();
        assertTrue("with a server set Main starts on the login screen", again.top() instanceof Main);
        assertEquals("Login", again.text("title_text"));
        assertEquals("admin", again.text("editUser"));
        again.close();
    }
}
