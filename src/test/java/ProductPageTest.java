/*
 * Checks that choosing title entry 2 makes the game ask the host for a product page and then
 * destroy itself. A MicroEmulator Message listener records every message text. It is added before
 * the game starts so that no message is missed. The test first waits for the MIDlet context to
 * vanish, then for a recorded text that names the page.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ProductPageTest {
    @Test
    public void productEntryAsksTheHostForThePageThenExits() {
        final Vector messages = new Vector();
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        GameHarness.startToTitle();
        GameHarness.selectTitleEntry(2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitFor("the MIDlet is destroyed", new GameHarness.Condition() {
            public boolean holds() {
                return MIDletBridge.getMIDletContext(MonkeyMIDlet.app) == null;
            }
        });
        GameHarness.waitFor("the page request", new GameHarness.Condition() {
            public boolean holds() {
                // Vector.toString joins all recorded texts into one string, so a single search
                // covers every message in any order.
                return messages.toString().indexOf("/product/game.php") >= 0;
            }
        });
    }
}
