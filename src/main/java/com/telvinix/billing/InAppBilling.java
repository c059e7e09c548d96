/*
 * Wraps the legacy Market in-app billing service (API version 1) for a game whose logic runs in
 * native code. onStart binds to the Market service, and the connection callback stores the binder
 * and asks whether billing is supported; these flags gate requestPurchase. Outgoing requests are
 * built by makeBillingRequestBundle and sent through the binder, often inside runnables handed to
 * MainActivity.post. Accepted request ids are recorded per item in itemsPurchaseRequests so later
 * response codes can be matched to an item. Every outcome reaches native code as an integer event
 * posted to the game thread through onPurchaseEvent.
 */
package com.telvinix.billing;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.telvinix.sf.MainActivity;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling{
	
	// main object
	private static InAppBilling self = null;
	
	/**
	 * Returns the single instance created in the static initializer; the private constructor stops
	 * others from being made, so all callers share the same flags, service handle and request map.
	 */
	public static InAppBilling self () {
		return self;
	}
	static{
		self = new InAppBilling();
	}
	private InAppBilling (){
	}
	
	// constants to notify game code
	private final int PURCHASE_EVENT_CANCEL = 0;
	/**
	 * Together with PURCHASE_EVENT_CANCEL (0), these are the type values passed to
	 * onPurchaseEvent, so native code must read the same numbers the same way.
	 */
	private final int PURCHASE_EVENT_ERROR = 1;
	private final int PURCHASE_EVENT_PURCHASE = 2;
	private final int PURCHASE_EVENT_REFUND = 3;
	
	// billing
    private IMarketBillingService marketService;
    /**
     * Written by the connection callback after the CHECK_BILLING_SUPPORTED request and read
     * through isBillingSupported under the instance lock.
     */
    private boolean billingSupported = false;
    /**
     * Kept so that onStop can unbind the same connection object that onStart bound.
     */
    private BillingServiceConnection connection;

    // service
    private boolean serviceAvailable = false;
    
    // save pairs item <-> requestId
    private HashMap<String, ArrayList<Long>> itemsPurchaseRequests = new HashMap<String, ArrayList<Long>>();   
    
    /**
     * Implemented natively; in this class it is called only from postPurchaseEventToGameThread,
     * always with one of the PURCHASE_EVENT_ codes.
     */
    private static native void onPurchaseEvent(String purchaseId, int type);
    
    public static native boolean isItemPurchased(String purchaseId, String purchaseType);
    
    /**
     * Shared generator for request nonces; onInAppNotify draws from it, while restoreTransactions
     * creates its own.
     */
    private static final SecureRandom RANDOM = new SecureRandom();
    
    /**
     * Binds explicitly to the Market package's billing service with BIND_AUTO_CREATE.
     * bindService's result only says whether the bind was started, so serviceAvailable can be true
     * before onServiceConnected has set marketService.
     */
    public void onStart() {
    	connection = new BillingServiceConnection();
    	boolean available = MainActivity.self().bindService(
    			new Intent("com.android.vending.billing.MarketBillingService.BIND").setPackage("com.android.vending"), connection, Context.BIND_AUTO_CREATE);
    	setServiceAvailable(available);
    	// Publishes this instance through BillingReceiver.billing; onStop sets it back to null.
    	BillingReceiver.billing = this;
    }
    
    /**
     * Must be paired with an earlier onStart, which creates the connection that is unbound here.
     */
    public void onStop() {
    	MainActivity.self().unbindService(connection);
    	BillingReceiver.billing = null;
    }
	
	/**
	 * The is/set accessors all lock on this instance so that flags written from the service
	 * connection callbacks are seen by the request methods.
	 */
	public boolean isBillingSupported() {
		synchronized (this) {
			return billingSupported;
		}
	}

	public boolean isServiceAvailable() {
		synchronized (this) {
			return serviceAvailable;
		}
	}
	
	/**
	 * True once onServiceConnected has stored a non-null binder, and until onServiceDisconnected
	 * clears it.
	 */
	public boolean isServiceConnected() {
		synchronized (this) {
			return marketService != null;
		}
	}

	/**
     * Request to restore all transactions.
     */
	public void restoreTransactions() {
		// The request is built and sent inside a runnable handed to MainActivity.post rather than
		// on the caller's thread, and its nonce comes from a fresh SecureRandom.
		MainActivity.post(new Runnable() {
			public void run() {
				long nonce = new SecureRandom().nextLong();
				Bundle request = makeBillingRequestBundle("RESTORE_TRANSACTIONS");
				request.putLong("NONCE", nonce);
				try {
					// the response is not used
					marketService.sendBillingRequest(request);
				} catch (RemoteException e) {
				}
			}
		});
	}

    /**
     * Asks the Market for details of one notification id, passed in as item, and does nothing if
     * the binder is not connected. A RemoteException or a non-OK response code becomes an error
     * event for item. Otherwise the returned REQUEST_ID is recorded against item so that
     * onResponseCode can resolve it later.
     */
    public void onInAppNotify(final String item) {
        if (isServiceConnected()) {
	        Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
	        long nonce = RANDOM.nextLong();
	        request.putLong("NONCE", nonce);
	        request.putStringArray("NOTIFY_IDS", new String[] { item });
	        Bundle response;
	        try {
	            response = marketService.sendBillingRequest(request);
	        } catch (RemoteException e) {
	        	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
	        	return;
	        }
	        // check if purchase information was successfully requested
	        int responseCodeIndex = response.getInt("RESPONSE_CODE");
	        // The Market returns the code as an integer, which is matched against the position of
	        // RESULT_OK in MarketConstants.ResponseCode, so that enum's order must follow the
	        // Market's numbering.
	        if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
	        	// error
	        	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
	        } else{
		        long requestId = response.getLong("REQUEST_ID");
		        addRequest(item, requestId);
	        }
        }
    }

    // purchase state message from Market
    public void onPurchaseStateChanged(String signedData, String signature) {
    	// A missing orders array leaves numTransactions at 0, so no event is posted; JSON that
    	// cannot be parsed returns without any event.
    	if (signedData == null) {
    		return;
        }
        JSONArray jTransactionsArray = null;
        int numTransactions = 0;
        try {
            JSONObject jObject = new JSONObject(signedData);
            jTransactionsArray = jObject.optJSONArray("orders");
            if (jTransactionsArray != null) {
                numTransactions = jTransactionsArray.length();
            }
        } catch (JSONException e) {
            return;
        }
        // Each order yields exactly one event for its productId. A JSONException on any order
        // stops the loop, so later orders get no event while earlier ones have already been
        // posted.
        for (int i = 0; i < numTransactions; i++) {
            try {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                    
                int purchaseStateIndex = jElement.getInt("purchaseState");
                // The integer state is mapped through MarketConstants.PurchaseState.valueOf.
                // PURCHASED, REFUNDED and CANCELED map to their own events, and any other result
                // maps to an error event.
                MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(purchaseStateIndex);
                String productId = jElement.getString("productId");

                if (purchaseState == MarketConstants.PurchaseState.PURCHASED) {
                	postPurchaseEventToGameThread(productId, PURCHASE_EVENT_PURCHASE);
                } else if (purchaseState == MarketConstants.PurchaseState.REFUNDED) {
                	postPurchaseEventToGameThread(productId, PURCHASE_EVENT_REFUND);
                } else if (purchaseState == MarketConstants.PurchaseState.CANCELED) {
                	postPurchaseEventToGameThread(productId, PURCHASE_EVENT_CANCEL);
                } else{
                	postPurchaseEventToGameThread(productId, PURCHASE_EVENT_ERROR);
                }
                
            } catch (JSONException e) {
                return;
            }
        }
    }
   
    // delete request
    public void onResponseCode(long requestId, int responseCodeIndex) {        
        // retrieve item name by requestId
        String item = getItemByRequestId(requestId);
        // Response codes for ids that addRequest never recorded are ignored. For a recorded id, a
        // non-OK code posts an error for its item, and in every case the id is then dropped, so
        // each id is matched at most once.
        if(item != null){
	        if(responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()){
	        	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
	        }
	        removeRequest(item, requestId);
        }
    }
    
    // Send purchase request to Market
    public boolean requestPurchase (final String item) {
    	// Returns false without queuing anything unless the service was bound, the binder is
    	// connected, billing was reported as supported and a network is active. A true result only
    	// means the request was queued; the outcome arrives later as an event.
    	if(!isServiceAvailable() || !isServiceConnected() || !isBillingSupported() || !isOnline()) { return false; }
    	MainActivity.post(new Runnable() {
			public void run() {
		        Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
		        request.putString("ITEM_ID", item);
		        Bundle response;
		        try {
		            response = marketService.sendBillingRequest(request);
		        } catch (RemoteException e) {
		        	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
		        	return;
		        }
		        int responseCodeIndex = response.getInt("RESPONSE_CODE");
		        if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal()) {
		        	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
		        } else {
		            try {
		                // On an OK code, the PendingIntent under PURCHASE_INTENT is started as an
		                // intent sender from MainActivity. The request id is recorded only after a
		                // successful launch, so a failed launch leaves no entry.
		                PendingIntent pendingIntent = response.getParcelable("PURCHASE_INTENT");
		                Intent intent = new Intent();
		                MainActivity.self().startIntentSender(pendingIntent.getIntentSender(), intent, 0, 0, 0);
		            } catch (IntentSender.SendIntentException e) {
		            	postPurchaseEventToGameThread(item, PURCHASE_EVENT_ERROR);
		                return;
		            }
		            // write request to store item
			        long requestId = response.getLong("REQUEST_ID");
			        addRequest(item, requestId);
		        }
			}
    	});
        return true;
    }

    /**
     * Queues a CONFIRM_NOTIFICATIONS request for one notification id. Remote errors are ignored,
     * and the method returns true whether or not the request gets sent.
     */
    public boolean sendPurchaseDelivered (final String item) {
    	
    	MainActivity.post(new Runnable() {
			public void run() {
		        // confirm purchase notification
		        Bundle confirmReq = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");
		        confirmReq.putStringArray("NOTIFY_IDS", new String[] { item });
		        try {
		            marketService.sendBillingRequest(confirmReq);
				} catch (RemoteException e) {
				}
			}
		});
        return true;
    }
    
    /**
     * Keeps one list of request ids per item, creating it on first use. An id already in that
     * item's list is logged under tag s14 and not added again, so each list holds distinct ids;
     * for example, addRequest("gold", 7) twice leaves [7] for gold.
     */
    private void addRequest(String item, Long requestId){
    	if(!itemsPurchaseRequests.containsKey(item)){
    		ArrayList<Long> startValues = new ArrayList<Long>();
    		itemsPurchaseRequests.put(item, startValues);
    	}
    	ArrayList<Long> requests = itemsPurchaseRequests.get(item);
    	if(requests.contains(requestId)){
    		Log.e ("s14", "Duplicate requests. Item: " + item + "  request: " + requestId.toString());
    	} else{
    		requests.add(requestId);
    	}
    }
    
    /**
     * Searches every item's list in turn and returns the first item holding requestId, or null
     * when none does; equals compares the boxed longs by value.
     */
    private String getItemByRequestId(Long requestId){
    	for (Map.Entry<String, ArrayList<Long>> itemRequests : itemsPurchaseRequests.entrySet()) {
    		for(Long request : itemRequests.getValue()){
    			if(request.equals(requestId)){
    				return itemRequests.getKey();
    			}
     		}
    	}
    	return null;
    }
    
    /**
     * Because remove is called with a Long object, it removes by value rather than by index; a
     * missing item or id is only logged.
     */
    private void removeRequest(String item, Long requestId){
    	if(itemsPurchaseRequests.containsKey(item)){
    		ArrayList<Long> requests = itemsPurchaseRequests.get(item);
        	if(requests.contains(requestId)){
            	requests.remove(requestId);
        	} else {
		    	// There is no requests... error
		        Log.e ("s14", "Request not found. Item: " + item + "  request: " + requestId.toString());
        	}
    	} else{
	    	// There is no requests... error
	        Log.e ("s14", "Request not found. Item: " + item + "  request: " + requestId.toString());
    	}
    }
    
    public void setBillingSupported(boolean billingSupported) {
    	synchronized (this) {
			this.billingSupported = billingSupported;
		}
    }
    
    public void setMarketService(IMarketBillingService marketService) {
    	synchronized (this) {
			this.marketService = marketService;
		}
	}
    
    public void setServiceAvailable(boolean serviceAvailable) {
    	synchronized (this) {
			this.serviceAvailable = serviceAvailable;
		}
	}
    
    /**
     * A null active network counts as offline; otherwise the network must be connected or
     * connecting.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
            (ConnectivityManager) MainActivity.self().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    /**
     * Every request carries its type, API version 1 and this app's package name; callers then add
     * NONCE, ITEM_ID or NOTIFY_IDS as the request type needs.
     */
    private Bundle makeBillingRequestBundle(String type) {
		// create request bundle
    	Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", type);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", MainActivity.self().getPackageName());
		return request;
    }
    
    /**
     * Events are handed to MainActivity.gameThread so that onPurchaseEvent runs there; when
     * gameThread is null, the event is dropped without notice.
     */
    private void postPurchaseEventToGameThread(final String item, final int type) {
    	// call back into native code on the game thread
    	if(MainActivity.gameThread != null){
    		MainActivity.gameThread.post (new Runnable() { public void run() {
    			onPurchaseEvent (item, type);
    		}});
    	}
    }
	
	
	/*
     * 
     * Billing Connection
     * 
     */
    private final class BillingServiceConnection implements ServiceConnection {

        /**
         * Wraps the binder, then at once sends CHECK_BILLING_SUPPORTED. billingSupported becomes
         * true only when the response code equals RESULT_OK's ordinal, and a null binder or a
         * RemoteException leaves it false.
         */
        public void onServiceConnected(ComponentName name, IBinder service) {
        	setMarketService(IMarketBillingService.Stub.asInterface(service));
        	
            // check if billing is supported.
            if(marketService == null){
            	setBillingSupported(false);
            	return;	
            }
            
            Bundle request = makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response;
            try {
                response = marketService.sendBillingRequest(request);
            } catch (RemoteException e) {
                setBillingSupported(false);
                return;
            }
            int responseCodeIndex = response.getInt("RESPONSE_CODE");
            setBillingSupported(responseCodeIndex == MarketConstants.ResponseCode.RESULT_OK.ordinal());
        }

        /**
         * Clearing the binder makes isServiceConnected false, so requestPurchase refuses new
         * requests; billingSupported keeps its last value.
         */
        public void onServiceDisconnected(ComponentName name) {
        	setMarketService(null);
        }
    }
}
