/*
 * Robolectric tests that check the analytics through the messages logged under the FlurryAgent
 * tag. The session start and end must follow the launcher's lifecycle, and each named call must
 * log its event name.
 */
package com.telvinix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.telvinix.SnarkBusters.MainActivity;
import com.telvinix.flurry.FlurryAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {
	
	/**
	 * Collects the tag's messages in the order they were logged, so the assertions compare whole
	 * sequences.
	 */
	private static List<String> logged() {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FlurryAgent")) {
			messages.add(item.msg);
		}
		return messages;
	}
	
	@Test
	public void sessionRunsFromActivityStartToStopUnlessOtherMarkets() throws Exception {
		// setup() runs create, start and resume, so by this point the session-start line is
		// expected to be the only message.
		ActivityController<MainActivity> launcher = Robolectric.buildActivity(MainActivity.class).setup();
		assertEquals(Arrays.asList("session start, key PLACEHOLDER_FLURRY_KEY, location off"), logged());
		launcher.pause().stop();
		assertEquals("session end", logged().get(1));
		
		// Clearing the log makes the later emptiness check cover only the second launch.
		ShadowLog.clear();
		Map<String, byte[]> assets = new TreeMap<String, byte[]>();
		// With other_markets set in game.xml, the launcher is expected to log nothing over its
		// whole lifecycle; game.pack is supplied so that the loader has a pack to unpack.
		assets.put("game.xml", "<settings other_markets=\"true\"/>".getBytes());
		assets.put("game.pack", "pack".getBytes());
		Device.installAssets(assets);
		Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
		assertTrue(logged().isEmpty());
	}
	
	@Test
	public void eachEventReachesTheAnalyticsUnderItsName() {
		FlurryAgent.onMoreGames();
		FlurryAgent.onNewsletter();
		FlurryAgent.onRateIt();
		FlurryAgent.onRemindMeLater();
		FlurryAgent.onNoThanks();
		FlurryAgent.onStartPurchase("gold");
		FlurryAgent.onPurchaseCompleted("gold");
		FlurryAgent.onPurchaseScreenClose();
		assertEquals(Arrays.asList("event ButtonMoreGames", "event ButtonNewsletter", "event RateMenuRateIt", "event RateMenuLater",
				"event RateMenuNo", "event PurchaseScreenPurchase", "event PurchaseScreenSuccess", "event PurchaseScreenClose"), logged());
	}
}
