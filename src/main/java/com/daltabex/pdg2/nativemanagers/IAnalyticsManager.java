/*
 * Platform analytics contract for logging named events, with or without string key-value
 * parameters.
 */
package com.daltabex.pdg2.nativemanagers;

import java.util.HashMap;

public interface IAnalyticsManager 
{
	public static class EventParameter 
	{
	}
	
	public void logEvent(String event);
	public void logEvent(String event, HashMap<String,String> parameters);
	public void initialize();
}
