/*
 * Simulates a device under Robolectric, both as a runnable entry point and as helpers for the
 * tests. installAssets swaps the APK's assets and bindMarket answers the market's bind intent.
 * startLauncher launches the game's launcher and waits until it has either started the engine or
 * shown an error dialog. The start test chains these steps according to system properties and
 * prints the screen, any dialog and the files folder after each launch. idle and waitUntil drive
 * the main looper by hand; callers use them after any step that posts to it.
 */
package com.telvinix;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.Alawar.AlawarSubscriber.SubscriberActivity;
import com.android.vending.billing.MarketBillingService;
import com.telvinix.SnarkBusters.MainActivity;
import com.telvinix.billing.InAppBilling;
import com.telvinix.network.ResourcesDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubs.GameServer;

/**
 * The device for the README's start command (mvn -q test -Dtest=Device): it binds the stand-ins,
 * starts the launcher activity, runs the main looper until the loader is done and prints what the
 * screen shows and the files folder holds. Its helpers serve the tests too.
 * -Dassets=DIR  the files of DIR are the APK's assets instead of the shipped ones
 * -Dserve=DIR   the game's servers stand-in serves DIR on localhost:8765
 * -Dstarts=N    starts the launcher N times on the same files folder
 * -Dcall="..."  then the game's call: "subscribe GAME EMAIL", "purchase ITEM" or "download LINK"
 */
