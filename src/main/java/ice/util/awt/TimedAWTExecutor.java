package ice.util.awt;

import ice.debug.Debug;

import java.lang.reflect.InvocationTargetException;

/**
 * This class has several tasks:
 * 
 * <OL> 1.) To allow invoking code later on the AWT thread, no matter from what thread
 * we are called.
 * 
 * <OL> 2.) To allow to specify, when the code should be invoked (immediately of after a given time).
 * 
 * Delayed requests are kept in an ordered chain starting at {@link #queueFirst}.
 * A single scheduler thread waits until the earliest element is due and then
 * passes its code to the AWT thread.
 * 
 * The {@link #awtKit} variable is used to get into the AWT thread.
 * 
 */
public class TimedAWTExecutor{
  
  private final AwtQueueKit awtKit = AwtQueueKit.newInstance();
  
  private final Object queueMonitor = new Object();
  
  public boolean isEventThread()
  {
      return awtKit.isDispatchThread();
  }
  
  /**
   * Because java may jump backwards in its timings, we need to
   * ensure here that time moves forward in all cases. All measures between
   * 'currentTimeMillis' and 'deliveryTime' of {@link QueueElem} are to use
   * this routine.
   * 
   * @synchronized Must be called within a {@link #queueMonitor} synchronize statement.
   */
  private long prev_sys_time = 0;
  /**
   * Offset added to every reading after the system clock has gone back. Example: readings 10000
   * then 9000 add 1000 here, so the second call returns 9000 + 1000 = 10000 and the result never
   * decreases.
   */
  private long time_to_add = 0;
  private long currentTimeMillis()
  {
     long millis = System.currentTimeMillis();
     // Only backward jumps are corrected. Forward jumps pass through unchanged, so due elements
     // simply fire early.
     if( millis < prev_sys_time )
       {
        if( Debug.trace )
          Debug.trace( "TIME BUG, diff=" + ( millis - prev_sys_time ) );
        long diff = prev_sys_time - millis;
        time_to_add += diff;
       }
      prev_sys_time = millis;
      millis += time_to_add;
      return millis;
  }
  
  // Initialize the shedule thread.
  public TimedAWTExecutor()
  {
    // The field is assigned before start(), so runScheduler sees a non-null scheduleThread on its
    // first check.
    scheduleThread = new Thread( "Timer queue for AWT thread" )
    		{ public void run()
    				{ runScheduler();
    				}
    		};
    // Daemon, so a scheduler thread blocked in wait() does not keep the VM alive.
    scheduleThread.setDaemon( true );
    scheduleThread.start();
  }
  
  /**
   * If this is not null, a new scheduler thread is running.
   * As soon as set to null, the old thread will fade.
   */
  private volatile Thread scheduleThread;
  
  /* *****************************************************************
     The Queue
   * */
  
  /**
   * A delayed request: its code, when it is due, and its neighbours in the queue.
   */
  private static final class QueueElem
  {
    Runnable code;
    long deliveryTime;
    QueueElem next, prev;
  }
  
  /**
   * First element in the queue or null if the queue is empty.
   */
  private QueueElem queueFirst;
  
  /**
   * Last element in the queue or null if the queue is empty.
   */
  private QueueElem queueLast;
  
  /**
   * Shut down this executor.
   */
  public void shutdown()
  {
    synchronized( queueMonitor )
    {
      // A second shutdown finds the field null and does nothing.
      if( scheduleThread != null )
        { scheduleThread = null;
          
          QueueElem elem = queueFirst;
          
          queueFirst = queueLast = null;
          
          while( elem != null )
            { QueueElem next = elem.next;
              elem.next = elem.prev = null;
              elem = next;
            }
          
          // Wakes the scheduler waiting in nextElem so it sees the null field and returns null.
          queueMonitor.notify();
        }
    }
  }

  /**
   * Simply call the AWT thread and invoke after the very next event. Without a delay,
   * block until the code has been executed.
   * 
   * @param code  The code to execute in the AWT thread.
   * @param delay Time to wait before the first run. A value of 0 means that the thread
   *              is activated as soon as possible.
   */
  public void invokeAndWait( Runnable code, long delay )
  	throws InterruptedException
  	     , InvocationTargetException
    {
	 	if( AwtQueueKit.trace_awt_queue )
	 		AwtQueueKit.trace_add_to_stack_trace( code, delay );
    // After shutdown the request is dropped: it is neither run nor queued.
    if( scheduleThread != null )
      { // Handle special case of no delay.
    		// Only delay 0 runs without the queue and blocks. With any other delay the code is
    		// only queued, and this method returns without waiting.
    		if( delay == 0 )
          {
            awtKit.invokeAndWait( code );
            return;
          }
        
    		QueueElem elem = new QueueElem();
    		elem.code = code;
    		
    		synchronized( queueMonitor )
          {
            // Computed under the monitor because currentTimeMillis updates shared state. A
            // negative delay gives a time already past, so the element is delivered on the
            // scheduler's next check.
            elem.deliveryTime = currentTimeMillis() + delay;
            insertElem( elem );
            // The scheduler may be sleeping until a later element; waking it lets it see a new
            // earlier head.
            queueMonitor.notify();
          }
      }
  }
  
