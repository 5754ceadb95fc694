// Stand-in for the Unity Ads SDK (not served here). Nothing is fetched or shown: once initialized
// an ad is ready, and show reports a start, then a finish watched to the end, on the main thread.
package com.unity3d.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public final class UnityAds
{
	public enum FinishState { ERROR, SKIPPED, COMPLETED }

	public enum UnityAdsError { NOT_INITIALIZED }

	private static final String PLACEMENT = "rewardedVideo";
	private static IUnityAdsListener _listener;

	private UnityAds()
	{
	}

	public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode)
	{
		_listener = listener;
		listener.onUnityAdsReady(PLACEMENT);
	}

	public static void setDebugMode(boolean debugMode)
	{
	}

	public static boolean isReady()
	{
		return _listener != null;
	}

	public static void show(Activity activity)
	{
		final IUnityAdsListener listener = _listener;
		if(listener == null)
		{
			return;
		}
		// Like the real service, the callbacks come later, after show has returned.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			@Override
			public void run()
			{
				listener.onUnityAdsStart(PLACEMENT);
				listener.onUnityAdsFinish(PLACEMENT, FinishState.COMPLETED);
			}
		});
	}
}
