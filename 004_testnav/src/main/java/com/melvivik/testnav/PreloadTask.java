/*
 * Runs one preload request through CommandDispatcher.handleRequest on an executor thread, renaming
 * threads that lack the PRELOAD prefix.
 */
package com.melvivik.testnav;

public final class PreloadTask implements Runnable
{
  private PreloadRequest request;
  private CommandDispatcher dispatcher;

  public PreloadTask(PreloadRequest request, CommandDispatcher dispatcher)
  {
    this.request = request;
    this.dispatcher = dispatcher;
  }

  public final void run()
  {
    // Names the thread PRELOAD-n with n = thread id mod preload pool size + 1, e.g. id 10 and pool
    // size 3 give PRELOAD-2.
    if (!Thread.currentThread().getName().startsWith("PRELOAD"))
    {
      long l = Thread.currentThread().getId() % CommandDispatcher.getPreloadPoolSize();
      Thread.currentThread().setName("PRELOAD-" + (l + 1L));
    }
    this.dispatcher.handleRequest(this.request);
  }

  /**
   * Hash and equality depend only on the request, not on the dispatcher.
   */
  public final int hashCode()
  {
    int i = 1;

    i = 31 * i + (this.request == null ? 0 : this.request.hashCode());
    return i;
  }

  /**
   * As the class is final, the instanceof test accepts exactly the same objects as a class check.
   */
  public final boolean equals(Object obj)
  {
    if (this == obj)
      return true;if (obj == null)
      return false;if (!(obj instanceof PreloadTask))
      return false;

    PreloadTask other = (PreloadTask)obj;
    if (this.request == null)
    {
      if (other.request != null)
        return false;
    }
    else if (!this.request.equals(other.request))
      return false;
    return true;
  }
}
