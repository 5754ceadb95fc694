// Stand-in: the desktop has no ad service. An ad is always ready, and showAd reports it begun and
// then watched to the end, so the reward paths run.
package com.daltabex.pdg2;

import com.daltabex.pdg2.nativemanagers.IAdManager;
import com.daltabex.pdg2.nativemanagers.IAdManagerListener;

public class DesktopAdManager implements IAdManager
{
	private IAdManagerListener _listener;

	@Override
	public void initialize()
	{
	}

	@Override
	public boolean isAdReady()
	{
		return true;
	}

	@Override
	public void preloadAd()
	{
	}

	@Override
	public void showAd(String location)
	{
		Logger.log("Ad stand-in: " + location + " watched");
		this._listener.adBegin(location);
		this._listener.adFinished(location, true);
	}

	@Override
	public void setListener(IAdManagerListener listener)
	{
		this._listener = listener;
	}
}
