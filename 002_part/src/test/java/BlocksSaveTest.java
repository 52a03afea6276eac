import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class BlocksSaveTest {

    /** A new start of the MIDlet, up to where it has read the save. */
    static void restart() throws Exception {
        Blocks.m = MicroEmuHarness.launch("Tetris");
        MicroEmuHarness.await("the save read", () -> Blocks.get("runtime") != null && (Integer) Blocks.of(Blocks.app(), "phase") == 2);
    }

    @Test
    public void whatIsSavedIsReadBackAtTheNextStartUnlessTheVersionOrTagDiffer() throws Exception {
        Blocks.properties("604800000");
        restart();
        Object g = Blocks.game();
        MicroEmuHarness.set(Blocks.m, g, "musicEnabled", false);
        MicroEmuHarness.set(Blocks.m, g, "hintMode", (byte) 1);
        ((int[]) Blocks.of(g, "records"))[10] = 123456;
        ((byte[]) Blocks.of(g, "scores"))[19] = 9;
        ((boolean[]) Blocks.of(g, "hintsShown"))[5] = true;
        MicroEmuHarness.set(Blocks.m, Blocks.app(), "needsRefresh", true);
        MicroEmuHarness.await("the save", () -> !(Boolean) Blocks.of(Blocks.app(), "needsRefresh"));

        restart();
        assertEquals(false, Blocks.of(Blocks.game(), "musicEnabled"));
        assertEquals((byte) 1, Blocks.of(Blocks.game(), "hintMode"));
        assertEquals(123456, ((int[]) Blocks.of(Blocks.game(), "records"))[10]);
        assertEquals(9, ((byte[]) Blocks.of(Blocks.game(), "scores"))[19]);
        assertEquals(true, ((boolean[]) Blocks.of(Blocks.game(), "hintsShown"))[5]);

        // version byte, then the tag "blocks" from offset 3: another one of either is not read
        byte[] saved = RecordStore.openRecordStore("blocks0", false).getRecord(1);
        for (int at : new int[] {0, 3}) {
            byte[] other = saved.clone();
            other[at]++;
            RecordStore.openRecordStore("blocks0", false).setRecord(1, other, 0, other.length);
            restart();
            assertEquals(true, Blocks.of(Blocks.game(), "musicEnabled"));
            assertArrayEquals(new int[11], (int[]) Blocks.of(Blocks.game(), "records"));
        }
    }
}
