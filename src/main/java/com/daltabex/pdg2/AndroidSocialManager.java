package com.daltabex.pdg2;

import android.app.Activity;

import com.daltabex.pdg2.nativemanagers.ISocialManager;
import com.daltabex.pdg2.utils.AchievementManager;

/**
 * Every method is empty here, so achievement progress and the achievement window do nothing on
 * this platform.
 */
public class AndroidSocialManager implements ISocialManager
{
	private Activity _activity;

	public AndroidSocialManager(Activity activity)
	{
		_activity = activity;
	}

	@Override
	public void initialize()
	{
	}
	@Override
	public void setAchievmentState(AchievementManager.Achievement achievement, float newProgress)
	{
	}
	
	@Override
	public void openAchievementWindow()
	{
	}
}
