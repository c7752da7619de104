/*
 * Checks that an AWTEventListener passes key events to its callback only until dispose is called.
 */
package ice.util.awt.jdk12;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AWTEventListenerTest {

    @Test
    public void keyEventsReachTheCallbackUntilDispose() {
        List<AWTEvent> received = new ArrayList<AWTEvent>();
        AWTEventListener listener = new AWTEventListener(received::add);
        Component component = new Component() { };
        KeyEvent key = new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_A, 'a');
        KeyboardFocusManager manager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        // The first key must reach the callback as the same object. The second is sent after
        // dispose and must not reach it, so the list ends with exactly one event.
        manager.redispatchEvent(component, key);
        listener.dispose();
        manager.redispatchEvent(component,
                new KeyEvent(component, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_B, 'b'));
        assertEquals(1, received.size());
        assertSame(key, received.get(0));
    }
}
