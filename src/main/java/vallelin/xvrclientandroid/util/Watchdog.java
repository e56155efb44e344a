package vallelin.xvrclientandroid.util;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A simple class for providing an easy way to perform a delayed execution of a
 * {@link Runnable} object.
 * 
 */
public class Watchdog 
{
  private final ScheduledExecutorService executorService;
  private ScheduledFuture<?> future;

  /**
   * Initializes a new Watchdog that will use a {@link ScheduledThreadPoolExecutor}.
   * 
   * @see Watchdog#Watchdog(ScheduledExecutorService)
   */
  public Watchdog() {
    // A single-thread pool means scheduled runnables run one at a time on the same thread.
    this(new ScheduledThreadPoolExecutor(1));
  }
  
  /**
   * Initailize a new Watchdog using the <code>executor</code> service to provide the delayed execution.
   * @param executor The executor
   */
  public Watchdog(ScheduledExecutorService executor) {
    executorService = executor;
  }

  /**
   * Initialize the internal runnable to <code>runnable</code> and schedule it to run on time <code>time</code> according
   * to <code>unit</code>. A call to this canceling any previously executing Runnable. A call to {@link #cancel()} between <code>now</code> and <code>now</code> + <code>time</code> will
   * prevent this runnable from running. 
   * @param run The runnable to run
   * @param time The length of time to wait to run
   * @param unit The unit for <code>time</code> to be in
   */
  public void start(Runnable run, long time, TimeUnit unit) 
  {
    // Cancelling first makes sure only one scheduled runnable is pending at a time.
    cancel();
    future = executorService.schedule(run, time, unit);
  }
  
  /**
   * Cancel the watch dogs runnable from being executed. Calling this has no effect if the watchdog is currently not running.
   */
  public void cancel()
  {
    if(future != null) {
      // Passing true interrupts the runnable if it has already started, not just the pending
      // schedule.
      future.cancel(true);
    }
    // The reference is cleared so a second cancel does nothing; this method is not synchronized
    // with start.
    future = null;
  }
}
