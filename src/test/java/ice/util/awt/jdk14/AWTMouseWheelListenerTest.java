/*
 * Checks how AWTMouseWheelListener turns wheel events into scrollbar moves: unit scrolls, block
 * scrolls, a hidden vertical bar handing off to the horizontal one, and clamping to the bar's
 * range. Each move must reach every adjustment listener as a TRACK event carrying the new value.
 */
package ice.util.awt.jdk14;

import static org.junit.Assert.*;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class AWTMouseWheelListenerTest {

    /**
     * Both bars start at 50 with a visible amount of 10 in 0 to 200, so the largest value either
     * can take is 190.
     */
    private final Scrollbar vbar = new Scrollbar(Scrollbar.VERTICAL, 50, 10, 0, 200);
    private final Scrollbar hbar = new Scrollbar(Scrollbar.HORIZONTAL, 50, 10, 0, 200);
    private final AWTMouseWheelListener wheel = new AWTMouseWheelListener(vbar, hbar);

    private void turn(int type, int amount, int rotation) {
        wheel.mouseWheelMoved(new MouseWheelEvent(vbar, MouseWheelEvent.MOUSE_WHEEL,
                0, 0, 0, 0, 0, false, type, amount, rotation));
    }

    private static List<AdjustmentEvent> listen(Scrollbar bar) {
        List<AdjustmentEvent> events = new ArrayList<AdjustmentEvent>();
        bar.addAdjustmentListener(events::add);
        return events;
    }

    private static void assertTrack(int value, List<AdjustmentEvent> events) {
        AdjustmentEvent last = events.get(events.size() - 1);
        assertEquals(AdjustmentEvent.TRACK, last.getAdjustmentType());
        assertEquals(value, last.getValue());
    }

    @Test
    public void unitScrollMovesTheVerticalBarAndNotifiesEachListener() {
        vbar.setUnitIncrement(2);
        List<AdjustmentEvent> first = listen(vbar);
        // 3 units × rotation 1 × unit increment 2 moves the value from 50 to 56.
        turn(MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1);
        assertEquals(56, vbar.getValue());
        assertTrack(56, first);

        List<AdjustmentEvent> second = listen(vbar);
        // 3 × -2 × 2 = -12 brings the value back to 50. Both listeners must see it, and the first
        // now holds two events.
        turn(MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, -2);
        assertEquals(50, vbar.getValue());
        assertTrack(50, first);
        assertTrack(50, second);
        assertEquals(2, first.size());

        // 30 × -1 × 2 = -60 would give -10, so the value must clamp to the minimum 0.
        turn(MouseWheelEvent.WHEEL_UNIT_SCROLL, 30, -1);
        assertEquals(0, vbar.getValue());
        assertTrack(0, first);
    }

    @Test
    public void hiddenVerticalBarPassesTheScrollToTheHorizontalOne() {
        vbar.setVisible(false);
        List<AdjustmentEvent> events = listen(hbar);
        turn(MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1);
        assertEquals(50, vbar.getValue());
        assertEquals(51, hbar.getValue());
        assertTrack(51, events);
    }

    @Test
    public void blockScrollMovesByTheBlockIncrement() {
        vbar.setBlockIncrement(20);
        List<AdjustmentEvent> events = listen(vbar);
        turn(MouseWheelEvent.WHEEL_BLOCK_SCROLL, 1, -1);
        assertEquals(30, vbar.getValue());
        assertTrack(30, events);

        vbar.setValue(185);
        // 185 + 20 = 205 passes the largest value 190, so the bar must stop there.
        turn(MouseWheelEvent.WHEEL_BLOCK_SCROLL, 1, 1);
        assertEquals(190, vbar.getValue());
        assertTrack(190, events);
    }

    @Test
    public void unitScrollPastTheIntRangeSetsTheMaximum() {
        // 3 × 100 = 300 added to MAX_VALUE - 200 would overflow int, yet the result must still be
        // the largest value, MAX_VALUE - 10.
        vbar.setValues(Integer.MAX_VALUE - 200, 10, 0, Integer.MAX_VALUE);
        vbar.setUnitIncrement(100);
        List<AdjustmentEvent> events = listen(vbar);
        turn(MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1);
        assertEquals(Integer.MAX_VALUE - 10, vbar.getValue());
        assertTrack(Integer.MAX_VALUE - 10, events);
    }
}
