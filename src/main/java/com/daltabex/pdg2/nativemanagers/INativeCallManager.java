/*
 * Platform services contract: opening links, sharing text, locale and audio-extension queries,
 * logging at three levels, and reporting the BuildTarget the game runs on (Desktop, Android or
 * iOSRvm).
 */
package com.daltabex.pdg2.nativemanagers;

public interface INativeCallManager 
{
	static enum BuildTarget
	{
		Desktop,
		Android,
		iOSRvm
	}
    
    public void openLink(String urlString);
    public void share(String message);
    public String getCurrentLocale();
    public String getAudioEffectExtension();
    public void log(String message);
    public void logError(String message);
    public void logWarning(String message);
    public BuildTarget getBuildTarget();
    public void initialize();
}
