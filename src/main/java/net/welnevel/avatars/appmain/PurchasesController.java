package net.welnevel.avatars.appmain;

import android.app.Activity;

import appstore.Billing;

/**
 * Asks the app store's billing whether the no-ads product was bought.
 */
public class PurchasesController {

	static final String NO_ADS = "no_ads";
	private final Activity mActivity;

	public PurchasesController(Activity activity) {
		mActivity = activity;
	}

	public boolean noAdsPurchased() {
		return Billing.isOwned(mActivity, NO_ADS);
	}
}
