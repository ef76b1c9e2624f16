package com.melvivik.testnav;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Forwards each received result to the result handler registered under the result's callback ID.
 *
 * @param <K> Represents the class of the result handler
 *
 * @see ResponseCallback
 * @see AgentResult
 */
public class MessageDispatcher<K extends ResultListener> implements ResponseListener {
  private static final Logger log = LoggerFactory.getLogger(MessageDispatcher.class);
  /**
   * Message dispatcher has an internal map of result handlers, keyed by callback ID.
   *
   * @see AgentResult
   */
  private Map<Integer, K> handlers = new HashMap<Integer, K>();

  /**
   * Register a result handler with this dispatcher under the given callback ID.
   *
   * @param h        The result handler to register
   * @param callbackId The ID of the request the handler belongs to
   */
  public final void register(K h, int callbackId) {
    this.handlers.put(callbackId, h);
  }
  /**
   * Look for this result's callback ID in the key set of this dispatcher.  If it is present as a key, there is a result
   * handler corresponding to the result we received, so give it that result.
   *
   * @param result Holds the response we got from the back-end agent, which has some type of data that our handler knows how to process
   */
  @Override
  public final void onResponse(AgentResult result) {
    K r;
    if ((r = this.handlers.get(result.getCallbackId())) != null) {
      r.onResult(result);
    }
  }

  @Override
  public final void onPreloadResult(AgentResult result) {
    onResponse(result);
  }
}
