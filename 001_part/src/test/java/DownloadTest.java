import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

public class DownloadTest {

    @Before
    public void install() throws Exception {
        Puzzle.install();
        Puzzle.toMainMenu(false);
        Puzzle.fullMode();
        Puzzle.key(-5);
        Puzzle.awaitLevel(25);
        Puzzle.key(-6);
        Puzzle.awaitLevel(1);
    }

    /** From the play menu: a solo game whose set is used up, then "Get new". */
    static void getNewSet() throws Exception {
        MicroEmuHarness.set(Puzzle.m, Puzzle.canvas(), "gamesLeft", 0);
        Puzzle.key(-2);
        Puzzle.key(-5);
        Puzzle.awaitLevel(21);
        Puzzle.key(-6);
    }

    static void puzzleOfTheDay() throws Exception {
        Puzzle.key(-2);
        Puzzle.key(-2);
        Puzzle.key(-5);
    }

    @Test
    public void aSetOfTenIsDownloadedKeptAndPlayed() throws Exception {
        getNewSet();
        MicroEmuHarness.await("round", () -> Puzzle.num("screenState") == 5);
        assertEquals("Animal", Puzzle.own("category"));
        assertEquals(10, Puzzle.round("gamesLeft"));
        byte[] save = (byte[]) Puzzle.own("saveData");
        assertEquals(0, save[9]);
        assertTrue(new String(save, 82, 32).matches("[0-9A-F]{32}"));
        RecordStore rs = RecordStore.openRecordStore("2", false);
        assertTrue(new String(rs.getRecord(1)).startsWith("Animal:A SLEEPY CAT\nPlace:THE OLD HARBOUR\n"));
        rs.closeRecordStore();
    }

    @Test
    public void thePuzzleOfTheDayIsDownloadedPlayedAndNotOfferedAgain() throws Exception {
        puzzleOfTheDay();
        MicroEmuHarness.await("day's puzzle", () -> Puzzle.num("screenState") == 4 || Puzzle.num("currentLevel") == 29);
        if (Puzzle.num("screenState") == 3)
            Puzzle.key(-5);
        MicroEmuHarness.await("round", () -> Puzzle.num("screenState") == 5);
        assertEquals(1, Puzzle.num("pieceCount"));
        Puzzle.solve();
        MicroEmuHarness.await("summary", () -> Puzzle.num("screenState") == 6);
        Thread.sleep(600);
        Puzzle.key(-5);
        Puzzle.awaitLevel(0);
        Puzzle.key(-5);
        Puzzle.awaitLevel(1);
        puzzleOfTheDay();
        Puzzle.awaitLevel(27);
    }

    @Test
    public void aServerThatCannotBeReachedLeadsToTheFailurePage() throws Exception {
        System.setProperty("http.proxyPort", "1");
        try {
            getNewSet();
            Puzzle.awaitLevel(23);
        } finally {
            System.setProperty("http.proxyPort", "" + Puzzle.server.getAddress().getPort());
        }
        assertEquals(0, Puzzle.round("gamesLeft"));
    }

    @Test
    public void aSetThatCannotBeStoredLeadsToItsPage() throws Exception {
        // a phone whose store has no room for the set
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        emulator.setRecordStoreManager(new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                try {
                    return store.getName().equals("2") ? 0 : super.getSizeAvailable(store);
                } catch (RecordStoreNotOpenException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        try {
            getNewSet();
            Puzzle.awaitLevel(24);
        } finally {
            emulator.setRecordStoreManager(stores);
        }
    }

    @Test
    public void answersThatAreNotPuzzlesAreRefused() throws Exception {
        String serial = "SN 0123456789ABCDEF0123456789ABCDEF\n";
        for (String answer : new String[] {"not found", "PUZZLES x\n" + serial + "A:B\n", "PUZZLES 2\n" + serial + "A:B\n",
                "PUZZLES 1\nA:B\n", "PUZZLES 1\nSN 12\nA:B\n", "PUZZLES 1\n" + serial + "no puzzle\n", "PUZZLES 0\n" + serial})
            assertNull(answer, Puzzle.call("unpackData", answer.getBytes()));
        byte[] puzzles = (byte[]) Puzzle.call("unpackData", ("PUZZLES 1\n" + serial + "ID 7\nMSG Hello\nA:B C\n").getBytes());
        assertEquals("A:B C\n", new String(puzzles));
        assertEquals(7, Puzzle.num("savedScore"));
        assertEquals("Hello", Puzzle.get("lastScoreText"));
        assertEquals(6, Puzzle.num("saveLength"));
    }
}
