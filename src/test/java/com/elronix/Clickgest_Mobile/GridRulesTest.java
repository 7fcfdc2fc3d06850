/*
 * Adds camps straight to Main's pantalla, one header camp of type 'S' and row camps of type 'I',
 * and builds their views. It then calls the private reload_graphpant through reflection and checks
 * the cells, alignment, minimum widths, text colours and backgrounds it sets.
 */
package com.elronix.Clickgest_Mobile;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The grid header and row parsing of Main's reload_graphpant. */
@RunWith(RobolectricTestRunner.class)
public class GridRulesTest {

    /**
     * Each camp is added to the list and given its view before reload runs, so reload works on
     * views that already exist.
     */
    private static Camp camp(Pantalla p, int codi, char tipo, char attr2, String content) {
        Camp c = new Camp('0', attr2, content, p, codi, false);
        c.tipo = tipo;
        c.graph = true;
        p.camp_list.add(c);
        p.createview(codi, p.mparent);
        return c;
    }

    private static String cell(Camp row, int i) {
        return ((TextView) ((TableRowRask) row.objview).getChildAt(i)).getText().toString();
    }

    @Test
    public void headerWidthsNumericColumnsAndRows() throws Exception {
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Pantalla p = main.pantalla;
        Camp header = camp(p, 1, 'S', '0', "LISTAA0006N0004;Nom\tImporte\n");
        Camp row = camp(p, 2, 'I', '2', "Ana    12.50 ");
        camp(p, 3, 'I', '2', " ");
        Camp other = camp(p, 4, 'I', '3', "Bea   ");
        Camp chosen = camp(p, 5, 'I', '0', "Eva");
        // reload_graphpant is private on the inner Controlador, so it is looked up, opened with
        // setAccessible and called on a new Controlador of this Main.
        Method reload = Main.Controlador.class.getDeclaredMethod("reload_graphpant");
        reload.setAccessible(true);
        reload.invoke(main.new Controlador());

        assertEquals("Nom", cell(header, 0));
        assertEquals("Importe", cell(header, 1));
        assertEquals("Ana   ", cell(row, 0));
        assertEquals("a numeric column is one wider", "12.50", cell(row, 1));
        TextView text = (TextView) ((TableRowRask) row.objview).getChildAt(0), number = (TextView) ((TableRowRask) row.objview).getChildAt(1);
        assertEquals(Gravity.RIGHT, number.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        // Minimum width is characters times text size times 0.8: six characters for the text
        // column and five for the numeric one.
        assertEquals((int) (6 * text.getTextSize() * 0.8), text.getMinWidth());
        assertEquals("four digits and one more", (int) (5 * number.getTextSize() * 0.8), number.getMinWidth());
        assertEquals("a short row leaves the rest empty", "", cell(chosen, 1));
        // Of the four row camps, the one holding a single space adds no row to gridLayout.
        assertEquals("a blank row is left out", 4 - 1, p.gridLayout.getChildCount());

        // attribute2 picks the look: '2' gives the plain row background with grey text, '3' the
        // other row background, and '0' the clicked background with white text.
        assertEquals(Color.rgb(77, 77, 77), text.getCurrentTextColor());
        assertEquals(Color.WHITE, ((TextView) ((TableRowRask) chosen.objview).getChildAt(0)).getCurrentTextColor());
        assertEquals(R.drawable.drawtablerowrask, shadowOf(row.objview.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.drawtablerow1rask, shadowOf(other.objview.getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.drawtablerowclickedrask, shadowOf(chosen.objview.getBackground()).getCreatedFromResId());
    }
}
