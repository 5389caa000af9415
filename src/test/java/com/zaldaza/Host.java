/*
 * Plays the Android host's part for services in Robolectric tests. service creates each service
 * class once and caches it by name. start finds the class from the intent's component and calls
 * onStartCommand with a rising start id. deliverStartedServices drains the intents the shadow
 * application recorded, idling an IntentService's worker looper and then the main looper after
 * each. waitFor polls for results from other threads, and destroyServices ends every service
 * created.
 */
package com.zaldaza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Does the host's part under Robolectric, whose startService only records the intent: hands each
 * started intent to its service, created once as Android would, and lets the service's worker
 * and the main thread run.
 */
final class Host
{
	final Application					application = RuntimeEnvironment.getApplication();
	private final Map<String, Service>	services = new HashMap<>();
	/**
	 * Incremented before each start, so every onStartCommand gets a distinct id starting at 1.
	 */
	private int							startId;

	@SuppressWarnings("unchecked")
	<T extends Service> T service(final Class<T> type)
	{
		return (T)services.computeIfAbsent(type.getName(), name -> Robolectric.buildService(type).create().get());
	}

	/**
	 * Starts the intent on its service; an IntentService's worker takes it on its own thread.
	 */
	Service start(final Intent intent)
	{
		try
		{
			// The intent must name a component; start finds the service class from it.
			final Service service = service(Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class));
			service.onStartCommand(intent, 0, ++startId);
			return service;
		}
		catch (final ClassNotFoundException e)
		{
			throw new AssertionError(e);
		}
	}

	/**
	 * Delivers every started intent, and those that their services start in turn, each run to
	 * its end.
	 */
	void deliverStartedServices()
	{
		Intent intent;
		// The main looper runs first, so intents posted by pending main-thread work are recorded
		// before draining.
		shadowOf(Looper.getMainLooper()).idle();
		while ((intent = shadowOf(application).getNextStartedService()) != null)
		{
			final Service service = start(intent);
			if (service instanceof IntentService)
				shadowOf(ReflectionHelpers.<Looper>getField(service, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/**
	 * Stops the services as Android does when they are done, so none keeps its receivers into
	 * the next test.
	 */
	void destroyServices()
	{
		for (final Service service : services.values())
			service.onDestroy();
		services.clear();
	}

	/**
	 * Runs the main thread until the condition holds, for work that ends on other threads.
	 */
	static void waitFor(final BooleanSupplier condition) throws InterruptedException
	{
		// Up to 1000 rounds of 10 ms, about 10 seconds, idling the main looper each round so its
		// posted callbacks can change the condition.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checked once more after the last round, so a condition met on the final idle still
		// passes.
		if (!condition.getAsBoolean())
			throw new AssertionError("timed out");
	}
}
