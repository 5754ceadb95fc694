// Stand-in: the desktop has no achievement service. It keeps each achievement's progress and the
// achievement window prints them.
package com.daltabex.pdg2;

import com.daltabex.pdg2.nativemanagers.ISocialManager;
import com.daltabex.pdg2.utils.AchievementManager;

import java.util.LinkedHashMap;
import java.util.Map;

public class DesktopSocialManager implements ISocialManager
{
	private final LinkedHashMap<String, Float> _progress = new LinkedHashMap<String, Float>();

	@Override
	public void setAchievmentState(AchievementManager.Achievement achievement, float completion)
	{
		this._progress.put(achievement.getIdIos(), completion);
	}

	@Override
	public void openAchievementWindow()
	{
		Logger.log("Achievements:");
		for(Map.Entry<String, Float> entry : this._progress.entrySet())
		{
			Logger.log("  " + entry.getKey() + " " + Math.round(entry.getValue() * 100) + "%");
		}
	}

	@Override
	public void initialize()
	{
	}
}
