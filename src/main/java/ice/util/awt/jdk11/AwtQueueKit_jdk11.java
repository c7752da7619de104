package ice.util.awt.jdk11;

import ice.debug.Debug;
import ice.util.awt.AwtQueueKit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.lang.reflect.InvocationTargetException;

/**
 * An AwtQueueKit object provides utility calls to call the AWT thread.
 *
 * A special, invisible component receives proxy events in its
 * {@link ProxyComponent#processEvent processEvent} method and runs the code
 * they carry on the AWT thread.
 *
 * If the system event queue is available, the proxy events are posted to it.
 * Otherwise, the events are kept in a chain and the component is made visible
 * and invisible again to get a call into the AWT thread.
 */
public final class AwtQueueKit_jdk11 extends AwtQueueKit
{
	/**
		This object will be sent to the AWT thread.
		It contains the runnable object and its invoking status.
		If ``catchExceptions'' is true, we will not directly handle
		exceptions but store them for the (sending) caller.
		*/
	private static final class ProxyEvent
		extends AWTEvent
	{ /**
		The runnable object to execute when this event is
		processed on the AWT thread.
		 */
		Runnable code;
		
		/**
		 * To keep a separate queue, we need to store this event in a chain.
		 */
		ProxyEvent next;
		
		/**
		If this operation, called from the outside thread, shall catch any
		exceptions and throw back to the submitting client, this parameter
		must be true, so we can propagate the exception by raising an
		{@link java.lang.reflect.InvocationTargetException}.
		*/
		boolean catchExceptions;
		
		/**
		This will be null and remain null if the code completed successfully.
		Otherwise, it will get an {@link Exception} object set
		*/
		Exception exception;
		
		ProxyEvent( ProxyComponent comp, Runnable code )
		{
			this( comp, code, false );
		}// constructor
		
		ProxyEvent( ProxyComponent comp, Runnable code, boolean catch_ex )
		{
			// AWT reserves ids up to RESERVED_ID_MAX for its own events; ids above it are passed
			// on to processEvent.
			super( comp, AWTEvent.RESERVED_ID_MAX + 1 );
			this.code = code;
			
			catchExceptions = catch_ex;
		}// create a ProxyEvent
	}
	
