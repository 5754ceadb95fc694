package com.daltabex.pdg2;

import android.app.Activity;

import com.gameanalytics.sdk.GameAnalytics;
import com.daltabex.pdg2.nativemanagers.IAnalyticsManager;

import java.util.HashMap;

public class AndroidAnalyticsManager implements IAnalyticsManager
{
	private Activity _activity;
	
	public AndroidAnalyticsManager(Activity activity)
	{
		_activity = activity;
	}
	@Override
	public void initialize()
	{
		GameAnalytics.initializeWithGameKey(_activity, "YOUR_GAMEANALYTICS_GAME_KEY", "YOUR_GAMEANALYTICS_SECRET_KEY");
	}

	/**
	 * A "value" parameter becomes the numeric design-event value, and an unparsable value is sent
	 * as 0. All other parameters are ignored.
	 */
	@Override
	public void logEvent(String eventName, HashMap<String,String> parameters) 
	{
		if (parameters != null && parameters.containsKey("value")) 
		{
			try
			{
				GameAnalytics.addDesignEventWithEventId(eventName, Float.parseFloat(parameters.get("value")));
			}
			catch(NumberFormatException e)
			{
				GameAnalytics.addDesignEventWithEventId(eventName, 0.0);
			}
		}
		else
		{
			GameAnalytics.addDesignEventWithEventId(eventName);
		}
	}

	@Override
	public void logEvent(String eventName) 
	{
		// A null map takes the plain event branch, with no value.
		this.logEvent(eventName, null);
	}

}
