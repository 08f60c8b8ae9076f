package com.dordeno.textLater;

import android.os.Binder;

/**
 * Returned by a service's onBind, so that an activity in the same process that binds the service
 * gets the service itself.
 */
public class LocalBinder<S> extends Binder {
	private final S service;

	public LocalBinder(S service) {
		this.service = service;
	}

	public S getService() {
		return service;
	}
}
