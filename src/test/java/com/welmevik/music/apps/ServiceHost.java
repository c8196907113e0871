/*
 * Replays the service starts that Robolectric records. start() and intent() build
 * AudioCacheService intents from name and value pairs. run() alternates between idling the main
 * looper and executing the next started service until none is left, and a local receiver collects
 * the service's broadcasts. Services are kept in running by class, and service() uses the same
 * map, so the code under test and the assertions reach one AudioCacheService instance.
 */
package com.welmevik.music.apps;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does Android's part for the tests and the example. Robolectric only records the services that
 * code starts: run() creates each one, one instance a class as Android keeps it, and runs it with
 * the intent it was started with; an IntentService's work is waited for, then it is destroyed.
 * The main looper is run until nothing is left, and every AudioCache broadcast is recorded.
 */
class ServiceHost {
	final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Kept in delivery order; received() filters it by action suffix.
	 */
	final List<Intent> broadcasts = new ArrayList<>();
	private final Map<Class<?>, ServiceController<? extends Service>> running = new HashMap<>();
	/**
	 * Increases with every start command, as Android numbers them.
	 */
	private int startId;

	ServiceHost() {
		// The registry of cache maps and the broadcast manager are static and outlive a test.
		ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
		// FileDeleteTask's work runs when it is executed; its result still goes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		IntentFilter filter = new IntentFilter();
		// Only AudioCache.broadcast actions are registered, so the workers' own replies under
		// their class-named actions are not recorded.
		for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR",
				"STATUS_CHANGE", "LOADED", "SAVED", "CANCELLED"}) {
			filter.addAction("com.welmevik.music.apps.AudioCache.broadcast." + name);
		}
		// A broadcast carrying CATEGORY_DEFAULT, as CacheWorker's replies do, matches only a
		// filter that lists it; intents without categories still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				broadcasts.add(intent);
			}
		}, filter);
	}

	/**
	 * Starts AudioCacheService with action and the extras given as name, value pairs, then runs.
	 */
	ServiceHost start(String action, Object... extras) {
		// Under Robolectric startService only records the intent; run() is what executes it.
		app.startService(intent(action, extras));
		run();
		return this;
	}

	Intent intent(String action, Object... extras) {
		Intent intent = new Intent("com.welmevik.music.apps.AudioCache.action." + action, null, app, AudioCacheService.class);
		// Extras come as name and value pairs; an odd count runs past the end of the array.
		for (int i = 0; i < extras.length; i += 2) {
			String name = "com.welmevik.music.apps.extra." + extras[i];
			// Booleans and Parcelables such as a PendingIntent keep their type; anything else is
			// cast to String and fails if it is not one.
			if (extras[i + 1] instanceof Boolean) {
				intent.putExtra(name, (Boolean) extras[i + 1]);
			} else if (extras[i + 1] instanceof Parcelable) {
				intent.putExtra(name, (Parcelable) extras[i + 1]);
			} else {
				intent.putExtra(name, (String) extras[i + 1]);
			}
		}
		return intent;
	}

	/**
	 * The running AudioCacheService, created as Android creates a service when it is first needed.
	 */
	AudioCacheService service() {
		ServiceController<? extends Service> controller = running.get(AudioCacheService.class);
		if (controller == null) {
			controller = Robolectric.buildService(AudioCacheService.class).create();
			running.put(AudioCacheService.class, controller);
		}
		return (AudioCacheService) controller.get();
	}

	void destroy(Class<?> cls) {
		// Throws NullPointerException if no instance of that class is running.
		running.remove(cls).destroy();
	}

	void run() {
		for (;;) {
			// Idling first delivers broadcasts and AsyncTask results posted by earlier work, which
			// may start further services.
			shadowOf(Looper.getMainLooper()).idle();
			Intent intent = shadowOf(app).getNextStartedService();
			if (intent == null) {
				return;
			}
			Class<? extends Service> cls;
			try {
				cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
			ServiceController<? extends Service> controller = running.get(cls);
			if (controller == null) {
				// A class seen for the first time gets a controller built with its first intent
				// and created once; later starts reuse it.
				controller = Robolectric.buildService(cls, intent).create();
				running.put(cls, controller);
			}
			controller.withIntent(intent).startCommand(0, ++startId);
			if (controller.get() instanceof IntentService) {
				// An IntentService handles its queue on the looper in its private mServiceLooper
				// field; idling that looper runs onHandleIntent before the instance is destroyed.
				shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
				destroy(cls);
			}
		}
	}

	/**
	 * The recorded broadcasts of one kind, e.g. "DOWNLOADED".
	 */
	List<Intent> received(String name) {
		List<Intent> found = new ArrayList<>();
		for (Intent intent : broadcasts) {
			// Matches on the suffix only, so ERROR finds every recorded action that ends in
			// .broadcast.ERROR.
			if (intent.getAction().endsWith(".broadcast." + name)) {
				found.add(intent);
			}
		}
		return found;
	}
}
