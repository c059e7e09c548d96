/*
 * Robolectric tests of the newsletter subscription screen, each of which points the NEWSLETTER_URL
 * meta-data of com.telvinix.SnarkBusters at a server, types an address, clicks the button and
 * checks the field error, the toast, the server's requests and whether the screen finishes. The
 * first test reaches the screen through the intent that the static subscribe call starts, and
 * talks to a local GameServer. The second builds the screen directly with a gameName extra and
 * aims it at a port that refuses connections.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.Alawar.AlawarSubscriber.SubscriberActivity;
import com.telvinix.SnarkBusters.MainActivity;

import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
public class SubscriberTest {
	
	/**
	 * Edits the package info the shadowed package manager holds, so both tests call it before
	 * building any activity.
	 */
	private static void setNewsletterAddress(String link) {
		PackageManager packageManager = RuntimeEnvironment.getApplication().getPackageManager();
		shadowOf(packageManager).getInternalMutablePackageInfo("com.telvinix.SnarkBusters").applicationInfo.metaData.putString("NEWSLETTER_URL", link);
	}
	
	@Test
	public void gameCallOpensTheScreenThatSendsAGoodAddressAndRefusesAnEmptyOne() throws Exception {
		// Port 0 lets the system pick a free port, which getLink reports; the empty temp folder
		// serves no files, since only /subscribe is used.
		GameServer server = new GameServer(Files.createTempDirectory("served").toFile(), 0);
		setNewsletterAddress(server.getLink() + "/subscribe");
		MainActivity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
		
		// The test expects this static call to start SubscriberActivity, read back as the
		// launcher's next started activity.
		com.telvinix.app.MainActivity.subscribe("Snark Game");
		Device.idle();
		Intent intent = shadowOf(launcher).getNextStartedActivity();
		assertEquals(SubscriberActivity.class.getName(), intent.getComponent().getClassName());
		SubscriberActivity screen = Robolectric.buildActivity(SubscriberActivity.class, intent).setup().get();
		View content = screen.getWindow().getDecorView();
		EditText email = Device.find(content, EditText.class);
		Button subscribe = Device.find(content, Button.class);
		
		subscribe.performClick();
		assertNotNull(email.getError());
		email.setText("not an address");
		subscribe.performClick();
		// The sleep and idle give a request, had one been sent, time to arrive, so the empty list
		// and missing toast show the malformed address was refused before any network call.
		Thread.sleep(200);
		Device.idle();
		assertTrue(server.requests.isEmpty());
		assertNull(ShadowToast.getLatestToast());
		
		email.setText("player@example.com");
		subscribe.performClick();
		Device.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertEquals("subscribed", ShadowToast.getTextOfLatestToast());
		// The server logs the decoded email and game form fields, so this proves the game name
		// went from the subscribe call through the intent into the posted form.
		assertEquals(Arrays.asList("subscribe player@example.com Snark Game"), server.requests);
		assertTrue(screen.isFinishing());
	}
	
	@Test
	public void failedSubscriptionShowsTheErrorAndKeepsTheScreen() throws Exception {
		// Port 1 is expected to have no listener, so the toast should carry the connection-refused
		// message and the screen should stay open.
		setNewsletterAddress("http://localhost:1/subscribe");
		SubscriberActivity screen = Robolectric.buildActivity(SubscriberActivity.class,
				new Intent().putExtra("gameName", "Snark Game")).setup().get();
		Device.find(screen.getWindow().getDecorView(), EditText.class).setText("player@example.com");
		Device.find(screen.getWindow().getDecorView(), Button.class).performClick();
		Device.waitUntil(() -> ShadowToast.getLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("Connection refused"));
		assertFalse(screen.isFinishing());
	}
}
