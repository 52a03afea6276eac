import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The hint of the options' three values: 0 every game, 1 never, 2 once for each mode. */
public class GameHintTest {

    static boolean hintShown(Object screen) throws Exception {
        return (Boolean) Blocks.of(Blocks.of(screen, "hintElement"), "visible");
    }

    @Test
    public void theHintShowsAtTheStartAsTheOptionsSay() throws Exception {
        assertEquals(true, hintShown(Blocks.toGame(0)));
        Object settings = Blocks.game();
        MicroEmuHarness.set(Blocks.m, settings, "hintMode", (byte) 1);
        assertEquals(false, hintShown(Blocks.newGame(0)));
        MicroEmuHarness.set(Blocks.m, settings, "hintMode", (byte) 2);
        boolean[] shown = (boolean[]) Blocks.of(settings, "hintsShown");
        shown[0] = true;
        assertEquals(false, hintShown(Blocks.newGame(0)));
        assertEquals(true, hintShown(Blocks.newGame(2)));
        assertEquals(true, shown[2]);
        assertEquals(false, hintShown(Blocks.newGame(2)));
    }
}
