/*
 * Builds the game for Android, hands it the four Android platform managers before libGDX takes it
 * over with initialize, then passes on any link the activity was launched with.
 */
package com.daltabex.pdg2;

import android.os.Bundle;

import com.badlogic.gdx.backends.android.AndroidApplication;
import com.badlogic.gdx.backends.android.AndroidApplicationConfiguration;

/**
 * Android start: the game with the Android managers. A pdg://map/ link the activity was opened
 * with goes to openUrl after initialize.
 */
public class AndroidLauncher extends AndroidApplication
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DiscGame game = new DiscGame();
		game.setAdManager(new AndroidAdManager(this));
		game.setAnalyticsManager(new AndroidAnalyticsManager(this));
		game.setNativeCallManager(new AndroidNativeCallManager(this));
		game.setSocialManager(new AndroidSocialManager(this));
		initialize(game, new AndroidApplicationConfiguration());
		// getDataString is null for a launch without a data URI, such as one from the home screen,
		// so openUrl only ever sees a link.
		String url = getIntent().getDataString();
		if(url != null)
		{
			game.openUrl(url);
		}
	}
}
