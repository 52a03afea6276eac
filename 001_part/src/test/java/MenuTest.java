import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class MenuTest {

    @Before
    public void install() throws Exception {
        Puzzle.install();
    }

    @Test
    public void focusMovesWithUpAndDownAndTheKeysDoWhatTheLevelSays() throws Exception {
        Puzzle.toMainMenu(false);
        assertEquals(1, Puzzle.num("currentTile"));
        Puzzle.key(-1);
        assertEquals(1, Puzzle.num("currentTile"));
        Puzzle.key(-2);
        assertEquals(2, Puzzle.num("currentTile"));
        Puzzle.key(-5);
        Puzzle.awaitLevel(3);
        assertEquals("Back", Puzzle.get("statusLeftText"));
        Puzzle.key(-8);
        Puzzle.awaitLevel(0);
        Puzzle.key(-2);
        Puzzle.key(-7);
        Puzzle.awaitLevel(3);
        Puzzle.key(-6);
        Puzzle.awaitLevel(0);
    }

    @Test(timeout = 30000)
    public void aTextLeavesOutCharactersOfFourBytesAndStrayBytes() throws Exception {
        Puzzle.toMainMenu(false);
        byte[] text = {'A', (byte) 0xF0, (byte) 0x9F, (byte) 0x98, (byte) 0x80, 'B', (byte) 0x80, 'C'};
        assertEquals("ABC", Puzzle.call("decodeUtf8", text, 0, text.length));
    }

    @Test
    public void helpPagesWrapTheirTextAndScroll() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.key(-2);
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(13);
        MicroEmuHarness.await("wrapped text", () -> Puzzle.get("menuLines") != null && (Boolean) Puzzle.get("canScrollDown"));
        String[] lines = (String[]) Puzzle.get("menuLines");
        int width = (Integer) Puzzle.get("textWidth");
        for (int i = 0; i < Puzzle.num("lineCount"); i++)
            assertTrue(lines[i], (Integer) MicroEmuHarness.call(Puzzle.canvas(), "stringWidth", lines[i]) < width);
        Puzzle.key(-2);
        assertEquals(1, Puzzle.num("scrollPos"));
        Puzzle.key(-1);
        assertEquals(0, Puzzle.num("scrollPos"));
        Puzzle.key(-7);
        Puzzle.awaitLevel(31);
    }
}
