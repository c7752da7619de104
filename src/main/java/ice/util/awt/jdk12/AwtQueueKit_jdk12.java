/*
 * Routes code onto the AWT event dispatch thread through java.awt.EventQueue. When the inherited
 * trace_awt_queue flag is set, each runnable is recorded at submission and wrapped so its recorded
 * stack is printed just before it runs.
 */
package ice.util.awt.jdk12;

import ice.util.awt.AwtQueueKit;

import java.awt.EventQueue;
import java.lang.reflect.InvocationTargetException;

/**
 * AWT queue kit for VMs supporting at least 1.2 versions.
 */
public final class AwtQueueKit_jdk12
extends AwtQueueKit
{
  public AwtQueueKit_jdk12()
  {
  	// Simply to potentially generate not found errors...
  	EventQueue.isDispatchThread();
  }
  
  public void invokeAndWait( final Runnable code )
    throws InterruptedException
         , InvocationTargetException
  { if( trace_awt_queue )
      { trace_add_to_stack_trace( code, 0 );
        // EventQueue.invokeAndWait throws an Error when called from the dispatch thread itself.
        EventQueue.invokeAndWait( new Runnable()
          { public void run()
              { trace_print_java_stack( code );
                code.run();
              }
          });
      }
    else
      EventQueue.invokeAndWait( code );
  }
  
  public void invokeLater( Runnable real_code )
  {
    if( trace_awt_queue )
      {
        // The final copy is what the wrapper captures, because real_code is reassigned to the
        // wrapper below.
        final Runnable code = real_code;
        trace_add_to_stack_trace( code, 0 );
        real_code = new Runnable()
          { public void run()
              { trace_print_java_stack( code );
                code.run();
              }
          };
      }
  	EventQueue.invokeLater( real_code );
  }// invokeLater
  
  public boolean isDispatchThread()
  {
    return EventQueue.isDispatchThread();
  }
}// AwtQueueKit_jdk12
