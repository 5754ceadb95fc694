// Stand-in for the GameAnalytics SDK (not served here): design events are logged, not sent.
package com.gameanalytics.sdk;

import android.app.Activity;
import android.util.Log;

public final class GameAnalytics
{
	private static final String TAG = "GameAnalytics";

	private GameAnalytics()
	{
	}

	/**
	 * The activity and both keys are ignored here; the real SDK uses them to start its session.
	 */
	public static void initializeWithGameKey(Activity activity, String gameKey, String secretKey)
	{
		Log.i(TAG, "initialized");
	}

	public static void addDesignEventWithEventId(String eventId)
	{
		Log.i(TAG, "design event " + eventId);
	}

	public static void addDesignEventWithEventId(String eventId, double value)
	{
		Log.i(TAG, "design event " + eventId + " value " + value);
	}
}
