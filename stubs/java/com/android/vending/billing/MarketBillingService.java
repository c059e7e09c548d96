/*
 * CHECK_BILLING_SUPPORTED always gets RESULT_OK here, whatever the request holds, where the market
 * can answer that billing is unavailable.
 */
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the market's in-app billing service (package com.android.vending): it answers the
 * app's billing requests and sends the market's broadcasts back. It answers unpaid: its purchase
 * screen is closed by the user at once, and an order reaches the app only through
 * notifyPurchaseState, which only a test calls.
 */
public class MarketBillingService extends IMarketBillingService.Stub {
	
	public static final String ACTION_PURCHASE_SCREEN = "com.android.vending.billing.PURCHASE";
	private static final int RESULT_OK = 0;
	private static final int RESULT_USER_CANCELED = 1;
	
	private final Context context;
	private long lastId = 0;
	// the orders made here, by notification id
	private final Map<String, JSONObject> orders = new LinkedHashMap<String, JSONObject>();
	// the requests that reached the market, for tests to read
	public final List<Bundle> requests = new ArrayList<Bundle>();
	
	public MarketBillingService(Context context) {
		this.context = context;
	}
	
	@Override
	public Bundle sendBillingRequest(Bundle request) {
		String type = request.getString("BILLING_REQUEST");
		System.out.println("market: " + type + " from " + request.getString("PACKAGE_NAME"));
		requests.add(request);
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("CHECK_BILLING_SUPPORTED".equals(type)) {
			return response;
		}
		long requestId = ++lastId;
		response.putLong("REQUEST_ID", requestId);
		if ("REQUEST_PURCHASE".equals(type)) {
			Intent screen = new Intent(ACTION_PURCHASE_SCREEN).putExtra("ITEM_ID", request.getString("ITEM_ID"));
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getActivity(context, (int) requestId, screen, PendingIntent.FLAG_IMMUTABLE));
			// The market sends the response code only after the user acts on its purchase screen;
			// this sends USER_CANCELED at once.
			sendResponseCode(requestId, RESULT_USER_CANCELED);
			return response;
		}
		String[] ids = request.getStringArray("NOTIFY_IDS");
		if ("CONFIRM_NOTIFICATIONS".equals(type)) {
			for (String id : ids) {
				orders.remove(id);
			}
		} else if ("GET_PURCHASE_INFORMATION".equals(type) || "RESTORE_TRANSACTIONS".equals(type)) {
			JSONArray list = new JSONArray();
			for (Map.Entry<String, JSONObject> order : orders.entrySet()) {
				if (ids == null || Arrays.asList(ids).contains(order.getKey())) {
					list.put(order.getValue());
				}
			}
			try {
				String signedData = new JSONObject().put("nonce", request.getLong("NONCE")).put("orders", list).toString();
				// The signature here is empty, while the market signs inapp_signed_data.
				send(new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
						.putExtra("inapp_signed_data", signedData).putExtra("inapp_signature", ""));
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
		}
		sendResponseCode(requestId, RESULT_OK);
		return response;
	}
	
	/**
	 * Has the market notify the app of an order of the item in the given purchase state
	 */
	public void notifyPurchaseState(String itemId, int purchaseState) throws JSONException {
		String notificationId = String.valueOf(++lastId);
		orders.put(notificationId, new JSONObject().put("notificationId", notificationId)
				.put("productId", itemId).put("purchaseState", purchaseState));
		send(new Intent("com.android.vending.billing.IN_APP_NOTIFY").putExtra("notification_id", notificationId));
	}
	
	private void sendResponseCode(long requestId, int responseCode) {
		send(new Intent("com.android.vending.billing.RESPONSE_CODE")
				.putExtra("request_id", requestId).putExtra("response_code", responseCode));
	}
	
	private void send(Intent broadcast) {
		context.sendBroadcast(broadcast.setPackage(context.getPackageName()));
	}
}
