/*
 * Central table of fixed values shared across the game: asset names for map objects, drawing-order
 * indices, parallel player lists and collision bit filters. The static block fills objectNameMap
 * once, when the class is first loaded, from the file-name constants declared above it. The player
 * arrays only line up by position, so they must be edited together.
 */
package com.daltabex.pdg2.utils;

import com.daltabex.pdg2.map.MapObject;

import java.util.HashMap;

public class Constants
{
    public static final String BASKET_FILE_NAME = "BasketProdigy";
	public static final String PLATFORM_FILE_NAME = "Platform";
	public static final String TREE_FILE_NAME = "Tree1";
    public static final String TREE_SMALL_FILE_NAME = "Tree2";
    public static final String ROCK_SMALL_FILE_NAME = "RockSmall";
	public static final String ROCK_LARGE_FILE_NAME = "RockLarge";
	
	/**
	 * Drawing-order values: the list is not sorted, so compare the numbers rather than the
	 * declaration order when adding a layer.
	 */
	public static final int ZINDEX_WIND_PARTICLES_BOTTOM = 0;
	public static final int ZINDEX_MAP = 1;
	public static final int ZINDEX_CHARACTER = 5;
	public static final int ZINDEX_DISC = 10;
	public static final int ZINDEX_BASKET = 15;
	public static final int ZINDEX_STAGE_OBJECT = 16;
	public static final int ZINDEX_IN_GAME_LABEL = 90;
	public static final int ZINDEX_CHARACTER_CONTROLLER = 101;
	public static final int ZINDEX_OBJECT_FOLLOWER = 102;
	public static final int ZINDEX_HUD = 110;
	public static final int ZINDEX_POPUP = 150;
	public static final int ZINDEX_TOUCH_DEBUG_LISTENER = 10000;
	public static final int ZINDEX_BLACK_FADE_LAYER = 100000;
	/**
	 * Declared out of order: 20 falls between ZINDEX_STAGE_OBJECT (16) and ZINDEX_IN_GAME_LABEL
	 * (90).
	 */
	public static final int ZINDEX_WIND_PARTICLES_TOP = 20;
	/**
	 * 100 places this one step below ZINDEX_CHARACTER_CONTROLLER (101), even though it is declared
	 * after it.
	 */
	public static final int ZINDEX_SCROLL_CONTROLLER = 100;
	
	/**
	 * Only the reference is final; the map itself stays mutable. It holds the six entries put in
	 * the static block, and a type without an entry returns null from get.
	 */
	public static final HashMap<MapObject.Type, String> objectNameMap = new HashMap<MapObject.Type, String>();

    /**
     * Parallel to playerNames and playerGenders: each array has 13 entries, and the same index
     * picks the matching file, display name and gender.
     */
    public static final String[] playerFiles = new String[] {
            "objects/Catrina.ccb",
            "objects/Jeremy.ccb",
            "objects/Seppo.ccb",
            "objects/Will.ccb",

            "objects/Chicken.ccb",
            "objects/Panda.ccb",
            "objects/Zombie.ccb",
            "objects/Astronaut.ccb",

            "objects/Cale.ccb",
            "objects/Manabu.ccb",

            "objects/Martin.ccb",
            "objects/Marvin.ccb",
            "objects/Paul.ccb",
    };
    /**
     * Must keep the same length and order as playerFiles; a new player needs an entry at the same
     * index in all three arrays.
     */
    public static final String[] playerNames = new String[] {
            "Allen",
            "Koling",
            "Paju",
            "Schusterick",

            "Chicken",
            "Panda",
            "Zombie",
            "Astronaut",

            "Leiviska",
            "Kajiyama",

            "Rotmeister",
            "Tetzel",
            "Ulibarri"
    };
    public static final String[] playerGenders = new String[] {
            "Female",
            "Male",
            "Male",
            "Male",

            "Male",
            "Female",
            "Male",
            "Male",

            "Male",
            "Male",

            "Male",
            "Male",
            "Male"
    };

    /**
     * These repeat the paths in playerFiles, so a renamed asset has to be changed in both places.
     */
    public static final String PLAYER_FILE_CATRINA = "objects/Catrina.ccb";
    public static final String PLAYER_FILE_JEREMY = "objects/Jeremy.ccb";
    public static final String PLAYER_FILE_SEPPO = "objects/Seppo.ccb";
    public static final String PLAYER_FILE_WILL = "objects/Will.ccb";
    public static final String PLAYER_FILE_CHICKEN = "objects/Chicken.ccb";
    public static final String PLAYER_FILE_PANDA = "objects/Panda.ccb";
    public static final String PLAYER_FILE_ZOMBIE = "objects/Zombie.ccb";
    public static final String PLAYER_FILE_ASTRONAUT = "objects/Astronaut.ccb";
    public static final String PLAYER_FILE_CALE = "objects/Cale.ccb";
    public static final String PLAYER_FILE_MANABU = "objects/Manabu.ccb";
    public static final String PLAYER_FILE_MARTIN = "objects/Martin.ccb";
    public static final String PLAYER_FILE_MARVIN = "objects/Marvin.ccb";
    public static final String PLAYER_FILE_PAUL = "objects/Paul.ccb";
    
    static {
        objectNameMap.put(MapObject.Type.BASKET, BASKET_FILE_NAME);
		objectNameMap.put(MapObject.Type.START_POSITION, PLATFORM_FILE_NAME);
		objectNameMap.put(MapObject.Type.TREE, TREE_FILE_NAME);
        objectNameMap.put(MapObject.Type.TREE_SMALL, TREE_SMALL_FILE_NAME);
        objectNameMap.put(MapObject.Type.ROCK_SMALL, ROCK_SMALL_FILE_NAME);
		objectNameMap.put(MapObject.Type.ROCK_LARGE, ROCK_LARGE_FILE_NAME);
	}

	// Collision filters:
	public static final short CATEGORY_GROUND = 0x0001; // 0000000000000001 in binary
	public static final short MASK_GROUND = (short)-1; // 1111111111111111 in binary, collides with everything (default)
	/**
	 * Same bit as CATEGORY_GROUND (1). MASK_DEFAULT is 1 | 4 = 5, which covers the ground and disc
	 * bits.
	 */
	public static final short CATEGORY_DEFAULT = 1;
	public static final short MASK_DEFAULT = 1 | 4;

	// Discs collide only against the ground category
	public static final short CATEGORY_DISC = 0x0004;
	/**
	 * Mask 1 matches only the CATEGORY_GROUND bit.
	 */
	public static final short MASK_DISC = 1;

	// Lower disc collision for in-goal discs
	public static final short MASK_DISC_IN_GOAL = 1 | 2;

	/**
	 * MASK_DISC_IN_GOAL above is 1 | 2 = 3, which adds this doors bit to the ground bit.
	 */
	public static final short CATEGORY_DOORS = 0x0002;
	public static final short MASK_DOORS = 1 | 4;

	public static final short GROUP_DISC = 1;
}
