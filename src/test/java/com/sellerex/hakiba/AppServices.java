/*
 * start creates a service's controller on first use and sends each intent as a new start command.
 * runUntil pumps the main looper and forwards every service the app started to start. bind
 * registers a bound service so its bind intent is not mistaken for a start. The receiver is
 * registered in the constructor, so close must run after each test to unregister it and destroy
 * the services.
 */
package com.sellerex.hakiba;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the part of Android's service host for a test: each service the app starts is created once
 * and handed its intents, and the main looper runs until a condition holds. It also keeps the
 * local broadcasts of the given actions.
 */
final class AppServices {
	interface Condition {
		boolean holds();
	}

	final Application app;
	final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * Keyed by class name, so each service class has at most one instance, as on a device.
	 */
	private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Shared by all services; each start command gets the next value, beginning at 1.
	 */
	private int startId;
	/**
	 * Intents Robolectric lists as started only because they were bound; runUntil skips them.
	 */
	private final List<Intent> bindIntents = new ArrayList<>();

	AppServices(Application app, String... actions) {
		this.app = app;
		IntentFilter filter = new IntentFilter();
		// Local broadcasts without categories still match; the default category is added so
		// intents that carry it match too.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		for (String action : actions) {
			filter.addAction(action);
		}
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	/**
	 * Field initializers run before the constructor body, so receiver is already set when the
	 * constructor registers it.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};

	/** Destroys every service, as when the app's process ends (LocalBroadcastManager outlives a test). */
	void close() {
		for (ServiceController<? extends Service> controller : running.values()) {
			controller.destroy();
		}
		running.clear();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
	}

	@SuppressWarnings("unchecked")
	<T extends Service> T start(Class<T> serviceClass, Intent intent) {
		ServiceController<? extends Service> controller = running.get(serviceClass.getName());
		if (controller == null) {
			// create() runs onCreate once; later starts of the same class reuse this controller.
			controller = Robolectric.buildService(serviceClass, intent).create();
			running.put(serviceClass.getName(), controller);
		}
		// withIntent sets the intent that this start command delivers.
		controller.withIntent(intent).startCommand(0, ++startId);
		return (T) controller.get();
	}

	/** Binds the running service for its bind intent, which Robolectric also lists as started. */
	void bind(Service service, Intent bindIntent) {
		bindIntents.add(bindIntent);
		// The binder comes from the live service's onBind, so a bindService call in the app
		// connects to this same instance.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, bindIntent.getComponent(),
				service.onBind(bindIntent));
	}

	/** Forgets a service, as when Android destroys it. */
	void destroy(Class<? extends Service> serviceClass) {
		// remove returns null for a class that is not running, so destroying one throws
		// NullPointerException.
		running.remove(serviceClass.getName()).destroy();
	}

	/**
	 * Returns the earliest kept broadcast with that action, or null.
	 */
	Intent received(String action) {
		for (Intent intent : broadcasts) {
			if (action.equals(intent.getAction())) {
				return intent;
			}
		}
		return null;
	}

	Intent await(final String action) {
		runUntil(new Condition() {
			@Override
			public boolean holds() {
				return received(action) != null;
			}
		});
		return received(action);
	}

	@SuppressWarnings("unchecked")
	void runUntil(Condition condition) {
		// Ten seconds of wall time, checked once per loop; fail throws an AssertionError listing
		// every broadcast received so far.
		long deadline = System.currentTimeMillis() + 10000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline) {
				fail("timed out; broadcasts: " + broadcasts);
			}
			// Each started-service intent is taken off Robolectric's queue once. Starts are
			// handled before the looper is idled, so a chain of starts drains first.
			Intent next = shadowOf(app).getNextStartedService();
			if (next != null) {
				boolean bindOnly = false;
				for (Intent bindIntent : bindIntents) {
					// filterEquals compares action, data, type, component and categories, not
					// extras.
					bindOnly |= bindIntent.filterEquals(next);
				}
				if (bindOnly) {
					continue;
				}
				try {
					start((Class<? extends Service>) Class.forName(next.getComponent().getClassName()), next);
				} catch (ClassNotFoundException e) {
					throw new AssertionError(e);
				}
				continue;
			}
			// Runs pending main-thread work such as posted toasts and AsyncTask results; the short
			// sleep gives background threads time to progress.
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Answers with the body's first part, then the rest once the gate opens (or the client has gone). */
	static void respondInTwoParts(HttpExchange exchange, String contentType, byte[] body, int firstPart,
			CountDownLatch gate) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		// Declaring the full length makes a fixed-length response that stalls after firstPart
		// bytes until the gate opens.
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body, 0, firstPart);
			out.flush();
			// The await result is ignored, so after ten seconds the rest is written anyway.
			gate.await(10, TimeUnit.SECONDS);
			out.write(body, firstPart, body.length - firstPart);
		} catch (InterruptedException | IOException e) {
			// the download was cancelled
		}
	}
}
