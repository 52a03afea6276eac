import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.zip.CRC32;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import org.junit.Before;
import org.junit.Test;

public class CustomiseTest {

    @Before
    public void install() throws Exception {
        Puzzle.install();
    }

    static Object[] sprites() throws Exception {
        return ((Object[][]) Puzzle.get("tileSprites"))[0].clone();
    }

    static byte look(int i) throws Exception {
        return ((byte[]) Puzzle.own("saveData"))[i];
    }

    /** Presses left or right on the focused row and checks the byte it changes and the sprites it rebuilds. */
    static void change(int saveByte, int firstSlot, int lastSlot) throws Exception {
        Object[] before = sprites();
        byte old = look(saveByte);
        Puzzle.key(saveByte == 1 ? -3 : -4);
        MicroEmuHarness.await("byte " + saveByte + " changed", () -> look(saveByte) != old);
        Object[] after = sprites();
        for (int k = 0; k < after.length; k++)
            if (k >= firstSlot && k <= lastSlot)
                assertNotSame("slot " + k, before[k], after[k]);
            else
                assertSame("slot " + k, before[k], after[k]);
        Puzzle.key(-2);
    }

    @Test
    public void eachChangeReachesTheSaveDataAndTheSpritesAndIsKeptAfterARestart() throws Exception {
        Puzzle.toMainMenu(false);
        Puzzle.key(-5);
        Puzzle.awaitLevel(25);
        assertEquals(1, Puzzle.num("pieceCount"));
        byte side = look(0);
        Puzzle.key(-4);
        MicroEmuHarness.await("other side", () -> look(0) != side && sprites().length == (side == 0 ? 51 : 48));
        Puzzle.key(-2);
        int body = sprites().length == 48 ? 21 : 22, last = sprites().length - 1;
        change(5, 2, body - 1);
        change(3, 0, 1);
        change(4, 0, 1);
        change(1, body, last);
        change(2, body, last);
        change(6, 2, body - 1);
        byte[] before = ((byte[]) Puzzle.own("saveData")).clone();
        Puzzle.key(-5);
        MicroEmuHarness.await("all at random", () -> !java.util.Arrays.equals(before, (byte[]) Puzzle.own("saveData")));

        Puzzle.key(-6);
        Puzzle.awaitLevel(1);
        byte[] look = java.util.Arrays.copyOf((byte[]) Puzzle.own("saveData"), 7);
        RecordStore rs = RecordStore.openRecordStore("1", false);
        assertArrayEquals(look, java.util.Arrays.copyOf(rs.getRecord(1), 7));
        rs.closeRecordStore();
        Puzzle.quit();

        Puzzle.toMainMenu(false);
        assertArrayEquals(look, java.util.Arrays.copyOf((byte[]) Puzzle.own("saveData"), 7));
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(3);
        Puzzle.key(-5);
        Puzzle.awaitLevel(6);
        assertEquals(look[0] == 0 ? 48 : 51, sprites().length);
    }

    @Test
    public void aRecolouredPaletteIsSwappedIntoTheImageWithAValidCrc() throws Exception {
        Puzzle.toMainMenu(false);
        Object canvas = Puzzle.canvas();
        byte[] plte = (byte[]) MicroEmuHarness.call(canvas, "readEntry", 4149);
        MicroEmuHarness.call(canvas, "adjustColors", plte, 4, 120, 0, 0);
        MicroEmuHarness.call(canvas, "appendChunkCrc", plte);
        CRC32 crc = new CRC32();
        crc.update("PLTE".getBytes("ASCII"));
        crc.update(plte, 0, plte.length - 4);
        assertEquals(crc.getValue(), ((Integer) MicroEmuHarness.call(canvas, "readInt", plte, plte.length - 4)) & 0xFFFFFFFFL);

        Object[] overlay = (Object[]) MicroEmuHarness.call(canvas, "readGlyphs", 4119, plte);
        Image image = (Image) MicroEmuHarness.get(Puzzle.m, overlay[0], "image");
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, 0, 0, 1, 1);
        assertEquals((plte[3] & 0xFF) << 16 | (plte[4] & 0xFF) << 8 | plte[5] & 0xFF, rgb[0] & 0xFFFFFF);
        assertTrue(plte[3] != 0x30);
    }

    @Test
    public void aTalkingContestantMayGoOnToItsNextStateButNotToTheStandingAnimations() throws Exception {
        Puzzle.toMainMenu(false);
        Object canvas = Puzzle.canvas();
        MicroEmuHarness.call(canvas, "refreshBoard");
        Puzzle.set("pieceCount", 1);
        for (int seed = 0; seed < 20; seed++) {
            Puzzle.set("random", new Random(seed));
            ((int[][]) Puzzle.get("pieceStates"))[0][1] = 2;
            MicroEmuHarness.call(canvas, "advanceAnimation", 0, 100000);
            MicroEmuHarness.call(canvas, "updatePieces");
            int animation = ((short[]) Puzzle.own("animState"))[1];
            assertTrue("animation " + animation, animation >= 8 && animation <= 11);
        }
    }
}
