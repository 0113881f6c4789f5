package com.unity3d.ads;

/** Stand-in for the ads SDK's load listener (see UnityAds). */
public interface IUnityAdsLoadListener {
	void onUnityAdsAdLoaded(String placementId);

	void onUnityAdsFailedToLoad(String placementId, UnityAds.UnityAdsLoadError error, String message);
}
