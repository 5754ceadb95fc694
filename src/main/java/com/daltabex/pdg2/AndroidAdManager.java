package com.daltabex.pdg2;

import android.app.Activity;
import android.util.Log;

import com.daltabex.pdg2.nativemanagers.IAdManager;
import com.daltabex.pdg2.nativemanagers.IAdManagerListener;
import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Bridges Unity Ads to the game's ad interface. Only one reward key is held at a time, so the
 * finish callback reports the key of the most recent showAd call.
 */
public class AndroidAdManager implements IAdManager, IUnityAdsListener
{
	private Activity _activity;
	private IAdManagerListener _listener;
	private String _rewardKey;
	
	public AndroidAdManager(Activity activity)
	{
		_activity = activity;
	}
	
	@Override
	public void initialize()
	{
		System.out.println("#UnityAds init called");
	    
	   	boolean testMode = false;
	    UnityAds.initialize(_activity, "YOUR_UNITY_ADS_GAME_ID", this, testMode);
	 	UnityAds.setDebugMode(false);
	}
	
	@Override
	public void preloadAd()
	{
		System.out.println("UNITY ADS: preload ad");
	}
	
	@Override
	public void showAd(String adKey)
	{
		Log.i("PDG2", "Show ad: "+adKey);
		// Stored before showing so onUnityAdsFinish can tell the listener which reward was
		// watched.
		this._rewardKey = adKey;
		if(UnityAds.isReady())
		{
			UnityAds.show(_activity);
			// adBegin fires only when an ad was actually shown. When no ad is ready, the listener
			// hears nothing.
			_listener.adBegin(adKey);
		}
		else
		{
			Log.i("PDG2","Ad not ready");
		}
	}

	@Override
	public void setListener(IAdManagerListener adManagerListener) 
	{
		this._listener = adManagerListener;
	}

	@Override
	public boolean isAdReady() 
	{
		return UnityAds.isReady();
	}	
	
	public void changeActivity(Activity newActivity)
	{
	    this._activity = newActivity;
	}

	@Override
	public void onUnityAdsError(UnityAds.UnityAdsError error, String message) 
	{
		Log.w("PDG2","Unity ads error: "+error+ " "+message);
	}

	@Override
	public void onUnityAdsFinish(String placementId, UnityAds.FinishState result) 
	{
		Log.i("PDG2","Ad finished: "+_rewardKey);
		if(this._listener != null)
	    {
	    	// Only COMPLETED counts as success, so any other finish state reports false.
	    	this._listener.adFinished(_rewardKey, result == UnityAds.FinishState.COMPLETED);
	    }
	}

	@Override
	public void onUnityAdsReady(String placementId) 
	{
	}

	@Override
	public void onUnityAdsStart(String placementId) 
	{
	}
}
