package com.unity3d.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the rewarded-ads SDK, which no registry here serves; an ad service is not rebuilt.
 * It shows no ad: initialising needs a game ID, a load makes the placement ready, and show tells
 * the listeners that the ad finished COMPLETED unless a test's own call picks another outcome.
 */
public final class UnityAds {

	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { INITIALIZE_FAILED }

	public enum UnityAdsLoadError { INITIALIZE_FAILED }

	private static final List<IUnityAdsListener> sListeners = new ArrayList<>();
	private static final Set<String> sReady = new HashSet<>();
	private static boolean sInitialized;
	private static FinishState sNextFinish = FinishState.COMPLETED;

	private UnityAds() {
	}

	public static void addListener(IUnityAdsListener listener) {
		sListeners.add(listener);
	}

	public static void removeListener(IUnityAdsListener listener) {
		sListeners.remove(listener);
	}

	public static void initialize(Context context, String gameId, boolean testMode) {
		sInitialized = gameId != null && !gameId.isEmpty();
		if (!sInitialized) {
			for (IUnityAdsListener l : sListeners)
				l.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, "No game ID");
		}
	}

	/** Answers on the main thread, after the caller has returned, as a load over the network does. */
	public static void load(final String placementId, final IUnityAdsLoadListener listener) {
		final boolean loaded = sInitialized;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (loaded) {
					sReady.add(placementId);
					listener.onUnityAdsAdLoaded(placementId);
				} else {
					listener.onUnityAdsFailedToLoad(placementId, UnityAdsLoadError.INITIALIZE_FAILED, "Not initialised");
				}
			}
		});
	}

	public static boolean isReady(String placementId) {
		return sReady.contains(placementId);
	}

	public static void show(Activity activity, String placementId) {
		sReady.remove(placementId);
		FinishState result = sNextFinish;
		sNextFinish = FinishState.COMPLETED;
		for (IUnityAdsListener l : sListeners)
			l.onUnityAdsStart(placementId);
		for (IUnityAdsListener l : sListeners)
			l.onUnityAdsFinish(placementId, result);
	}

	/** For tests only: the outcome of the next show. */
	public static void setNextFinishState(FinishState result) {
		sNextFinish = result;
	}

	/** For tests only: forgets the listeners, ready placements and initialisation. */
	public static void reset() {
		sListeners.clear();
		sReady.clear();
		sInitialized = false;
		sNextFinish = FinishState.COMPLETED;
	}
}
