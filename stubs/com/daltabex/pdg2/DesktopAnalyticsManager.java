// Stand-in: the desktop has no analytics service; events are only logged.
package com.daltabex.pdg2;

import com.daltabex.pdg2.nativemanagers.IAnalyticsManager;

import java.util.HashMap;

public class DesktopAnalyticsManager implements IAnalyticsManager
{
	@Override
	public void logEvent(String event)
	{
		this.logEvent(event, null);
	}

	@Override
	public void logEvent(String event, HashMap<String,String> parameters)
	{
		Logger.log("Analytics: " + event + (parameters != null ? " " + parameters : ""));
	}

	@Override
	public void initialize()
	{
	}
}
