/*
 * Checks saving from the pause menu. The level saved is read back as byte 0 of record 1 in the
 * record store "Stone". After a save, a result screen (state 26) holds for more than 3 frames
 * before the pause menu (9) returns. Saving on level 2 after level 3 leaves 3 stored.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    /**
     * Opened with createIfNecessary false, so MIDP throws RecordStoreNotFoundException if nothing
     * was saved. Only the first byte of record 1 is read, and the store is closed again.
     */
    private static int saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("Stone", false);
        int level = store.getRecord(1)[0];
        store.closeRecordStore();
        return level;
    }

    private static void saveFromPause() {
        GameHarness.pause();
        GameHarness.press(GameHarness.RIGHT, 3);
        GameHarness.press(GameHarness.FIRE);
    }

    @Test
    public void savingKeepsTheHighestLevelReachedAndShowsTheResultBeforeThePauseMenu() throws Exception {
        GameHarness.startToTitle();
        GameHarness.playLevel(3);
        saveFromPause();
        assertEquals("the save result", 26, GameCanvas.gameState);
        assertTrue(GameCanvas.saveSucceeded);
        assertEquals(3, saved());
        GameHarness.frames(3);
        assertEquals(26, GameCanvas.gameState);
        GameHarness.waitState(9);

        GameHarness.playLevel(2);
        saveFromPause();
        assertTrue(GameCanvas.saveSucceeded);
        assertEquals("a lower level never overwrites", 3, saved());
        GameHarness.waitState(9);
    }
}
