/*
 * Stands in for the device around the app. The constructor installs the shadows and binds every
 * service. launch builds activities and keeps them in a stack whose last entry is the top. step is
 * the single loop that moves everything on: it starts services, launches started activities,
 * destroys finished ones, advances the main looper by 20 ms and records screens. until repeats
 * step, and close tears down whatever is still alive. The fields activities, services and created
 * are shared by all of these and are only touched from the test thread, apart from played, which
 * the audio listener fills.
 */
package com.welrarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welrarel.calllog.SettingsStore;
import com.welrarel.ifoneplatinum.R;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part of a phone for the app run in Robolectric, and no more: the sticky connectivity
 * broadcast, empty contacts and call-log providers, a default ringtone that plays, a microphone
 * giving 20 ms of a 440 Hz tone every 20 ms, the services the app starts created and bound, the
 * activities it starts launched (the covered one paused and stopped, a finished one destroyed),
 * and the main looper kept running in step with the clock. PCM the app writes to an AudioTrack is
 * kept in {@link #played}.
 */
public final class Phone {
	public final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Guarded by its own lock because the AudioTrack listener adds to it from the app's audio
	 * threads.
	 */
	public final List<byte[]> played = new ArrayList<>();
	/**
	 * A back stack in launch order, with the last entry as the top.
	 */
	final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/**
	 * Built once for every declared service in bindings. The key is the component name found in
	 * start intents.
	 */
	final Map<ComponentName, ServiceController<? extends Service>> services = new HashMap<>();
	/**
	 * Components already given onCreate. It keeps creation to once per service, and close destroys
	 * only these.
	 */
	final Set<ComponentName> created = new HashSet<>();
	/** Where step() prints each new screen and saves it as a PNG; null prints nothing. */
	File screens;
	/**
	 * The text of the last printed screen. A step that shows the same text prints and saves
	 * nothing.
	 */
	private String lastScreen = "";
	private int screenCount;
	/**
	 * The start id handed to startCommand, counted across all services.
	 */
	private int starts;

	public Phone() {
		// Sticky, so receivers the app registers later still get the connectivity broadcast at
		// once.
		app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new EmptyProvider());
		ShadowContentResolver.registerProviderInternal("call_log", new EmptyProvider());
		// Gives every data source the same media info, so the ringtone can be prepared and played
		// whatever its URI.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
		ShadowAudioRecord.setSource(new Microphone());
		// Runs before any activity exists, so each bindService the app makes already finds its
		// binder.
		bindings();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			synchronized (played) {
				played.add(data);
			}
		});
	}

	/**
	 * Stores an account as the first run and the account settings store it on an earlier start,
	 * with the operator code 33133 that the first run sets.
	 */
	public void storeAccount(String user, String password) {
		// Writes the operator code, user and password under the app's own preference keys, as read
		// back from its string resources.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.operator_code_key), "33133")
				.putString(app.getString(R.string.user_name_key), user)
				.putString(app.getString(R.string.password_key), password).commit();
		// Marks the first run as done, which keeps the first-run dialog from appearing.
		app.getSharedPreferences("com.welrarel.dialer.pref", 0).edit().putBoolean("first_run", false).commit();
		// Clears the cached static instance, so the getInstance call below builds one on this
		// application and not one left over from an earlier run.
		ReflectionHelpers.setStaticField(SettingsStore.class, "instance", null);
		SettingsStore account = SettingsStore.getInstance(app);
		account.setOutboundCodec("33133");
		account.setUsername(user);
		account.setPassword(password);
	}

	/** Starts the app as the launcher does. */
	public void launch() {
		launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	@SuppressWarnings("unchecked")
	void launch(Intent intent) {
		// Null when the intent names no component. Class.forName then throws, and the intent is
		// reported as unanswered.
		String name = intent.getComponent() == null ? null : intent.getComponent().getClassName();
		ActivityController<? extends Activity> top = top();
		for (ActivityController<? extends Activity> c : activities) {
			// An existing instance is reused only with FLAG_ACTIVITY_CLEAR_TOP. Without that flag
			// a new instance is always built.
			if (c.get().getClass().getName().equals(name) && !c.get().isFinishing()
					&& (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
				// brought to the front: the activities above it finish
				for (ActivityController<? extends Activity> above : activities.subList(activities.indexOf(c) + 1,
						activities.size())) {
					// The activities above are only marked finishing. The next step removes and
					// destroys them.
					if (!above.get().isFinishing()) {
						above.get().finish();
					}
				}
				c.newIntent(intent);
				// Moved to the end so it becomes the top. The finishing ones now sit below it, and
				// because none of them is top when step destroys them, no other activity gets
				// resumed by mistake.
				if (c != top) {
					activities.remove(c);
					activities.add(c);
					c.restart().resume();
				}
				return;
			}
		}
		Class<? extends Activity> cls;
		try {
			cls = (Class<? extends Activity>) Class.forName(name);
		} catch (Exception e) {
			System.out.println("no activity here answers " + intent);
			return;
		}
		// Created before hostServices, so services the new activity starts in onCreate exist
		// before it starts and resumes.
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).create();
		hostServices();
		// Pauses the old top before the new one starts and stops it only after the new one is
		// visible, in the order Android uses.
		if (top != null && !top.get().isFinishing()) {
			top.pause();
		}
		c.start().postCreate(null).resume().visible();
		if (top != null && !top.get().isFinishing()) {
			top.stop();
		}
		activities.add(c);
	}

	/**
	 * Each service of the app gets its binding before the app asks (Robolectric hands out the binder
	 * when bindService is called); the service itself is created when the app starts it.
	 */
	@SuppressWarnings("unchecked")
	private void bindings() {
		try {
			// Any failure, such as missing package info or an unloadable service class, ends the
			// constructor with IllegalStateException.
			for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(),
					PackageManager.GET_SERVICES).services) {
				ComponentName name = new ComponentName(app, info.name);
				Intent intent = new Intent().setComponent(name);
				ServiceController<? extends Service> c = Robolectric
						.buildService((Class<? extends Service>) Class.forName(info.name), intent);
				services.put(name, c);
				// Registers the binder that onBind returns for this exact intent. Robolectric
				// hands it out when the app binds with an equal intent.
				shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, c.get().onBind(intent));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Creates each service the app starts (once) and delivers the start. */
	void hostServices() {
		Intent intent;
		// Drains every start queued since the last call, in the order the app made them.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> c = services.get(intent.getComponent());
			// Set.add is true only the first time, so a service is created once however often it
			// is started.
			if (created.add(intent.getComponent())) {
				c.create();
			}
			// The start id counts across all services: the first start anywhere gets 1, the next
			// gets 2, and so on.
			c.withIntent(intent).startCommand(0, ++starts);
		}
	}

	/** One 20 ms turn: services and activities the app asked for, then the main looper. */
	public void step() {
		// Services come first and launches second, because a launch may itself queue starts, and
		// launch drains those.
		hostServices();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
			launch(intent);
		}
		// Iterates over a copy because finished activities are removed from the list inside the
		// loop.
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing()) {
				boolean wasTop = c == top();
				activities.remove(c);
				c.pause().stop().destroy();
				// Only when the finished activity was the top does the one now on top restart and
				// resume.
				if (wasTop && top() != null) {
					top().restart().resume();
				}
			}
		}
		// Runs main-looper tasks due within the next 20 ms of the paused clock. The real sleep
		// after it keeps the app's own threads in step with that clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		if (screens != null) {
			printScreen();
		}
	}

	/** Destroys what is still running, as a phone does when the app's process ends. */
	public void close() {
		// A top already finishing was paused and stopped when step destroyed it, so it is left
		// alone here.
		if (top() != null && !top().get().isFinishing()) {
			top().pause().stop();
		}
		// Destroys from the top down, the reverse of launch order.
		for (int i = activities.size() - 1; i >= 0; i--) {
			activities.get(i).destroy();
		}
		activities.clear();
		for (ComponentName name : created) {
			services.get(name).destroy();
		}
		created.clear();
	}

	/** Runs steps until the condition holds (true) or the time is up (false). */
	public boolean until(BooleanSupplier condition, long millis) {
		// Compares against the wall clock. A condition that holds at once returns true without any
		// step, and every step takes at least 20 ms.
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			step();
		}
		return true;
	}

	public ActivityController<? extends Activity> top() {
		return activities.isEmpty() ? null : activities.get(activities.size() - 1);
	}

	@SuppressWarnings("unchecked")
	public <T extends Activity> T find(Class<T> cls) {
		// Searches from the top down, so the most recent instance of the class wins.
		for (int i = activities.size() - 1; i >= 0; i--) {
			if (cls.isInstance(activities.get(i).get())) {
				return (T) activities.get(i).get();
			}
		}
		return null;
	}

	public <T extends Service> T service(Class<T> cls) {
		ComponentName name = new ComponentName(app, cls);
		// Null until the app has started that service at least once.
		return created.contains(name) ? cls.cast(services.get(name).get()) : null;
	}

	/** The visible texts of the activity's screen, in layout order. */
	public static String texts(Activity activity) {
		return texts(activity.getWindow().getDecorView());
	}

	static String texts(View root) {
		StringBuilder sb = new StringBuilder();
		collect(root, sb);
		return sb.toString();
	}

	/**
	 * A depth-first walk that skips an invisible view together with all its children. Texts are
	 * joined with " | ", so a title and a button give "Title | Button".
	 */
	private static void collect(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), sb);
			}
		}
	}

	private void printScreen() {
		ActivityController<? extends Activity> c = top();
		if (c == null) {
			return;
		}
		Activity a = c.get();
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Only the newest dialog, and only while it is showing.
		View dialogView = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : null;
		String screen = a.getClass().getSimpleName() + ": " + texts(a)
				+ (dialogView == null ? "" : " [dialog: " + texts(dialogView) + "]");
		if (screen.equals(lastScreen)) {
			return;
		}
		lastScreen = screen;
		System.out.println("[screen] " + screen);
		// For example, the third new screen, shown by SplashScreen, is saved as
		// 03-SplashScreen.png.
		String name = String.format("%02d-%s", ++screenCount, a.getClass().getSimpleName());
		save(a.getWindow().getDecorView(), name);
		if (dialogView != null) {
			save(dialogView, name + "-dialog");
		}
	}

	private void save(View root, String name) {
		// Views not yet laid out have zero width or height and are skipped, because createBitmap
		// rejects a zero size.
		if (root.getWidth() > 0 && root.getHeight() > 0) {
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			screens.mkdirs();
			// A failed write is only printed, so one unsaved screen never stops the run.
			try (FileOutputStream out = new FileOutputStream(new File(screens, name + ".png"))) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			} catch (Exception e) {
				System.out.println("screen not saved: " + e);
			}
		}
	}

	/** 20 ms of a 440 Hz tone (16-bit, 8 kHz) for every 20 ms read. */
	static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
		/**
		 * A running sample index, so the sine wave continues smoothly from one read to the next.
		 */
		private long sample;

		@Override
		public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
			ByteBuffer out = ByteBuffer.wrap(buffer, offset, size).order(ByteOrder.LITTLE_ENDIAN);
			// size / 2 little-endian 16-bit samples. Their peak of 8000 is about a quarter of full
			// scale.
			for (int i = 0; i < size / 2; i++) {
				out.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * sample++ / 8000)));
			}
			try {
				// At 8000 samples/s × 2 bytes, one millisecond is 16 bytes. A 320-byte read is 160
				// samples and sleeps 20 ms.
				Thread.sleep(size / 16);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	}

	/** A contacts or call-log provider with no rows; a test overrides query for its rows. */
	public static class EmptyProvider extends ContentProvider {
		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			// Always empty. Without a projection the cursor gets a single "_id" column.
			return new MatrixCursor(projection != null ? projection : new String[] { "_id" });
		}

		@Override
		public String getType(Uri uri) {
			// Writes are not stored: insert gives no URI, and delete and update report 0 rows.
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
