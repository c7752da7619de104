package ice.util.awt.jdk12;

import ice.util.awt.AWTEventListenerCallback;

import java.awt.AWTEvent;
import java.awt.Toolkit;

/**
 * This class makes the JDK12 AWTEventListener visible for the java2 version.
 *
 * This class will register the listener to filter AWT events in the whole
 * VM until the <i>dispose</i> method is issued.
 */
public class AWTEventListener
implements java.awt.event.AWTEventListener
{
  private AWTEventListenerCallback callback;
  
  /**
   * Create the filter which will catch all key events to
   * pass them to callback. This allows to catch the key board
   * events in the whole VM.
   */
  public AWTEventListener( AWTEventListenerCallback callback )
  { this.callback = callback;
    // Registration happens at construction and only for key events. The listener stays registered
    // VM-wide until dispose is called.
    Toolkit.getDefaultToolkit().addAWTEventListener(
        this, AWTEvent.KEY_EVENT_MASK );
  }

  /**
   * Receive the event. If no callback object has been registered,
   * return.
   */
  public void eventDispatched(AWTEvent event)
  {
    // A null callback is accepted; events are then ignored while the listener stays registered.
    if( callback == null )
      return;
    callback.receiveEvent( event );
  }
  
  public void dispose()
  {
    Toolkit.getDefaultToolkit().removeAWTEventListener( this );
  }
}// AWTEventListener
