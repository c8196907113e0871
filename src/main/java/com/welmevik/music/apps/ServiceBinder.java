/*
 * A Binder that returns, to a client in the same process, the object it was built with.
 */
package com.welmevik.music.apps;

import android.os.Binder;

public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return service;
	}
}
