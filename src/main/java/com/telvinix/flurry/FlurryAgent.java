/*
 * A thin static wrapper over the Flurry Android SDK that starts a session with an API key read
 * from the application's manifest meta-data, ends that session, and logs events with fixed names
 * for menu buttons and purchase screens.
 */
package com.telvinix.flurry;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

public class FlurryAgent {	
	
	/**
	 * Reads FLURRY_SDK_API_KEY from the application meta-data and throws NameNotFoundException if
	 * the package cannot be found.
	 */
	private static String getFlurryKey(Context context) throws PackageManager.NameNotFoundException{
		// get API key from AndroidManifest.xml
		ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
		Bundle bundle = ai.metaData;
		return bundle.getString("FLURRY_SDK_API_KEY");
	}
	
	// basic events
	public static void onStartSession (Context context){
		// Location reporting is switched off before the session starts. Any exception from the key
		// lookup or the session start is caught and logged with the same missing-key message.
		try {
			com.flurry.android.FlurryAgent.setReportLocation(false);
			com.flurry.android.FlurryAgent.onStartSession(context, getFlurryKey(context));
		} catch (Exception e) {
			Log.e(context.getPackageName(), "FLURRY_SDK_API_KEY not found in AndroidManifest.xml");
		}
	}
	
	public static void onEndSession (Context context){
	    com.flurry.android.FlurryAgent.onEndSession(context);
	}
	
	// new events
	public static void onMoreGames(){
		// Each event method sends one constant event name with no parameters.
		com.flurry.android.FlurryAgent.onEvent ("ButtonMoreGames");
	}
	
	public static void onNewsletter(){
		com.flurry.android.FlurryAgent.onEvent ("ButtonNewsletter");
	}
	
	public static void onRateIt(){
		com.flurry.android.FlurryAgent.onEvent ("RateMenuRateIt");
	}
	
	public static void onRemindMeLater(){
		com.flurry.android.FlurryAgent.onEvent ("RateMenuLater");	
	}
	
	public static void onNoThanks(){
		com.flurry.android.FlurryAgent.onEvent ("RateMenuNo");	
	}
	
	public static void onStartPurchase(String aPurchaseID){		
		com.flurry.android.FlurryAgent.onEvent ("PurchaseScreenPurchase");
	}
	
	public static void onPurchaseCompleted(String aPurchaseID){
		com.flurry.android.FlurryAgent.onEvent ("PurchaseScreenSuccess");
	}
	
	public static void onPurchaseScreenClose(){
		com.flurry.android.FlurryAgent.onEvent ("PurchaseScreenClose");
	}
}
