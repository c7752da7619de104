package ice.util.awt;

import java.awt.AWTEvent;

/**
 * Receives the AWT events caught by {@link ice.util.awt.jdk12.AWTEventListener}.
 * It is implemented by the caller of the library.
 */
public interface AWTEventListenerCallback
{
  /**
   * Called once for each caught event, with the dispatched event object itself.
   */
  public void receiveEvent( AWTEvent event );
}// AWTEventListenerCallback
