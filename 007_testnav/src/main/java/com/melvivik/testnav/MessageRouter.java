package com.melvivik.testnav;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.LoggerFactory;

/**
 * Receives Response objects and routes them to the appropriate Handler.
 *
 * Handlers are associated with a specific action type ID.
 */
public class MessageRouter implements ResponseListener {

	private Map handlers = new HashMap();

	static {
		LoggerFactory.getLogger(MessageRouter.class);
	}

	public final void register(final Handler2 handler, final int actionType) {
		handlers.put(actionType, handler);
	}

	@Override
	public final void onResponse(BridgeResponse response) {
		Handler2 handler = (Handler2)handlers.get(response.getActionType());
		if (handler != null) {
			handler.handle(response);
		}
	}
}
