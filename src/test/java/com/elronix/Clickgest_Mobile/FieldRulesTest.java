/*
 * Builds real field views on a Main activity set up by Robolectric and checks them by typing one
 * character at a time through Launch.typed. Camps are made directly, with only the attributes each
 * field reads set. The last test fills the Tipdat buffer by hand to see how Pantalla reads camps
 * from it, writes them back, and reloads them into the same objects.
 */
package com.elronix.Clickgest_Mobile;

import static com.elronix.Clickgest_Mobile.Launch.typed;
import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import java.nio.charset.StandardCharsets;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The rules the form rests on: decimal and date fields, and Pantalla's camps. */
@RunWith(RobolectricTestRunner.class)
public class FieldRulesTest {

    Main main;
    Pantalla pantalla;

    @Before
    public void setUp() {
        main = Robolectric.buildActivity(Main.class).setup().get();
        pantalla = new Pantalla(main);
    }

    /**
     * Makes a camp of type 'C' with the given code, content kind, digit count and sign setting;
     * the constructor's other arguments stay fixed.
     */
    private Camp camp(int codi, char conten, int numdig, char signo) {
        Camp c = new Camp('0', '0', "", pantalla, codi, false);
        c.tipo = 'C';
        c.conten = conten;
        c.numdig = numdig;
        c.signo = signo;
        return c;
    }

    @Test
    public void decimalFieldFormatting() {
        EditText e = new EditTextRask_Decimal(main, camp(53, '2', 6, 'S')).obj;
        // With conten '2' and numdig 6, a typed '.' becomes the comma separator and a third
        // decimal is cut, so 12.345 shows 12,34.
        assertEquals("12,34", typed(e, "12.345"));
        assertEquals("four integer digits of six with two decimals", "1234", typed(e, "1234567"));
        assertEquals("1234,6", typed(e, "12345,6"));
        e.setText("1234,");
        e.getText().insert(2, "9");
        assertEquals("a digit put before the separator of a full integer part is cut", "1293,", e.getText().toString());
        // .5 gets a leading 0. In 1,2.3 the second separator is dropped and the 3 becomes a
        // further decimal.
        assertEquals("0,5", typed(e, ".5"));
        assertEquals("1,23", typed(e, "1,2.3"));
        assertEquals("-5", typed(e, "-5"));
        assertEquals("a second minus takes the sign off", "5", typed(e, "-5-"));
        assertEquals("no sign without signo", "5", typed(new EditTextRask_Decimal(main, camp(54, '2', 6, '0')).obj, "-5"));
        // e was built before the flag was set and still switches to '.', so the flag is read as
        // each character arrives, not when the field is made.
        main.decimal_separator = true;
        assertEquals("1.5", typed(e, "1,5"));
    }

    /**
     * xhdpi gives a density of 2, so each sp size is doubled exactly once in px; the 24 px sizes
     * are 12sp.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void textSizesScaleOnceWithTheScreensDensity() {
        Camp c = camp(51, 'X', 7, '0');
        c.etiq = "Nombre".toCharArray();
        EditTextRask field = new EditTextRask_Alfanumeric(main, c);
        assertEquals("14sp at density 2", 28f, field.obj.getTextSize(), 0);
        // numdig 7 plus 3 is 10 characters, so 196 px comes to 19.6 px each at the 28 px size.
        assertEquals("numdig + 3 characters at that size", 196, field.obj.getMinWidth());
        assertEquals(24f, field.etiq.getTextSize(), 0);
        assertEquals(28f, new ButtonRask(main, c).obj.getTextSize(), 0);
        assertEquals(28f, new PestanyaRask(main, c).textv.getTextSize(), 0);
        assertEquals(24f, new TextViewRask(main, c).obj.getTextSize(), 0);
    }

    @Test
    public void dateTypingHelpAndValidity() {
        EditTextRask_Date date = new EditTextRask_Date(main, camp(54, 'F', 10, '0'));
        // '5/' pads the day to 05/. A third digit after two gets the '/' added, so 123 shows 12/3.
        assertEquals("05/", typed(date.obj, "5/"));
        assertEquals("12/3", typed(date.obj, "123"));
        assertEquals("a day over 31 is cut back", "32", typed(date.obj, "32/"));
        assertEquals("12/03/", typed(date.obj, "12/3/"));
        // Eight digits in a row get both slashes: 12032024 shows 12/03/2024.
        assertEquals("12/03/2024", typed(date.obj, "12032024"));
        assertEquals("a month over 12 is cut back", "12/13", typed(date.obj, "12/13/"));

        // 2000 and 1900 test the century rule for 29 February. An empty field is valid, single
        // digits and a two-digit year are accepted, and '-' as a separator is not.
        String[] valid = {"29/02/2024", "29/02/2000", "31/12/2024", "30/04/2024", "1/2/24", ""};
        String[] invalid = {"29/02/2023", "29/02/1900", "31/04/2024", "0/1/2024", "1/13/2024", "32/01/2024", "1-2-2024"};
        for (String d : valid) {
            date.obj.setText(d);
            assertTrue(d, date.validate());
        }
        for (String d : invalid) {
            date.obj.setText(d);
            assertFalse(d, date.validate());
        }
    }

    /**
     * Writes the header from byte 0 and the camps from byte 50 on, each followed by a 255 byte,
     * then calls act_param. With q0ABC first, it fills 50..54, 255 goes at 55, and the next camp
     * starts at 56.
     */
    private Tipdat buffer(String header, byte[]... camps) {
        Tipdat t = main.comunicador.tipdat;
        t.init0();
        byte[] h = header.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(h, 0, t.buf_dat, 0, h.length);
        int i = 50;
        for (byte[] c : camps) {
            System.arraycopy(c, 0, t.buf_dat, i, c.length);
            i += c.length;
            t.buf_dat[i++] = (byte) 255;
        }
        t.act_param();
        return t;
    }

