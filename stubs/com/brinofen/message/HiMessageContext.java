// Stand-in for the platform's HiMessageContext, made by the host over the message it runs.
package com.brinofen.message;

public class HiMessageContext {

	private final HiMessage msg;

	public HiMessageContext(HiMessage msg) {
		this.msg = msg;
	}

	public HiMessage getRequestMsg() {
		return msg;
	}

	public HiMessage getCurrentMsg() {
		return msg;
	}
}
