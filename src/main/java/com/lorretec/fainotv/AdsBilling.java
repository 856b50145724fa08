/*
 * Handles a single in-app product through IabHelper. purchase() starts the purchase flow, and a
 * successful purchase of the matching SKU leads to consumeItem(). consumeItem() queries the
 * inventory, the purchase held for that SKU is consumed, and after a successful consume the
 * purchase JSON and its signature are posted with the device token on a background task. When the
 * post finishes, the channel list reload timer is reset, the list is invalidated and MainActivity
 * is started. mHelper is public and is not assigned here, so it must be set up before purchase()
 * or consumeItem() runs.
 */
package com.lorretec.fainotv;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.lorretec.fainotv.util.IabHelper;
import com.lorretec.fainotv.util.IabResult;
import com.lorretec.fainotv.util.Inventory;
import com.lorretec.fainotv.util.Purchase;

import java.io.UnsupportedEncodingException;

public class AdsBilling {
	FainoCore core = null;
	public AdsBilling(FainoCore core) {

		this.core = core;
	}

	// IN APP BILLING DATA
	public IabHelper mHelper;
	String purchase_id = "com.lorretec.fainotv.ads";

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			// Failed or cancelled purchases end here; purchase is only read on success.
			if (!result.isFailure()) {
				if (purchase.getSku().equals(purchase_id)) {
					consumeItem();
				}
			}
		}
	};

	IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

		@Override
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.i("FAINOINAPP", "onQueryInventoryFinished");
			if (result.isFailure()) {
				Log.i("FAINOINAPP", "failure");
			} else {
				Log.i("FAINOINAPP", "ok - purhase");
				// The purchase is taken from the inventory for purchase_id, so an item bought
				// earlier but never consumed is consumed here too.
				mHelper.consumeAsync(inventory.getPurchase(purchase_id),
						mConsumeFinishedListener);
			}

		}
	};

	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result) {
			Log.i("FAINOINAPP", "onConsumeFinished");
			if (result.isSuccess()) {
				Log.i("FAINOINAPP", "success ");

				String originalJson = purchase.getOriginalJson();
				String signature = purchase.getSignature();
				// The signature goes in the query string, while PostJSON sends the original
				// purchase JSON as the UTF-8 request body.
				String url = "http://tvapp.tvservice.example/tv_v5/ChanSubscribe_android.php?id="
						+ FainoCore.deviceToken + "&sig=" + signature;

				new PostJSON().execute(url, originalJson);
			} else {
				Log.i("FAINOINAPP", "error");
			}

		}
	};

	public void consumeItem() {
		Log.i("FAINOINAPP", "consumeItem");
		mHelper.queryInventoryAsync(mReceivedInventoryListener);
	}

	public void purchase(){		
		// 10001 is the request code for the purchase flow, and the outcome comes back through
		// mPurchaseFinishedListener.
		mHelper.launchPurchaseFlow(core.getTopActivity(), purchase_id, 10001, mPurchaseFinishedListener, "mypurchasetoken");
	}

	class PostJSON extends AsyncTask<String, Integer, Long> {

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			// This runs on the UI thread whatever the post did, because doInBackground returns
			// null in every case.
			core.resetChannelListReloadTimer();
			core.invalidateChannelList();
			Intent intent = new Intent(core.getTopActivity(),
					MainActivity.class);
			core.getTopActivity().startActivity(intent);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Long doInBackground(String... arg0) {
			String u = arg0[0];
			String j = arg0[1];
			try {
				// The result of webPost is not checked.
				Util.webPost(u, j.getBytes("UTF-8"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
}
