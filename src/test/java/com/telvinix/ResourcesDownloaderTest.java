/*
 * Robolectric tests of ResourcesDownloader's API for the game. downloadFile starts a single
 * background download into the launcher's files folder, and the static getters report its
 * progress, length and error state. The launcher is started first, so the downloader writes into
 * the files folder that the tests then read.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.telvinix.network.ResourcesDownloader;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class ResourcesDownloaderTest {
	
	@Test
	public void gameDownloadsOneFileAtATimeIntoTheFilesFolder() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		Files.write(new File(served, "level2.pack").toPath(), "level two".getBytes());
		GameServer server = new GameServer(served, 0);
		File files = Device.startLauncher().getExternalFilesDir();
		
		String stalled = Device.stallingLink();
		// The stalling download keeps the downloader busy, so a second request is refused with
		// false.
		assertTrue(ResourcesDownloader.downloadFile(stalled));
		assertFalse(ResourcesDownloader.downloadFile(server.getLink() + "/level2.pack"));
		Device.waitUntil(() -> ResourcesDownloader.getDownloadedLength() > 0);
		// The content length is the one the stalling server promised, not the number of bytes it
		// has sent.
		assertEquals(1000000, ResourcesDownloader.getContentLength());
		// resetDownload takes the target path, the files folder plus the link's last segment; it
		// stops the download and removes the partial file.
		ResourcesDownloader.resetDownload(new File(files, "stalled").getPath());
		assertFalse(ResourcesDownloader.isDownloading());
		assertFalse(new File(files, "stalled").exists());
		
		assertTrue(ResourcesDownloader.downloadFile(server.getLink() + "/level2.pack"));
		Device.waitUntil(() -> !ResourcesDownloader.isDownloading());
		assertFalse(ResourcesDownloader.isError());
		// 9 is the byte length of "level two", and getResourcesSize reports the same size for the
		// link.
		assertEquals(9, ResourcesDownloader.getDownloadedLength());
		assertEquals("level two", new String(Files.readAllBytes(new File(files, "level2.pack").toPath())));
		assertEquals(9, ResourcesDownloader.getResourcesSize(server.getLink() + "/level2.pack"));
		
		server.stop();
		// With the server stopped, downloadFile still accepts the request; the failure shows up
		// later through isError, and getResourcesSize gives -1.
		assertTrue(ResourcesDownloader.downloadFile(server.getLink() + "/level3.pack"));
		Device.waitUntil(() -> !ResourcesDownloader.isDownloading());
		assertTrue(ResourcesDownloader.isError());
		assertEquals(-1, ResourcesDownloader.getResourcesSize(server.getLink() + "/level3.pack"));
	}
	
	@Test
	public void aServerThatIgnoresTheRangeReplacesThePartialFile() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// This server answers every request with 200 and all 9 bytes, whatever Range header is
			// sent.
			exchange.sendResponseHeaders(200, 9);
			exchange.getResponseBody().write("level two".getBytes());
			exchange.close();
		});
		server.start();
		File files = Device.startLauncher().getExternalFilesDir();
		Files.write(new File(files, "level2.pack").toPath(), "level".getBytes());
		
		assertTrue(ResourcesDownloader.downloadFile("http://localhost:" + server.getAddress().getPort() + "/level2.pack"));
		Device.waitUntil(() -> !ResourcesDownloader.isDownloading());
		// The prewritten "level" is replaced, not extended; appending would have left "levellevel
		// two", 14 bytes.
		assertEquals("level two", new String(Files.readAllBytes(new File(files, "level2.pack").toPath())));
		server.stop(0);
	}
}
