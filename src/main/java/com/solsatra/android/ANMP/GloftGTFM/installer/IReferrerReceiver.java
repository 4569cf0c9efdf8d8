/*
 * Takes a broadcast's "referrer" extra, parses it as a URI and keeps the text after "referrer=" in
 * its query. It stores that text in the private "GTRacingTInfo" preferences. getReferrer(Context)
 * reads the stored text back, returning "" for a null context or before any broadcast.
 */
package com.solsatra.android.ANMP.GloftGTFM.installer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.net.URI;

public class IReferrerReceiver extends BroadcastReceiver {
	private static String referrerKey = "referrer";
	private static String rsendReferrerKey = "rsend_referrer";
	public static String getReferrer(Context context)
	{	
		if (context != null) {
			SharedPreferences refPref = context.getSharedPreferences("GTRacingTInfo", Context.MODE_PRIVATE);
			return refPref.getString(referrerKey, "");
		}else{
			return "";
		}
	}
		
	private static String getReferrer(String referrer)
	{
		String referrerValue = null;
		try{	
			// For a query of "referrer=abc", index 1 gives "abc". A null extra, a bad URI, a
			// missing query or a missing marker throws, and the result becomes null.
			referrerValue = new URI(referrer).getQuery().split("referrer=")[1];
		}
		catch (Exception exp)
		{	
			referrerValue = null;
		}
		return referrerValue;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {				
		String referrer = intent.getStringExtra(referrerKey);
		String rsendReferrer = getReferrer(referrer);
		SharedPreferences refPref = context.getSharedPreferences("GTRacingTInfo", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = refPref.edit();
		
		if (rsendReferrer != null) {
			editor.putString(referrerKey, rsendReferrer);
			editor.commit();		
		}else {
			editor.putString(referrerKey, "");
			editor.commit();
		}
	
		
	}
}
