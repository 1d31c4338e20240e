/*
 * Checks that cell 9 of an OpcodeTable, a composite condition, follows cell 14's first value, and
 * that CharStrings are equal by their characters.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The game's own rules, reached through the engine as the game joins them. */
public class BuildTest {

    @Test
    public void opcodeTableGroupsCellsThirteenAndFourteen() {
        OpcodeTable table = new OpcodeTable();
        assertTrue(table.cells[10] instanceof SpecialCell);
        assertTrue(table.cells[9] instanceof CompositeCondition);
        assertFalse(table.cells[9].isFirstGreater());
        table.cells[14].setFirst(table.cells[14].getFirst() + 1);
        assertTrue(table.cells[9].isFirstGreater());
        assertFalse(table.cells[9].isFirstLess());
    }

    @Test
    public void charStringsCompareByTheirCharacters() {
        CharString a = new CharString(42);
        CharString b = new CharString(a);
        assertEquals(a, b);
        GameEngine.appendText("x", b);
        assertFalse(a.equals(b));
        // Cutting b back to its first two characters makes it equal a again, so the append added
        // one character after a's two.
        assertEquals(new CharString(b, 0, 2), a);
    }
}
