package appstore;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the app store's billing service, which can't be had here and is not rebuilt.
 * It answers unpaid: a product counts as owned only after a test's own call to setOwned.
 */
public final class Billing {

	private static final Set<String> sOwned = new HashSet<>();

	private Billing() {
	}

	public static boolean isOwned(Context context, String productId) {
		return sOwned.contains(productId);
	}

	/** For tests only: records a purchase, or takes it back. */
	public static void setOwned(String productId, boolean owned) {
		if (owned) sOwned.add(productId);
		else sOwned.remove(productId);
	}
}
