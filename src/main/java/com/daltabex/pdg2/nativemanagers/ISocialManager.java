/*
 * Platform social contract: report an achievement's completion value and open the achievement
 * window.
 */
package com.daltabex.pdg2.nativemanagers;

import com.daltabex.pdg2.utils.AchievementManager;

public interface ISocialManager 
{
	public void setAchievmentState(AchievementManager.Achievement achievement, float completion);
	public void openAchievementWindow();
	public void initialize();
}
