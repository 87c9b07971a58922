/*
 * Picks title entry 6 and waits for the exit state 99. It then waits until the emulator no longer
 * has a context for the MIDlet, which shows the MIDlet was destroyed.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEntryGoesThroughTheExitStatesAndDestroysTheMIDlet() {
        GameHarness.startToTitle();
        GameHarness.selectTitleEntry(6);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitState(99);
        GameHarness.waitFor("the MIDlet is destroyed", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MonkeyMIDlet.app) == null;
            }
        });
    }
}