	/**
	 * An invisible component which receives the proxy events and runs
	 * their code on the AWT thread.
	 */
	private static final class ProxyComponent
		extends Component
		implements Runnable
	{
		Thread awtThread;
		
		private EventQueue awtQueue;
		
		/**
		 * The pending events will be stored for processing in {@link #processEvent}.
		 */
		private ProxyEvent first, last;
		
		/**
		 * Enable events after calling the default constructor.
		 */
		ProxyComponent()
		{
			// With events enabled, the component hands posted events to processEvent; ~0 sets
			// every mask bit.
			enableEvents( ~ 0 );
			try
			{
				// If this throws, awtQueue stays null and the visibility-toggle fallback is used
				// for all events.
				awtQueue = Toolkit.getDefaultToolkit().getSystemEventQueue();
			}
			catch( RuntimeException ex )
			{
				if( Debug.ex )
					Debug.ex( ex );
			}
			
			// run the component once to get the thread pointer.
			invokeLater( this );
		}// constructor
		
		/**
		 * Runs once on the AWT thread, posted by the constructor. isDispatchThread compares
		 * against the thread recorded here.
		 */
		public void run()
		{
			awtThread = Thread.currentThread();
		}// run
		
		/**
		 * With a system event queue, run the code of the received proxy event.
		 * Otherwise, run all pending events of the chain.
		 */
		protected void processEvent( AWTEvent ev )
		{
			if( awtQueue != null )
			{ if( ev instanceof ProxyEvent )
					invoke_run( (ProxyEvent)ev );
			}
			else
			// release synchronization, but not execution.
			{ ProxyEvent event;
				// The chain is detached under the lock but run outside it. Code that queues more
				// events then does not block; those events start a new chain handled by a later
				// call.
				synchronized( this )
				{
					event = first;
					last = null; // if any more events enter here now
					first = null; // they will be delayed.
				}
				while( event != null )
				{
					invoke_run( event );
					event = event.next;
				}
			}
		}// processEvent
		
		/**
		Run the code of the event. If the event catches exceptions,
		a thrown exception is stored in the event.
		*/
		private static void invoke_run( ProxyEvent event )
		{
			if( trace_awt_queue )
				AwtQueueKit.trace_print_java_stack( event.code );
			try
			{
				// Only Exception is caught; an Error thrown by the code propagates to the AWT
				// thread.
				event.code.run();
			}
			catch( Exception ex )
			{ if( event.catchExceptions )
					event.exception = ex;
				else
					// Internal errors -- same as from a listener -- can be handled as usual.
					Debug.ex( ex );
			}
		}// invoke_run
		
		/**
		 * Call the run method of the given object on the AWT thread without waiting.
		 */
		void invokeLater( Runnable run_obj )
		{
			if( trace_awt_queue )
				AwtQueueKit.trace_add_to_stack_trace( run_obj, 0 );
			invoke_later( new ProxyEvent(this, run_obj ) );
		}// invokeLater
		
		/**
		 * Similar, but the event may catch exceptions thrown by the code;
		 * once the code ran, an exception stored in the returned event is
		 * raised by the caller as an {@link InvocationTargetException}.
		 */
		ProxyEvent invokeLater( Runnable run_obj, boolean catch_it )
		{
			if( trace_awt_queue )
				AwtQueueKit.trace_add_to_stack_trace( run_obj, 0 );
			ProxyEvent event = new ProxyEvent( this, run_obj, catch_it );
			invoke_later( event );
			return event;
		}// invokeLater
		
		private void invoke_later( ProxyEvent new_event )
		{
			if( this.awtQueue != null )
			{
				// With a system queue the event is only posted; this returns before the code runs.
				awtQueue.postEvent( new_event );
			}
			else
			{ // having the object locked will ensure that this event won't masquerade with
				// other events, which might be in the sending state.
				synchronized( this )
				{
					// last == null means the chain is empty, either fresh or just detached by
					// processEvent.
					if( this.last == null )
						this.first = this.last = new_event;
					else
					{ this.last.next = new_event;
						this.last = new_event;
					}
				}
				
				// Execute this event (see processEvent for a detailed explanation).
				setVisible( true );
				// Toggling visibility makes AWT deliver events to this component, which leads to a
				// processEvent call on the AWT thread that drains the chain.
				setVisible( false );
			}
		}// invoke_later
	}// ProxyComponent
	private ProxyComponent proxy = new ProxyComponent();

	// *****************************************************************
	// *****************************************************************

	/**
	 * Simply call the AWT thread and invoke after the very next event. Block until the
	 * code has been executed.
	 */
	public void invokeAndWait( final Runnable code )
	throws InterruptedException
			, InvocationTargetException
	{
		// Waiting here on the AWT thread would block the very thread that must run the notifier,
		// so the wait would never end.
		if( isDispatchThread() )
		{
			throw new Error( "Cannot call invokeAndWait from the event dispatcher "
				+ "thread" );
		}
		
		class AWTInvocationLock
		{
		}
		
		final AWTInvocationLock _lock = new AWTInvocationLock();
		// The code is posted before the notifier. Events are processed in posting order, so the
		// notifier runs only after the code.
		ProxyEvent event = proxy.invokeLater( code, true );
		// The notifier needs _lock, which this thread holds until wait() releases it, so the
		// notification cannot be lost before waiting starts.
		synchronized( _lock )
		{
			proxy.invokeLater( new Runnable()
			{
				public void run()
				{
					synchronized( _lock )
					{
						_lock.notifyAll();
					}
				}
			} );
			_lock.wait();
		}
		if( event.exception != null )
			throw new InvocationTargetException( event.exception );
	}// invokeAndWait

	/**
	 * Like {@link #invokeAndWait},
	 * but return now immediately.
	 */
	public void invokeLater( Runnable real_code )
	{
		proxy.invokeLater( real_code );
	}// invokeLater

	/**
	 * Substitute implementation which checks for the
	 * java.awt.EventDispatchThread class or the recorded AWT thread.
	 */
	public boolean isDispatchThread()
	{
		// Matches the JDK's dispatch thread by class name, as well as the thread recorded by
		// ProxyComponent.run.
		Thread current = Thread.currentThread();
		if( current.getClass().getName().equals( "java.awt.EventDispatchThread" ) )
			return true;
		// might be an AWT thread, which currently doesn't draw.
		return current == proxy.awtThread;
	}
}// ice.util.awt.jdk11.AwtQueueKit_jdk11
