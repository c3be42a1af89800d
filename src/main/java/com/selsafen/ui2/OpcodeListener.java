package com.selsafen.ui2;

import org.zoolu.c.f.e;

/**
 * Callbacks for an opcode request: the success response of type e, a failure response, and a
 * transaction timeout.
 */
public interface OpcodeListener {

	void onEvent(e event);

	void onInvalidOpcode();

	void onConnectionTimeout();

}