  /**
   * Call later means without waiting.
   * @param code  The code to execute in the AWT thread.
   * @param delay  See {@link #invokeAndWait}.
   */
  public void invokeLater( Runnable code, long delay )
  {
	 	if( AwtQueueKit.trace_awt_queue )
	 		AwtQueueKit.trace_add_to_stack_trace( code, delay );
    if( scheduleThread != null )
      { // Handle special case of no delay.
    		if( delay == 0 )
          {
    				awtKit.invokeLater( code );
            return;
          }
        
    		QueueElem elem = new QueueElem();
    		elem.code = code;
    		
          synchronized( queueMonitor )
            {
              // Same ordering as in invokeAndWait: the time is read under the monitor, then the
              // scheduler is woken.
              elem.deliveryTime = currentTimeMillis() + delay;
              insertElem( elem );
              queueMonitor.notify();
            }
      }
  }
  
  /**
   * Called from {@link #scheduleThread}.
   * Wait for the next element which is already due, then
   * return and remove this element.
   * 
   * @return The first due element or null if this scheduler thread should terminate now
   */
  private QueueElem nextElem()
  {
    synchronized( queueMonitor )
    { 
      while( scheduleThread != null )
        {
          final QueueElem elem = getEarliestElem();
          if( elem != null )
				{
              long tm = currentTimeMillis();
              long wait_time = elem.deliveryTime - tm;
              // Only positive waits go to wait(long), since wait(0) would mean waiting without a
              // time limit.
              if( wait_time > 0 )
					try
					{
						// Returns on notify (insert or shutdown), timeout or spurious wakeup. In
						// every case the loop re-reads the head.
						queueMonitor.wait( wait_time );
					}
					catch( InterruptedException e )
					{/* retry */}
              else
              { // The deadline has passed!
                // Remove the event from the queue and return it.
					return removeEarliestElem();
              }
				// When waking up, we simply retry the action and review
				// all settings, an earlier element may have been inserted.
				}
			else
				{
				// If shutdown, this is the final return.
              if( scheduleThread == null )
                return null;
              
              // Wait until an element is inserted or the executor is shut down.
					try
					{ queueMonitor.wait();
					}
					catch( InterruptedException e )
					{/* retry */}
				}
        }
      
      // Reached after shutdown.
      return null;
    }
  }
  
  /**
   * This routine is running in the scheduler thread.
   * It waits for the next due element in the queue
   * and passes it to the AWT thread. When done, it goes back to sleep until the next element is due.
   * 
   * It will terminate if {@link #scheduleThread} is not referenced anymore.
   */
  void runScheduler()
  {
    while( scheduleThread != null )
      {
        // nextElem has released the monitor here, so handing the code to AWT never holds
        // queueMonitor.
        QueueElem elem = nextElem();
        if( elem == null )
          return;
        
        // The awt queue will take of executing the code. If we would
        // execute it synchronously, the thread would wait for the code to finish.
        awtKit.invokeLater( elem.code );
      }
  }

  /* ***********************************************
     Single element queue handling.
   */
  
  /**
   * Insert a new element into the queue in
   * {@link #queueFirst} and {@link #queueLast}, ordered by delivery time.
   * 
   * @synchronized Must be called within a {@link #queueMonitor} synchronize statement.
   */
  private void insertElem( QueueElem elem )
  {
    // Equal delivery times keep submission order: appends use <=, and the backward walk stops at
    // the first element not later than the new one.
    QueueElem last = queueLast;
    long deliv_time;
    if( last == null )
      queueLast = queueFirst = elem;
    else if( last.deliveryTime <= ( deliv_time = elem.deliveryTime ) )
    	{ elem.prev = last;
    	  last.next = elem;
    	  queueLast = elem;
    	}
    else
    	{ // We need to insert the memeber somewhere in the middle of the queue.
    	// Because we assume that, in most cases, the timings are distributed
    	// irregularily and most delays are short, in most cases, the insert
    	// will happen near the end.
        last = last.prev;
        // Example: times 100, 200, 300, inserting 150. The walk passes 200, stops at 100, and the
        // element is linked after it.
        while( ( last != null )
        	      && ( last.deliveryTime > deliv_time )
            )
          last = last.prev;
        
        // either last is null, then insert at the beginning
        // or insert behind last.
        if( last != null )
          { elem.next = last.next;
            elem.prev = last;
            // last.next is non-null here because last was reached by walking back from queueLast.
            last.next.prev = elem;
            last.next = elem;
          }
        else
          { elem.next = queueFirst;
            // The queue is non-empty in this branch, so queueFirst is set.
            queueFirst.prev = elem;
            queueFirst = elem;
          }
    	}
  }
  
  /**
   * Get the first element in the queue to allow checking if it is already due.
   * 
   * @synchronized Must be called within a {@link #queueMonitor} synchronize statement.
   * @return   The first element in the delivery queue or null if the queue is empty.
   */
  private QueueElem getEarliestElem()
  {
    return queueFirst;
  }
  
  /**
   * Remove the first element in the queue.
   * 
   * @synchronized Must be called within a {@link #queueMonitor} synchronize statement.
   */
  private QueueElem removeEarliestElem()
  {
  	QueueElem elem = queueFirst;
  	if( elem != null )
  		{
  		queueFirst = elem.next;
  		if( queueFirst == null )
  			queueLast = null;
  		else
  			queueFirst.prev = null;
  		// Links are cleared so the returned element no longer references queue neighbours.
  		elem.prev = elem.next = null;
  		}
  	return elem;
  }// removeEarliestElem
}// TimedAWTExecutor
