package app.util;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * A policy for a particular class of operations.
 * A policy may have a deadline, like "the operation must complete in 5.0 seconds",
 * and a timeout for blocking operations.
 */
public class Timeout {
	
	/** A timeout that never changes and is never reached. */
	public static final Timeout NONE = new Timeout() {
    
	    @Override
	    public final Timeout deadline(final long deadline) {
        return this;
		}

    @Override
    public final Timeout timeout(final long timeout, final TimeUnit unit) {
        return this;
    }
  
	  @Override
	  public final void throwIfReached() {}
	  
	};
	
	private static final String[] messages;

  // Encoded messages, decoded when the class is loaded.
  static {
    messages = new String[] {
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore(""),
        restore("")
    };
  }

	
	private long deadlineNanos;
	private boolean hasDeadline;
	private long timeoutNanos;

  /** Clears the timeout of this policy. The default timeout is none. */
  public Timeout clearTimeout() {
    timeoutNanos = 0;
    return this;
  }
  
	/** Clears the deadline of this policy. The default deadline is none. */
	public Timeout clearDeadline() {
    hasDeadline = false;
    return this;
  }

	/**
	 * Sets the point in time when the deadline will be reached. If previous deadline was set, it will be replaced by this.
	 * @param deadline Timestamp in nanoseconds
	 */
	public Timeout deadline(long deadline) {
    hasDeadline = true;
    deadlineNanos = deadline;
    return this;
  }

	/**
	 * @return A representation of the deadline in nanoseconds.
	 * @throws IllegalStateException if no deadline is set
	 */
	public long deadlineNanos() {
    if (!hasDeadline) throw new IllegalStateException(messages[2]);
    return deadlineNanos;
  }

	/**
	 * @return true if the deadline is set.
	 */
	public boolean hasDeadline() {
    return hasDeadline;
  }

	/** Set a timeout on blocking ops. The default is none. */
	public Timeout timeout(long timeout, TimeUnit unit) {
    if (timeout < 0) throw new IllegalArgumentException(messages[0] + timeout);
    if (unit == null) throw new IllegalArgumentException(messages[1]);
    this.timeoutNanos = unit.toNanos(timeout);
    return this;
  }

  /**
   * Returns the timeout for blocking ops. 0 means no timeout.
   */
  public long timeoutNanos() {
    return timeoutNanos;
  }


	/**
	 * Throw an {@link java.io.InterruptedIOException} if the deadline has been reached or if the current thread has been interrupted.
	 * The thread's interrupted flag stays set.
	 * @throws InterruptedIOException the thread is interrupted, or the deadline is reached
	 */
	public void throwIfReached() throws InterruptedIOException {
		if (Thread.interrupted()) {
      Thread.currentThread().interrupt(); 
      throw new InterruptedIOException(messages[5]);
    }
		if (hasDeadline && deadlineNanos - System.nanoTime() <= 0) {
			throw new InterruptedIOException(messages[4]);
    }
  }

  // Decodes an encoded string literal.
  private static String restore(String in) {
    char[] instab = in.toCharArray();

    for (int pos = 0; pos < instab.length; pos++) {
      int key;
      switch (pos % 5) {
        case 0: key = 114; break;
        case 1: key = 89; break;
        case 2: key = 127; break;
        case 3: key = 30; break;
        default: key = 37; break;
      }
      instab[pos] = (char) (instab[pos] ^ key);
    }

    return new String(instab).intern();
  }
}
