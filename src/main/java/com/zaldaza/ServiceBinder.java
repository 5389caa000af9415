/*
 * Lets a client bound in the same process call the service object directly through getService.
 */
package com.zaldaza;

import android.os.Binder;

/**
 * Returned by a local service's onBind: a client in the same process gets the service itself.
 */
public class ServiceBinder<T> extends Binder {
	private final T service;

	public ServiceBinder(T service) {
		this.service = service;
	}

	public T getService() {
		return this.service;
	}
}
