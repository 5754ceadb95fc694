/*
 * Keeps a fixed list of tiered achievements, each tied to a counter type and a required count, and
 * turns a raw counter value into progress per achievement. The constructor builds the whole list.
 * setAchivementValue then hands a progress fraction for every entry of the given type to the
 * ISocialManager, and reports nothing when that manager is null.
 */
package com.daltabex.pdg2.utils;

import com.daltabex.pdg2.nativemanagers.ISocialManager;

import java.util.ArrayList;

public class AchievementManager {
	public enum AchievementType {DISCS_COLLECTED, HOLES_CREATED, COURSES_CREATED, HOLES_SHARED, BIRDIES, EAGLES, ALBATROSSES, HOLE_IN_ONES, NEGATIVE_SCORE};
	/**
	 * Non-static inner class, so each instance belongs to an AchievementManager. The social
	 * manager receives the whole object, not only its id string.
	 */
	public class Achievement {
		private AchievementType _type;
		private int _requirement;
		private String _idIos;
		private String _idAndroid;
		
		public Achievement(AchievementType type, int requirement, String idIos) {
			// Leaves the Android id null.
			this(type, requirement, idIos, null);
		}
		public Achievement(AchievementType type, int requirement, String idIos, String idAndroid) {
			_type = type;
			_requirement = requirement;
			_idIos = idIos;
			_idAndroid = idAndroid;
		}
		public String getIdIos() {
			return _idIos;
		}
	}
	private ISocialManager _socialManager;
	private ArrayList<Achievement> _achievements;
	
	public AchievementManager(ISocialManager socialManager) {
		_achievements = new ArrayList<Achievement>();
		_socialManager = socialManager;
		_achievements.add(new Achievement(AchievementType.DISCS_COLLECTED, 3, "com.example.pixeldiscgolf2.expertcollector"));
		_achievements.add(new Achievement(AchievementType.DISCS_COLLECTED, 10, "com.example.pixeldiscgolf2.mastercollector"));
		_achievements.add(new Achievement(AchievementType.DISCS_COLLECTED, 50, "com.example.pixeldiscgolf2.grandmastercollector"));
		
		// Create courses
		_achievements.add(new Achievement(AchievementType.COURSES_CREATED, 1, "com.example.pixeldiscgolf2.expertcreator"));
		_achievements.add(new Achievement(AchievementType.COURSES_CREATED, 3, "com.example.pixeldiscgolf2.mastercreator"));
		_achievements.add(new Achievement(AchievementType.HOLES_SHARED, 1, "com.example.pixeldiscgolf2.grandmastercreator"));
		
		_achievements.add(new Achievement(AchievementType.BIRDIES, 1, "com.example.pixeldiscgolf2.birdie"));
		_achievements.add(new Achievement(AchievementType.EAGLES, 1, "com.example.pixeldiscgolf2.eagle"));
		_achievements.add(new Achievement(AchievementType.ALBATROSSES, 1, "com.example.pixeldiscgolf2.albatross"));
		_achievements.add(new Achievement(AchievementType.HOLE_IN_ONES, 1, "com.example.pixeldiscgolf2.holeinone"));
		
		_achievements.add(new Achievement(AchievementType.NEGATIVE_SCORE, 3, "com.example.pixeldiscgolf2.expertplayer"));
		_achievements.add(new Achievement(AchievementType.NEGATIVE_SCORE, 5, "com.example.pixeldiscgolf2.masterplayer"));
		_achievements.add(new Achievement(AchievementType.NEGATIVE_SCORE, 10, "com.example.pixeldiscgolf2.grandmasterplayer"));
	}
	
	/**
	 * Every achievement of the type gets a state, so one value updates all of its tiers.
	 * DISCS_COLLECTED at 5 gives 5/3 capped to 1, then 5/10 = 0.5 and 5/50 = 0.1. Every
	 * requirement in the list is at least 1, so the division never sees zero.
	 */
	public void setAchivementValue(AchievementType type, int value) {
		for(Achievement ach : _achievements) {
			if(ach._type == type) {
				float state = Math.min((float)value/(float)ach._requirement, 1f);
				if(_socialManager != null)
					_socialManager.setAchievmentState(ach, state);
			}
		}
	}

}