@RunWith(RobolectricTestRunner.class)
public class Device {
	
	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		if (System.getProperty("assets") != null) {
			Map<String, byte[]> assets = new TreeMap<String, byte[]>();
			for (File file : new File(System.getProperty("assets")).listFiles()) {
				assets.put(file.getName(), Files.readAllBytes(file.toPath()));
			}
			installAssets(assets);
		}
		// The server starts even without -Dserve; in that case it serves the working directory.
		GameServer server = new GameServer(new File(System.getProperty("serve", ".")), 8765);
		bindMarket();
		MainActivity activity = null;
		// Integer.getInteger gives 1 when -Dstarts is absent or not a number, so there is one
		// launch by default.
		for (int i = 1; i <= Integer.getInteger("starts", 1); i++) {
			System.out.println("== start " + i);
			activity = startLauncher();
			print(activity.getWindow().getDecorView());
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			if (dialog != null) {
				System.out.println("dialog: " + shadowOf(dialog).getTitle() + ": " + shadowOf(dialog).getMessage());
			}
			for (File file : activity.getExternalFilesDir().listFiles()) {
				System.out.println("file: " + file.getName() + " (" + file.length() + " bytes)");
			}
		}
		// Without -Dcall the property is the empty string, and its split gives a single empty
		// word, so none of the branches below runs.
		String[] call = System.getProperty("call", "").split(" ");
		if (call[0].equals("subscribe")) {
			com.telvinix.app.MainActivity.subscribe(call[1]);
			idle();
			// The subscribe call is expected to start SubscriberActivity from the last launched
			// activity. Robolectric records started activities instead of launching them, so the
			// recorded intent is used to build one here.
			Intent intent = shadowOf(activity).getNextStartedActivity();
			SubscriberActivity subscriber = Robolectric.buildActivity(SubscriberActivity.class, intent).setup().get();
			print(subscriber.getWindow().getDecorView());
			find(subscriber.getWindow().getDecorView(), EditText.class).setText(call[2]);
			find(subscriber.getWindow().getDecorView(), Button.class).performClick();
			// The toast appears only when the background post has finished, so this waits for it
			// instead of idling once.
			waitUntil(() -> ShadowToast.getLatestToast() != null);
			System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
		} else if (call[0].equals("purchase")) {
			System.out.println("requestPurchase: " + InAppBilling.self().requestPurchase(call[1]));
			idle();
			// The game thread's looper is idled too, so work that the purchase posted there runs
			// before the run ends.
			shadowOf(com.telvinix.sf.MainActivity.gameThread.getLooper()).idle();
		} else if (call[0].equals("download")) {
			System.out.println("downloadFile: " + ResourcesDownloader.downloadFile(call[1]));
			waitUntil(() -> !ResourcesDownloader.isDownloading());
			System.out.println("downloaded " + ResourcesDownloader.getDownloadedLength() + " of " + ResourcesDownloader.getContentLength() + ", error " + ResourcesDownloader.isError());
		}
		server.stop();
	}
	
	/**
	 * Makes an APK whose assets are the given files the one that the app reads
	 */
	static void installAssets(Map<String, byte[]> assets) throws Exception {
		File apk = File.createTempFile("app", ".apk");
		// Entries go under assets/, as inside an APK. try-with-resources closes the zip, so it is
		// complete before anything reads it.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			for (Map.Entry<String, byte[]> asset : assets.entrySet()) {
				zip.putNextEntry(new ZipEntry("assets/" + asset.getKey()));
				zip.write(asset.getValue());
			}
		}
		// Pointing the loaded APK's mResDir at the new zip through Robolectric's reflection
		// helpers makes the app's later asset reads come from it.
		Object loadedApk = ReflectionHelpers.getField(RuntimeEnvironment.getApplication(), "mLoadedApk");
		ReflectionHelpers.setField(loadedApk, "mResDir", apk.getPath());
	}
	
	/**
	 * Binds the market's billing service stand-in as the market on a device would be
	 */
	static MarketBillingService bindMarket() {
		Application app = RuntimeEnvironment.getApplication();
		MarketBillingService market = new MarketBillingService(app);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "MarketBillingService"), market);
		return market;
	}
	
	/**
	 * Starts the launcher activity and runs the main looper until the game started or an error shows
	 */
	static MainActivity startLauncher() throws Exception {
		// Cleared first, so that the wait below sees this launch's engine start and not one left
		// over from an earlier launch.
		com.telvinix.sf.MainActivity.gameThread = null;
		ShadowAlertDialog.reset();
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Returns as soon as Init has created the game thread or an error dialog is showing, for
		// example after a failed download.
		waitUntil(() -> com.telvinix.sf.MainActivity.gameThread != null || ShadowAlertDialog.getLatestAlertDialog() != null);
		if (com.telvinix.sf.MainActivity.gameThread != null) {
			shadowOf(com.telvinix.sf.MainActivity.gameThread.getLooper()).idle();
		}
		return activity;
	}
	
	static String md5(String content) throws Exception {
		// BigInteger's hex form drops leading zeros: a digest whose first byte is 0x0a gives a
		// 31-character hash. The served version files are built with this same helper.
		return new java.math.BigInteger(1, java.security.MessageDigest.getInstance("MD5").digest(content.getBytes())).toString(16);
	}
	
	/**
	 * A link to a server that sends a long file slowly, a byte every 20 ms
	 */
	static String stallingLink() throws Exception {
		// Port 0 picks a free port on the loopback address; the backlog of 1 serves the single
		// accept.
		final java.net.ServerSocket server = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			try {
				java.net.Socket socket = server.accept();
				// It promises 1000000 bytes but sends only 1000, one every 20 ms, so a download
				// stays in progress for about 20 seconds and never completes.
				socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000000\r\n\r\n".getBytes());
				for (int i = 0; i < 1000; i++) {
					socket.getOutputStream().write('x');
					Thread.sleep(20);
				}
				socket.close();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
		// The server never reads the request path. Callers use /stalled as the file name, or strip
		// it to get a base link.
		return "http://localhost:" + server.getLocalPort() + "/stalled";
	}
	
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}
	
	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		// At most 1000 rounds of 10 ms, about 10 seconds. On timeout it returns without failing,
		// and the caller's asserts report the problem.
		for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		idle();
	}
	
	static <T extends View> T find(View view, Class<T> type) {
		// Searches depth-first, parent before children, and returns the first match in layout
		// order, or null.
		if (type.isInstance(view)) {
			return type.cast(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}
	
	private static void print(View view) {
		if (view instanceof ProgressBar) {
			System.out.println("screen: progress bar");
		} else if (view instanceof TextView) {
			System.out.println("screen: " + view.getClass().getSimpleName() + " \"" + ((TextView) view).getText() + "\"");
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			print(((ViewGroup) view).getChildAt(i));
		}
	}
}
