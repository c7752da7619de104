package ice.util.awt;

import ice.debug.Debug;
import ice.util.awt.jdk11.AwtQueueKit_jdk11;
import ice.util.awt.jdk12.AwtQueueKit_jdk12;

import java.lang.reflect.InvocationTargetException;
import java.util.Hashtable;

/**
 * Calls into the AWT thread. {@link #newInstance} chooses the kit the VM supports.
 *
 * While {@link #trace_awt_queue} is on, each request records where it was made, and
 * that stack is printed just before its code runs on the AWT thread.
 */
public abstract class AwtQueueKit
{
  /**
   * Trace the requests to the AWT queue.
   */
  public static boolean trace_awt_queue = false;
  
  /**
   * The recorded stack of each queued code, until the code runs.
   */
  private static final Hashtable trace_stacks = new Hashtable();
  
  /**
   * The jdk12 kit, or the jdk11 kit where the VM lacks what the jdk12 kit calls.
   */
  public static AwtQueueKit newInstance()
  {
    // Building the jdk12 kit throws a LinkageError when a class it needs is missing from the VM.
    // Only that error falls back to jdk11.
    try
      { return new AwtQueueKit_jdk12();
      }
    catch( LinkageError e )
      { return new AwtQueueKit_jdk11();
      }
  }
  
  /**
   * Record where the code is queued. The first record of a code is kept until it runs,
   * so a kit passing on a queued code does not hide the original request.
   */
  public static void trace_add_to_stack_trace( Runnable code, long delay )
  {
    // Checking and putting must be one step under the lock, or a second request could replace the
    // first record. A null code throws, since Hashtable takes no null keys.
    synchronized( trace_stacks )
      { if( ! trace_stacks.containsKey( code ) )
          trace_stacks.put( code, new Throwable( "AWT queue request, delay=" + delay ) );
      }
  }
  
  /**
   * Print the recorded stack of the code, called just before the code runs.
   */
  public static void trace_print_java_stack( Runnable code )
  {
    // Removing the record means a later request for the same code is recorded again.
    Throwable stack = (Throwable)trace_stacks.remove( code );
    // Null when the code was queued while tracing was off.
    if( stack != null )
      Debug.ex( stack );
  }
  
  public abstract void invokeAndWait( Runnable code )
    throws InterruptedException
         , InvocationTargetException;
  
  public abstract void invokeLater( Runnable code );
  
  public abstract boolean isDispatchThread();
}// AwtQueueKit
