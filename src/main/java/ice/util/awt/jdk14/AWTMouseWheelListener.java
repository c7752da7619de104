package ice.util.awt.jdk14;

import ice.debug.Debug;
import ice.util.alg.Listeners;

import java.awt.Scrollbar;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * This class allows to add mouse wheel support to scroll bars. Basically, it is a
 * mouse wheel listener which changes the value of a scroll bar and
 * notifies all its adjustment listeners.
 *
 * The vertical scroll bar is used if it is visible, otherwise the
 * horizontal one if that is visible. Otherwise nothing will be scrolled.
 *
 * The new value is limited to the maximum or minimum of the scroll bar
 * if the computation overflows.
 */
public class AWTMouseWheelListener
implements MouseWheelListener
{
  /**
   * The scroll bars which are moved by the mouse wheel.
   */
  private java.awt.Scrollbar vbar=null, hbar=null;
  
  /**
   * Send an adjustment event to all adjustment listeners.
   */
  private static void fireAdjustment( Object listener, AdjustmentEvent evt )
  {
    // Debug.bug is called on a null event, but listeners are still notified with it.
    if( evt == null )
      Debug.bug();
    // The loop ends at the first null from Listeners.get. The index is advanced before each call.
    for( int i = 0; true; )
      { AdjustmentListener al = (AdjustmentListener)Listeners.get( listener, i );
        if( al == null )
          break;
        i++;
        al.adjustmentValueChanged( evt );
      }
  }// fireAdjustment
  
  /**
   * Constructor taking the vertical and the horizontal scroll bar.
   */
  public AWTMouseWheelListener( java.awt.Scrollbar vbar, java.awt.Scrollbar hbar )
  { this.vbar = vbar;
    this.hbar = hbar;
  }// AWTMouseWheelListener
  
  /**
   * Scroll by units or by blocks, depending on the scroll type of the event.
   */
  public void mouseWheelMoved( MouseWheelEvent e )
  {
    // Prefer the vertical scroll bar, fall back to the horizontal one.
    java.awt.Scrollbar vsb = vbar;
    // The vertical bar is used only if it is non-null and visible; otherwise the horizontal bar
    // gets the same rules.
    if( ( vbar == null ) || ( ! vsb.isVisible() ) )
      {
        vsb = hbar;
        if( ( vsb == null ) || ( ! vsb.isVisible() ) )
          return;
      }
    
    
    // Process the scroll
    int sub_sign = ( e.getWheelRotation() < 0 ) ? -1 : 1;
    
    // Only the sign of the rotation is used; the amount comes from getScrollAmount. Example:
    // rotation -2 with amount 3 scrolls 3 units down in value.
    if( e.getScrollAmount() == 0 )
      ;// no need to do anything
    else if( e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL )
      scrollByUnits( vsb, sub_sign, e.getScrollAmount() );
    else if (e.getScrollType() == MouseWheelEvent.WHEEL_BLOCK_SCROLL )
      scrollByBlock( vsb, sub_sign );
  }// mouseWheelMoved
  
  /** Scroll by one block increment of the scroll bar, increasing (direction is positive)
   * or decreasing (direction is negative) its value.
   */
  protected void scrollByBlock( java.awt.Scrollbar sb, int direction )
  {
    // block incrementing value is read from the scrollbar
    
    int block = sb.getValue() + sb.getBlockIncrement()*(( direction > 0 ) ? +1 : -1 );
    sb.setValue( block );
    fireAdjustment( sb, AdjustmentEvent.TRACK, sb.getValue() );
  }
  
  /**
   * Scroll by the given number of unit increments of the scroll bar.
   */
  protected void scrollByUnits( java.awt.Scrollbar sb, int direction, int amount )
  {
    // units incrementing value is read from the scrollbar
    
    int delta = 0;
    // Example: amount 3, unit increment 5, direction -1 gives delta -15.
    if( direction > 0 )
      // postive: increase
      delta = amount * sb.getUnitIncrement();
    else
      // negative: decrease
      delta = amount * - sb.getUnitIncrement();
    
    int sb_value = sb.getValue();
    int sb_new_value = sb_value + delta;
    
    // Detects int wraparound. Example: value 2147483600 plus delta 100 wraps to a negative number,
    // so the maximum is used instead.
    if( ( delta > 0 ) && ( sb_new_value < sb_value ) ) // wrong overflow
      // set maximum
      sb_new_value = sb.getMaximum();
    else if( ( delta < 0 ) && ( sb_new_value > sb_value ) )
      // set minimum
      sb_new_value = sb.getMinimum();
    sb.setValue( sb_new_value );
    fireAdjustment( sb, AdjustmentEvent.TRACK, sb.getValue() );
  }

  /**
   * For the default implementation, fire the scroll events using a scrollbar object.
   */
  protected void fireAdjustment( Scrollbar scroller, int type, int act )
  {
	Object listeners = null;
	AdjustmentListener[] als;
    
	als = scroller.getAdjustmentListeners();
	// One listener is passed as itself and any other count as the array, the two forms
	// Listeners.get is given here.
	if( als.length == 1 )
      // a single listener is passed directly.
      listeners = als[0];
	else
      // otherwise pass the whole array.
      listeners = als;
    
	if( als != null )
      {
		// ADJUSTMENT_LAST is the same id as ADJUSTMENT_VALUE_CHANGED, the only adjustment event
		// id.
		AdjustmentEvent ae = new AdjustmentEvent(
            scroller, AdjustmentEvent.ADJUSTMENT_LAST, type, act );
        
		fireAdjustment( listeners, ae );
      }
  }// fireAdjustment
}// ice.util.awt.jdk14.AWTMouseWheelListener