    private static byte[] camp(String attrsAndContent) {
        return attrsAndContent.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void pantallaParsesAndWritesCamps() {
        // A 6-character start, 15 spaces and the rest of the header; the test reads back only
        // codpant dgficha 01 and camptab 57.
        String header = String.format("S0a000%15sEsdgficha 0100100000000000057", "");
        // Each camp is two attribute characters followed by its content: q0ABC, 25oculto, 70x, and
        // 00 with no content.
        pantalla.dattopant(buffer(header, camp("q0ABC"), camp("25oculto"), camp("70x"), camp("00")));
        assertEquals(4, pantalla.camp_list.size());
        Camp forced = pantalla.camp_list.get(0);
        assertEquals("forced: 113 is 49 with the flag", 49, forced.atribut1);
        assertTrue(forced.atribut1_forcat);
        assertEquals("ABC", forced.contingut);
        assertEquals(50, pantalla.camp_list.get(1).atribut1);
        assertEquals('5', pantalla.camp_list.get(1).atribut2);
        assertEquals("any other attribute is normal", 48, pantalla.camp_list.get(2).atribut1);
        assertEquals("", pantalla.camp_list.get(3).contingut);
        assertEquals(57, pantalla.camptab);
        assertEquals("dgficha 01", pantalla.codpant);

        Camp hidden = pantalla.camp_list.get(1);
        hidden.graph = true;
        hidden.tipo = 'C';
        hidden.conten = 'X';
        hidden.numdig = 10;
        // Only the hidden camp was given graph, tipo, conten and numdig, so only it gets a view,
        // and its atribut1 of 50 leaves it GONE.
        pantalla.createview(2, main);
        assertEquals(View.GONE, hidden.objview.getVisibility());
        assertNull("only camps with a definition get a view", pantalla.camp_list.get(2).objview);

        Tipdat t = main.comunicador.tipdat;
        // camptab 3 comes back as the zero-padded ctrltb 003.
        pantalla.camptab = 3;
        forced.contingut = "XYZ";
        // Writing back keeps q for the forced camp with its new content and writes the other first
        // attributes as read, except 7, which comes out as 0. Every camp ends with byte 255.
        pantalla.panttodat(t);
        assertEquals("q0XYZ\u00ff2" + "5oculto\u00ff00x\u00ff00\u00ff",
                new String(t.buf_dat, 50, t.length() - 50, StandardCharsets.ISO_8859_1));
        assertEquals("003", new String(t.ctrltb, StandardCharsets.ISO_8859_1));

        // The reload buffer has five camps. The first four update the existing camps by position,
        // and the fifth is added.
        pantalla.reload_dattopant(buffer(header, camp("00uno"), camp("10dos"), camp("00tres"), camp("00"), camp("00cinco")));
        assertSame("reload keeps the camps in place", forced, pantalla.camp_list.get(0));
        assertSame(hidden, pantalla.camp_list.get(1));
        assertEquals("uno", forced.contingut);
        assertFalse("a reload without the flag clears it", forced.atribut1_forcat);
        assertEquals(49, hidden.atribut1);
        assertEquals("and adds the new ones", 5, pantalla.camp_list.size());
        assertEquals("cinco", pantalla.camp_list.get(4).contingut);
    }
}
