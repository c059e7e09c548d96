/*
 * Enums whose ordinals match the integer codes the market sends, so an int from a broadcast maps
 * to a constant by its position.
 */
package com.telvinix.billing;

/**
 * The market's codes, each at the ordinal that the market sends for it.
 */
public class MarketConstants {
	
	// response codes of billing requests and of the RESPONSE_CODE broadcast
	public enum ResponseCode {
		RESULT_OK
	}
	
	// purchase states of the orders in the PURCHASE_STATE_CHANGED broadcast
	public enum PurchaseState {
		PURCHASED,
		CANCELED,
		REFUNDED;
		
		// null for a state that the market does not define
		public static PurchaseState valueOf(int index) {
			PurchaseState[] values = values();
			// Codes out of range, such as -1 or 7, give null instead of an exception.
			if (index < 0 || index >= values.length) {
				return null;
			}
			return values[index];
		}
	}
}
