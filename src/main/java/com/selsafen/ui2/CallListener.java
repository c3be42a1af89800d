package com.selsafen.ui2;

import org.zoolu.c.f.e;

/**
 * Callbacks for a call: start, each event of type e, and stop.
 */
public interface CallListener {

	void onStart();

	void onEvent(e event);

	void onStop();

}
