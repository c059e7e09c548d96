/*
 * Robolectric tests of in-app billing against the market service that Device.bindMarket binds. The
 * calls sent to the market are read back from its requests list. What the engine receives is
 * recorded by a shadow of InAppBilling.onPurchaseEvent. Each test launches the game through
 * startBilling with billing enabled in game.xml. It then drives the market and checks the engine
 * events after running the game thread's looper.
 */
package com.telvinix;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import com.android.vending.billing.MarketBillingService;
import com.telvinix.SnarkBusters.MainActivity;
import com.telvinix.billing.InAppBilling;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import stubs.GameServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = BillingTest.ShadowEngine.class)
public class BillingTest {
	
	/** The engine's side of the purchase events, and the thread that each came on */
	@Implements(InAppBilling.class)
	public static class ShadowEngine {
		/**
		 * Written from the game thread and read from the test thread, so both sides lock on the
		 * list.
		 */
		static final List<String> events = new ArrayList<String>();
		
		@Implementation
		protected static void onPurchaseEvent(String purchaseId, int type) {
			synchronized (events) {
				// The record includes the thread name, so a test can assert that events arrive on
				// the thread named "game" that sf.MainActivity.Init starts.
				events.add(purchaseId + " " + type + " on " + Thread.currentThread().getName());
			}
		}
	}
	
	private MarketBillingService market;
	
	private MainActivity startBilling(Map<String, byte[]> assets) throws Exception {
		Device.installAssets(assets);
		market = Device.bindMarket();
		ShadowEngine.events.clear();
		MainActivity activity = Device.startLauncher();
		Device.idle();
		return activity;
	}
	
	private List<String> engineEvents() {
		// Runs the work queued on the game thread first, because the engine events arrive there
		// and would otherwise not be recorded yet.
		shadowOf(com.telvinix.sf.MainActivity.gameThread.getLooper()).idle();
		synchronized (ShadowEngine.events) {
			return new ArrayList<String>(ShadowEngine.events);
		}
	}
	
	private static Map<String, byte[]> billingAssets(String attributes) throws Exception {
		Map<String, byte[]> assets = new TreeMap<String, byte[]>();
		// use_billing and purchase_game_id turn billing on for every test. Extra attributes are
		// placed before the closing tag, so passing "" still gives well-formed settings.
		assets.put("game.xml", ("<settings use_billing=\"true\" purchase_game_id=\"full\" " + attributes + "/>").getBytes());
		assets.put("game.pack", "bundled pack".getBytes());
		return assets;
	}
	
	@Test
	public void notPurchasedDownloadsTheLiteVersionOrUnpacksTheBundledPack() throws Exception {
		File served = Files.createTempDirectory("served").toFile();
		new File(served, "lite").mkdir();
		Files.write(new File(served, "lite/resources.pack").toPath(), "lite pack".getBytes());
		// The version file holds a version number and the MD5 of the served pack; its number 2
		// matches the bundled version.txt asset added below.
		Files.write(new File(served, "lite/version-lite.txt").toPath(), ("2 " + Device.md5("lite pack")).getBytes());
		GameServer server = new GameServer(served, 0);
		Map<String, byte[]> assets = billingAssets("download_link_lite=\"" + server.getLink() + "/lite\"");
		assets.put("version.txt", "2".getBytes());
		MainActivity activity = startBilling(assets);
		server.stop();
		
		assertEquals("CHECK_BILLING_SUPPORTED", market.requests.get(0).getString("BILLING_REQUEST"));
		assertTrue(InAppBilling.self().isBillingSupported());
		assertEquals(Arrays.asList("GET /lite/resources.pack", "GET /lite/version-lite.txt"), server.requests);
		assertEquals("lite pack", new String(Files.readAllBytes(new File(activity.getExternalFilesDir(), "game.pack").toPath())));
		
		// A relaunch with neither a lite link nor a version.txt is expected to unpack the bundled
		// pack over the downloaded one in the same files folder.
		activity = startBilling(billingAssets(""));
		assertEquals("bundled pack", new String(Files.readAllBytes(new File(activity.getExternalFilesDir(), "game.pack").toPath())));
	}
	
	@Test
	public void requestPurchaseOpensTheMarketScreenWhenBoundAndOnline() throws Exception {
		MainActivity activity = startBilling(billingAssets(""));
		
		assertTrue(InAppBilling.self().requestPurchase("gold"));
		Device.idle();
		// Index 0 holds the billing check made at launch, so the purchase request is expected at
		// index 1.
		Bundle request = market.requests.get(1);
		assertEquals("REQUEST_PURCHASE", request.getString("BILLING_REQUEST"));
		assertEquals("gold", request.getString("ITEM_ID"));
		assertEquals(MarketBillingService.ACTION_PURCHASE_SCREEN, shadowOf(activity).getNextStartedActivity().getAction());
		// the user leaves the market's screen unpaid: the market's response code is an error
		assertEquals(Arrays.asList("gold 1 on game"), engineEvents());
		
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, requestPurchase is expected to refuse at once and return false.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(InAppBilling.self().requestPurchase("gold"));
	}
	
	@Test
	public void marketBroadcastsReachTheEngineOnTheGameThread() throws Exception {
		startBilling(billingAssets(""));
		
		market.notifyPurchaseState("gold", 0);
		market.notifyPurchaseState("silver", 1);
		market.notifyPurchaseState("bronze", 2);
		// State 7 is outside PurchaseState, whose valueOf gives null for it, yet the engine is
		// still expected to receive an event for it.
		market.notifyPurchaseState("tin", 7);
		Device.idle();
		// The expected types show that the market's states are not passed on unchanged: 0 arrives
		// as 2, 1 as 0, 2 as 3 and 7 as 1.
		assertEquals(Arrays.asList("gold 2 on game", "silver 0 on game", "bronze 3 on game", "tin 1 on game"), engineEvents());
		Bundle notify = market.requests.get(1);
		assertEquals("GET_PURCHASE_INFORMATION", notify.getString("BILLING_REQUEST"));
		
		// Confirming the first notification and restoring transactions each add one request, which
		// are checked at indexes 5 and 6.
		InAppBilling.self().sendPurchaseDelivered(notify.getStringArray("NOTIFY_IDS")[0]);
		InAppBilling.self().restoreTransactions();
		Device.idle();
		Bundle confirm = market.requests.get(5);
		assertEquals("CONFIRM_NOTIFICATIONS", confirm.getString("BILLING_REQUEST"));
		// The confirmation must carry the same notification ids that the purchase-information
		// request carried.
		assertArrayEquals(notify.getStringArray("NOTIFY_IDS"), confirm.getStringArray("NOTIFY_IDS"));
		assertEquals("RESTORE_TRANSACTIONS", market.requests.get(6).getString("BILLING_REQUEST"));
		assertTrue(market.requests.get(6).containsKey("NONCE"));
	}
}
