/*
 * Robolectric tests of the launcher's loader. They cover how it fills the files folder, either
 * from the bundled game.pack or from a download checked against a version file, and how it reports
 * errors and cancellation. A GameServer on a free port serves a temp folder that holds
 * resources.pack and version.txt. Each test builds the APK's assets with assets() before
 * launching, then checks the server's request log and the files left behind.
 */
package com.telvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telvinix.SnarkBusters.MainActivity;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class LoaderTest {
	
	/**
	 * Content of the served pack; its MD5 goes into the served version file, so a download of this
	 * content passes the check.
	 */
	private static final String PACK = "the downloaded pack";
	
	private File served;
	private GameServer server;
	private File files;
	
	@Before
	public void serve() throws Exception {
		served = Files.createTempDirectory("served").toFile();
		Files.write(new File(served, "resources.pack").toPath(), PACK.getBytes());
		// The default version file names version 7 and the right hash; tests that need a failed
		// check overwrite it.
		serveVersion("version.txt", Device.md5(PACK));
		server = new GameServer(served, 0);
		files = RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}
	
	private void serveVersion(String name, String hash) throws Exception {
		// replaced whole, so that a download running meanwhile reads the old file or the new one
		File file = Files.write(File.createTempFile("version", ".txt", served).toPath(), ("7 " + hash).getBytes()).toFile();
		// The temp file is made inside served so that it is on the same file system, which
		// ATOMIC_MOVE requires.
		Files.move(file.toPath(), new File(served, name).toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}
	
	private static Map<String, byte[]> assets(String settings, String... names) {
		Map<String, byte[]> assets = new TreeMap<String, byte[]>();
		assets.put("game.xml", ("<settings " + settings + "/>").getBytes());
		for (String name : names) {
			// A bundled version.txt holds "7", matching the served version number; any other name
			// gets the bundled pack's bytes.
			assets.put(name, name.equals("version.txt") ? "7\n".getBytes() : "bundled pack".getBytes());
		}
		return assets;
	}
	
	private String read(String name) throws Exception {
		return new String(Files.readAllBytes(new File(files, name).toPath()));
	}
	
	private String link() {
		return "download_link=\"" + server.getLink() + "\"";
	}
	
	private static void assertErrorDialogClosesTheActivity(MainActivity activity, String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Error", shadowOf(dialog).getTitle());
		assertTrue(shadowOf(dialog).getMessage().toString(), shadowOf(dialog).getMessage().toString().contains(message));
		// Showing the dialog must not finish the activity; cancelling it does.
		assertFalse(activity.isFinishing());
		dialog.cancel();
		Device.idle();
		assertTrue(activity.isFinishing());
	}
	
	@Test
	public void bundledStartUnpacksTheGamePackAndStartsTheGame() throws Exception {
		MainActivity activity = Device.startLauncher();
		
		// Without installAssets the project's own asset folder is used, so the copy is compared
		// against the shipped pack.
		byte[] pack = Files.readAllBytes(new File("src/main/assets/game.pack").toPath());
		assertArrayEquals(pack, Files.readAllBytes(new File(files, "game.pack").toPath()));
		CRC32 crc = new CRC32();
		crc.update(pack);
		// .crc holds the pack's CRC32 in decimal, as String.valueOf of the long.
		assertEquals(String.valueOf(crc.getValue()), read(".crc"));
		assertNotNull(Device.find(activity.getWindow().getDecorView(), ProgressBar.class));
		assertNotNull(com.telvinix.sf.MainActivity.gameThread);
	}
	
	@Test
	public void secondStartSkipsTheUnpackWhenTheCrcMatches() throws Exception {
		Device.startLauncher();
		// Overwriting game.pack shows that the second start neither unpacks again nor recomputes
		// the CRC of the unpacked file.
		Files.write(new File(files, "game.pack").toPath(), "kept".getBytes());
		
		Device.startLauncher();
		assertEquals("kept", read("game.pack"));
		assertNotNull(com.telvinix.sf.MainActivity.gameThread);
	}
	
	@Test
	public void downloadVersionDownloadsChecksAndStartsThenSkipsTheDownload() throws Exception {
		Device.installAssets(assets(link(), "version.txt"));
		final List<String> texts = new ArrayList<String>();
		com.telvinix.sf.MainActivity.gameThread = null;
		// Only create() runs at first, so the watcher is on the status TextView before start and
		// resume let the loader change its text.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		Device.find(controller.get().getWindow().getDecorView(), TextView.class).addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
			public void afterTextChanged(Editable s) { texts.add(s.toString()); }
		});
		controller.start().resume().visible();
		Device.waitUntil(() -> com.telvinix.sf.MainActivity.gameThread != null);
		
		assertEquals(Arrays.asList("GET /resources.pack", "GET /version.txt"), server.requests);
		assertTrue(texts.toString(), texts.contains("Downloading 100 %"));
		assertEquals(PACK, read("game.pack"));
		// Once it has become game.pack, the downloaded resources.pack is expected to be gone.
		assertFalse(new File(files, "resources.pack").exists());
		
		Device.startLauncher();
		// Still 2 requests: the second launch finds the checked pack and downloads nothing.
		assertEquals(2, server.requests.size());
		assertNotNull(com.telvinix.sf.MainActivity.gameThread);
	}
	
	@Test
	public void wrongHashDownloadsAgain() throws Exception {
		serveVersion("version.txt", Device.md5("another pack"));
		Device.installAssets(assets(link(), "version.txt"));
		com.telvinix.sf.MainActivity.gameThread = null;
		Robolectric.buildActivity(MainActivity.class).setup();
		// Four requests mean at least two pack-and-version rounds, so after a failed hash check
		// the loader is expected to retry instead of starting the game.
		Device.waitUntil(() -> server.requests.size() >= 4);
		assertNull(com.telvinix.sf.MainActivity.gameThread);
		
		// Serving the right hash lets a later round pass, and the wait below expects that round to
		// start the game.
		serveVersion("version.txt", Device.md5(PACK));
		Device.waitUntil(() -> com.telvinix.sf.MainActivity.gameThread != null);
		assertEquals(PACK, read("game.pack"));
	}
	
	@Test
	public void partialDownloadIsResumedWithARangeRequest() throws Exception {
		// The first 5 bytes of PACK already on disk should make the loader resume, hence the
		// expected bytes=5- request after the plain GET.
		Files.write(new File(files, "resources.pack").toPath(), PACK.substring(0, 5).getBytes());
		Device.installAssets(assets(link(), "version.txt"));
		Device.startLauncher();
		
		assertEquals(Arrays.asList("GET /resources.pack", "GET /resources.pack bytes=5-", "GET /version.txt"), server.requests);
		assertEquals(PACK, read("game.pack"));
	}
	
	@Test
	public void demoVersionUsesTheLiteVersionFileOrTheBundledPack() throws Exception {
		serveVersion("version-lite.txt", Device.md5(PACK));
		// With demo="true" the loader is expected to fetch version-lite.txt instead of
		// version.txt.
		Device.installAssets(assets("demo=\"true\" " + link(), "version.txt"));
		Device.startLauncher();
		assertEquals(Arrays.asList("GET /resources.pack", "GET /version-lite.txt"), server.requests);
		assertEquals(PACK, read("game.pack"));
		
		Device.installAssets(assets("demo=\"true\" " + link(), "game.pack"));
		Device.startLauncher();
		assertEquals("bundled pack", read("game.pack"));
		// Still 2 requests: with game.pack bundled, the demo launch downloads nothing.
		assertEquals(2, server.requests.size());
	}
	
	@Test
	public void errorsShowADialogWhoseCancelClosesTheActivity() throws Exception {
		Device.installAssets(assets("", "version.txt"));
		assertErrorDialogClosesTheActivity(Device.startLauncher(), "download link is absent");
		
		Device.installAssets(assets(""));
		// An APK with neither version.txt nor game.pack is another error, and the engine is not
		// started.
		assertErrorDialogClosesTheActivity(Device.startLauncher(), "apk not contains file 'game.pack'");
		assertNull(com.telvinix.sf.MainActivity.gameThread);
		
		server.stop();
		Device.installAssets(assets(link(), "version.txt"));
		// With the server stopped, the connection fails, and its error text is expected to appear
		// in the dialog.
		assertErrorDialogClosesTheActivity(Device.startLauncher(), "Connection refused");
	}
	
	@Test
	public void backKeyDuringTheDownloadCancelsItAndClosesTheActivity() throws Exception {
		String stalled = Device.stallingLink();
		// The stalling link without its /stalled path is the base link, so the loader's request
		// for resources.pack goes to the stalling server.
		Device.installAssets(assets("download_link=\"" + stalled.substring(0, stalled.lastIndexOf('/')) + "\"", "version.txt"));
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Waits until the slow download has written bytes to the partial file, so that the back
		// key arrives in the middle of the download.
		Device.waitUntil(() -> new File(files, "resources.pack").length() > 0);
		
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Device.idle();
		assertTrue(activity.isFinishing());
		// Cancelling with the back key is expected to close the activity without an error dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(com.telvinix.sf.MainActivity.gameThread);
	}
}
