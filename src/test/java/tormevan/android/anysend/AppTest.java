/*
 * Gives tests a host that runs the app's activities, services and main looper in one JVM. Each
 * test starts from the same static state and clean storage. A test calls launch, then drives the
 * app through until and pump. Every step of those loops starts and stops the services the app
 * asked for. It also builds the app's own activities on a stack and sends outside starts to the
 * outside list. When an activity finishes, the step pops it and returns its result to the caller.
 * stopHost tears the same objects down in reverse.
 */
package tormevan.android.anysend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.android.internal.view.menu.MenuBuilder;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import standin.Peer;

/**
 * The host's part, as Android would play it: it sends the launcher intent, creates the services
 * and activities that the app starts, delivers activity results, reports Wi-Fi and free space, and
 * pumps the main looper while the app's own threads work. Tests play the user and the other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = { HostShadows.RealTabHost.class, HostShadows.RealTabSpec.class, HostShadows.RealTabActivity.class,
		HostShadows.RealActivityGroup.class, HostShadows.RealActivity.class, HostShadows.NamedMulticastLock.class,
		HostShadows.NoSdkSandbox.class })
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

	/**
	 * An activity start: the host's own activities get a controller, the others wait for a test.
	 * Robolectric does not record which tab activity asked through its TabActivity: a test that
	 * answers a tab activity names it as the caller.
	 */
	protected static class Started {
		/**
		 * Null for the bottom entry that launch pushes, which never leaves the stack.
		 */
		Intent intent;
		/**
		 * Android records a plain startActivity as -1, and step returns a result only for codes of
		 * zero or more.
		 */
		int requestCode;
		Activity caller;
		/**
		 * Null for starts that go to the outside list.
		 */
		ActivityController<? extends Activity> controller;
	}

	/**
	 * The app's static fields as a new process has them, taken once per JVM: Robolectric keeps the
	 * app's classes loaded from test to test, and each test starts the app as a new process would.
	 */
	private static Map<Field, Object> statics;

	protected Application app;
	protected ActivityController<TabZendActivity> main;
	/** Starts of activities that other apps hold: pickers, viewers, the camera. */
	protected final List<Started> outside = new ArrayList<Started>();
	// The app's own activities, with the newest on top; main is always at the bottom.
	private final Deque<Started> stack = new ArrayDeque<Started>();
	// Keyed by the service class name, so launch's count of two counts distinct service classes.
	private final Map<String, ServiceController<?>> services = new HashMap<String, ServiceController<?>>();
	// Each is closed in stopHost, in the order it was registered.
	private final List<Closeable> standIns = new ArrayList<Closeable>();

	@Before
	public void startHost() throws Exception {
		resetStatics();
		// Files written to the disk outlive the test, so the previous test's files are removed
		// before the app starts.
		delete(new File("/mnt/sdcard"));
		app = RuntimeEnvironment.getApplication();
		wifi(true);
		// Registers 1 << 20 = 1048576 blocks as total, free and available for the storage
		// directory.
		ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
	}

	@After
	public void stopHost() throws Exception {
		// The standIns close first, then the app's network thread, service and controllers are
		// stopped.
		for (Closeable standIn : standIns) standIn.close();
		Field thread = ZendService.class.getDeclaredField("bonjourThread");
		thread.setAccessible(true);
		// Waits up to 10 s for ZendService's private static bonjourThread, read by reflection,
		// when one exists.
		if (thread.get(null) != null) ((Thread) thread.get(null)).join(10000);
		if (ZendService.getInstance() != null) ZendService.stopService(false, false);
		for (ServiceController<?> service : services.values()) service.destroy();
	}

	private static void resetStatics() throws Exception {
		// The first call only takes the snapshot. Class.forName also runs each class's static
		// initialiser, so the values are those a fresh process would see.
		if (statics == null) {
			statics = new HashMap<Field, Object>();
			// Nested classes are listed as files such as Outer$Inner.class, which Class.forName
			// takes as the binary name.
			for (String file : new File("target/classes/tormevan/android/anysend").list()) {
				Class<?> c = Class.forName("tormevan.android.anysend." + file.replace(".class", ""));
				for (Field f : c.getDeclaredFields()) {
					if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
						f.setAccessible(true);
						statics.put(f, f.get(null));
					}
				}
			}
		} else {
			for (Map.Entry<Field, Object> e : statics.entrySet()) {
				e.getKey().set(null, e.getValue());
				// The snapshot holds the same collection object that the app filled during the
				// last test, so putting the reference back is not enough; emptying it restores the
				// first state.
				if (e.getValue() instanceof Collection) ((Collection<?>) e.getValue()).clear();
				if (e.getValue() instanceof Map) ((Map<?, ?>) e.getValue()).clear();
			}
		}
	}

	// Registers a Closeable so that stopHost closes it after the test, and returns it for
	// chaining.
	protected <T extends Closeable> T standIn(T standIn) {
		standIns.add(standIn);
		return standIn;
	}

	/** The launcher intent that the manifest declares. */
	protected TabZendActivity launch() {
		return launch(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	/** Starts the activity that the manifest gives the intent to, as a new task. */
	protected TabZendActivity launch(Intent intent) {
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		// Fails the test if the manifest routes the intent to any other activity.
		assertEquals(TabZendActivity.class.getName(), target.activityInfo.name);
		// setup runs create, start, postCreate, resume and makes the activity visible.
		main = Robolectric.buildActivity(TabZendActivity.class, intent).setup();
		Started started = new Started();
		started.controller = main;
		stack.push(started);
		// Two started service classes and a live ZendActivity mean the app is ready. Each test
		// needs this before it touches tabs or peers.
		until("the app is up", () -> services.size() == 2 && ZendActivity.getInstance() != null);
		return main.get();
	}

	protected void wifi(boolean connected) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// When connected is false, the Wi-Fi entry stays in place but reads DISCONNECTED, and no
		// network is active.
		NetworkInfo info = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		shadowOf(cm).setActiveNetworkInfo(connected ? info : null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, info);
	}

	/** Runs the host until the condition holds, for 30 s at most. */
	protected void until(String what, BooleanSupplier done) {
		// Uses the wall clock, since app threads work in real time. Each step also moves the
		// looper's clock by 50 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
			step();
		}
	}

	/** Runs the host for this much of the app's clock. */
	protected void pump(long millis) {
		// Runs whole 50 ms steps, rounding up: pump(100) runs 2 steps, and pump(120) runs 3.
		for (long i = 0; i < millis; i += 50) step();
	}

	private void step() {
		// Runs the looper tasks that fall due in the next 50 ms of the paused main looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Each start gets a new controller with startCommand(0, 1). A second start of the same
			// class replaces the map entry.
			services.put(intent.getComponent().getClassName(),
					Robolectric.buildService(classOf(intent), intent).create().startCommand(0, 1));
		}
		while ((intent = shadowOf(app).getNextStoppedService()) != null) {
			ServiceController<?> service = services.remove(intent.getComponent().getClassName());
			if (service != null) service.destroy();
		}
		ShadowActivity shadow = shadowOf((Activity) main.get());
		ShadowActivity.IntentForResult start;
		while ((start = shadow.getNextStartedActivityForResult()) != null) {
			// Drops the same start from the shadow's plain queue as well, so the two queues stay
			// in step.
			shadow.getNextStartedActivity();
			Started started = new Started();
			started.intent = start.intent;
			started.requestCode = start.requestCode;
			// The caller is taken to be the activity on top of the stack.
			started.caller = stack.peek().controller.get();
			ComponentName component = start.intent.getComponent();
			// Implicit intents have no component, so they, like other packages' components, go to
			// the outside list.
			if (component != null && component.getPackageName().equals(app.getPackageName())) {
				// The old top is paused before the new activity is set up, in the same order
				// Android uses.
				stack.peek().controller.pause();
				started.controller = Robolectric.buildActivity(classOf(start.intent), start.intent).setup();
				stack.push(started);
			} else {
				outside.add(started);
			}
		}
		// Pops every finished activity above main, newest first, so a chain of finishes unwinds in
		// one step.
		while (stack.size() > 1 && stack.peek().controller.get().isFinishing()) {
			Started done = stack.pop();
			Activity activity = done.controller.get();
			done.controller.pause().stop().destroy();
			// Only starts made for a result get one; -1 from a plain startActivity gets none.
			if (done.requestCode >= 0) {
				shadowOf((Activity) done.caller).receiveResult(done.intent, shadowOf(activity).getResultCode(),
						shadowOf(activity).getResultIntent());
			}
			// The activity now on top becomes active, as on a real device.
			stack.peek().controller.resume();
		}
		try {
			// A real-time pause that lets the app's own threads and the peers' threads run between
			// looper steps.
			Thread.sleep(20);
		} catch (InterruptedException e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> classOf(Intent intent) {
		try {
			// The cast is unchecked; the caller's type has to fit the component class.
			return (Class<T>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The activity on top, as the user sees it. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T top() {
		// Generic, so callers get their own activity type without a cast.
		return (T) stack.peek().controller.get();
	}

	/** Waits for a start of another app's activity whose intent has this action. */
	protected Started outside(String action) {
		until("another app is asked for " + action, () -> !outside.isEmpty());
		// Takes the oldest outside start, so tests answer starts in the order the app made them.
		Started started = outside.remove(0);
		assertEquals(action, started.intent.getAction());
		return started;
	}

	/** Plays the other app's part: its result goes back to the activity that asked. */
	protected void reply(Started started, int resultCode, Intent data) {
		// Robolectric delivers a result only to the activity named as caller.
		shadowOf(started.caller).receiveResult(started.intent, resultCode, data);
	}

	/** A peer that joins the network and is listed in the Devices tab. */
	protected Peer peer(String name, int rgb) throws Exception {
		return join(new Peer(name, rgb));
	}

	/** Waits until the app has the peer's metadata and the peer sees the app. */
	protected Peer join(final Peer peer) throws Exception {
		// Registers the peer for closing before it joins, so it leaves even when the wait below
		// fails.
		standIn(peer).join();
		until(peer.name + " is listed", () -> {
			List<Device> devices = ZendService.adapter.getListDevices();
			for (int i = 0; devices != null && i < devices.size(); i++) {
				// The row must have the peer's uuid and a version, and the peer must have seen one
				// of the app's services.
				if (peer.uuid.equals(devices.get(i).uuid) && devices.get(i).version != null) return !peer.services.isEmpty();
			}
			return false;
		});
		return peer;
	}

	/** Taps the Downloads tab button. */
	protected DownloadsActivity openDownloads() {
		main.get().findViewById(R.id.downloads_button).performClick();
		// Two steps let the tab switch reach the looper before the tab activity is looked up.
		pump(100);
		// "downloads" is the id the tab activity has in the LocalActivityManager.
		return (DownloadsActivity) main.get().getLocalActivityManager().getActivity("downloads");
	}

	protected SettingsActivity openPreferences() {
		// Goes through the options menu, then waits, since the new activity is set up in a later
		// step.
		optionsItem(main.get(), R.id.preferences);
		until("the preferences open", () -> top() instanceof SettingsActivity);
		return top();
	}

	/** The list of the folder that the Downloads tab shows. */
	protected ListView downloadsList() {
		Activity downloads = main.get().getLocalActivityManager().getActivity("downloads");
		// The list sits inside the switcher's current child, so it changes when a folder is
		// opened.
		return (ListView) ((ViewAnimator) downloads.findViewById(R.id.switcher)).getCurrentView().findViewById(R.id.folderList);
	}

	protected ListView devices() {
		return (ListView) ZendActivity.getInstance().findViewById(R.id.listServices);
	}

	/** Each row's visible text, as the list's adapter draws it. */
	protected static List<String> rows(AdapterView<?> list) {
		List<String> rows = new ArrayList<String>();
		// Builds a new row view for each position rather than reading the views on screen, so rows
		// outside the visible part count too.
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			rows.add(text(list.getAdapter().getView(i, null, list)));
		}
		return rows;
	}

	protected static int row(AdapterView<?> list, String text) {
		List<String> rows = rows(list);
		for (int i = 0; i < rows.size(); i++) {
			// A substring match, so "album" finds "album Folder "; gives -1 when no row matches.
			if (rows.get(i).contains(text)) return i;
		}
		return -1;
	}

	protected static String text(View view) {
		// Both INVISIBLE and GONE views give "", and that hides their whole subtree.
		if (view.getVisibility() != View.VISIBLE) return "";
		if (view instanceof TextView) return ((TextView) view).getText() + " ";
		StringBuilder text = new StringBuilder();
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) text.append(text(((ViewGroup) view).getChildAt(i)));
		}
		return text.toString();
	}

	/** The colour at the middle of the row's user picture. */
	protected static int pictureColor(AdapterView<?> list, int position) {
		return color((ImageView) list.getAdapter().getView(position, null, list).findViewById(R.id.user_picture));
	}

	protected static int color(ImageView picture) {
		Bitmap bitmap = ((BitmapDrawable) picture.getDrawable()).getBitmap();
		// Masks off alpha so that only the RGB bytes are compared.
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2) & 0xFFFFFF;
	}

	protected static void assertColor(int expected, int actual) {
		// Checks each byte on its own, within 23: 0x2A50C0 passes for 0x2255CC, since the
		// differences are 8, 5 and 12.
		for (int shift = 0; shift < 24; shift += 8) {
			assertTrue(String.format("%06x is not %06x", actual, expected),
					Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 24);
		}
	}

	protected static void click(AdapterView<?> list, int position) {
		// Passes the position as the row id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	/** Long press on a row: the context menu's item, or null when the menu does not offer it. */
	protected static MenuItem contextItem(Activity activity, AdapterView<?> list, int position, int itemId) {
		ContextMenuBuilder menu = new ContextMenuBuilder(activity);
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(
				list.getAdapter().getView(position, null, list), position, position);
		// The menu info must be set before onCreateContextMenu, since the activity reads the row
		// from it.
		menu.setCurrentMenuInfo(info);
		activity.onCreateContextMenu(menu, list, info);
		// Returns the menu item, which the test then passes to onContextItemSelected itself.
		return menu.findItem(itemId);
	}

	protected static void optionsItem(Activity activity, int itemId) {
		Menu menu = new MenuBuilder(activity);
		activity.onCreateOptionsMenu(menu);
		// The activity fills a new menu, and the item is selected without any view on screen.
		activity.onOptionsItemSelected(menu.findItem(itemId));
	}

	/** The peer sends a file on a thread of its own; the host runs meanwhile. */
	protected static FutureTask<String> send(Peer peer, String name, byte[] content) {
		// A separate thread, so the peer's blocking transfer runs while until keeps the main
		// looper going.
		FutureTask<String> sending = new FutureTask<String>(() -> peer.send(name, content));
		new Thread(sending).start();
		return sending;
	}

	protected String result(FutureTask<String> sending) throws Exception {
		until("the transfer ends", sending::isDone);
		// Only called once the task is done, so get does not block. It rethrows the peer's failure
		// as an ExecutionException.
		return sending.get();
	}

	protected PopupActivity popup() {
		until("the popup opens", () -> top() instanceof PopupActivity);
		return top();
	}

	protected Peer trust(Peer peer) {
		// The last argument is true, and the peer's name fills both name columns.
		ZendDatabase.getInstance(main.get()).insertUser(peer.uuid, peer.name, peer.name, true);
		return peer;
	}

	protected static byte[] content(int size) {
		byte[] content = new byte[size];
		// Keeps the low byte of i * 7: at i = 37, 259 becomes 3.
		for (int i = 0; i < size; i++) content[i] = (byte) (i * 7);
		return content;
	}

	/** A file that another app keeps, outside this app's data folder. */
	protected static File file(String path, int size) throws IOException {
		byte[] content = new byte[size];
		// Seeded by size, so two files of one size have the same bytes.
		new Random(size).nextBytes(content);
		return write(new File("/mnt/sdcard/" + path), content);
	}

	protected static File write(File file, byte[] content) throws IOException {
		// Makes any missing parent folders. Files.write then replaces the file if it already
		// exists.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
		return file;
	}

	protected static byte[] bytes(File file) throws IOException {
		return Files.readAllBytes(file.toPath());
	}

	/** All the text that the dialog shown last shows. */
	protected static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null || !dialog.isShowing() ? "" : text(dialog.getWindow().getDecorView());
	}

	protected File downloads() {
		return new File(app.getString(R.string.download_folder));
	}

	protected static void delete(File file) {
		// listFiles returns null for a plain file or a missing path, and the recursion stops
		// there.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) delete(child);
		}
		// The result is ignored, so a path that is already gone is no error.
		file.delete();
	}
}
