// Stand-in for the platform's HiMessage: head items and an ETF body.
package com.brinofen.message;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class HiMessage {

	private final String requestId = UUID.randomUUID().toString();
	private final Map<String, Object> head = new HashMap<String, Object>();
	private HiETF body = HiETFFactory.createETF();

	/** the platform's routing by server and message type is not modelled here */
	public HiMessage(String serverName, String msgType) {
	}

	public String getRequestId() {
		return requestId;
	}

	public void setHeadItem(String name, Object value) {
		head.put(name, value);
	}

	public Object getObjectHeadItem(String name) {
		return head.get(name);
	}

	public HiETF getETFBody() {
		return body;
	}

	public void setBody(HiETF body) {
		this.body = body;
	}
}
