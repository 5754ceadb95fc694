/*
 * Loads and caches the game's static data. Course files are read line by line through a small
 * bit-flag state machine, in which section tags switch the parser between tile types, course names
 * and hole lists. Disc data is handed to DiscDataReader and then indexed by name and id. Tile maps
 * are loaded on demand and cached by file name, and the default maps are always loaded first.
 * Courses are built across several lines in _currentCourse and _holes, and they are committed only
 * when finishReadingCourse runs.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.map.TileMapLoader;
import com.daltabex.pdg2.map.TileType;
import com.daltabex.pdg2.scene.AtlasManager;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.typeobjects.DiscType;
import com.daltabex.pdg2.typeobjects.Hole;
import com.daltabex.pdg2.typeobjects.PlasticType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class DataManager
{
	/**
	 * Tile types keyed by their one-character map symbol.
	 */
	private HashMap<String, TileType> _tileDictionary = new HashMap<String, TileType>();
	private HashMap<String, TileMap> _mapDictionary = new HashMap<String, TileMap>();
	private HashMap<String, Course> _courseDictionary = new HashMap<String, Course>();
	
	/**
	 * Holes collected for the course being read; finishReadingCourse copies them into the course
	 * and then clears the list.
	 */
	private ArrayList<Hole> _holes = new ArrayList<Hole>();
	private Course _currentCourse;
	private boolean _defaultMapsLoaded = false;
	
	private AtlasManager _atlasManager;
	
	private HashMap<String, DiscType> _discTypeDictionary;
	private HashMap<String, PlasticType> _plasticDictionary;
	private HashMap<String, DiscInstance> _discDictionary;
	private HashMap<Integer, DiscInstance> _discIndexDictionary;
	private ArrayList<DiscInstance> _discs;
	
	// State machine
	private int _availableStates;
	/**
	 * Bit flags combined in _availableStates. READ_TAG is always ORed in, so a section tag can
	 * switch sections from inside any section.
	 */
	public static final int READ_TAG			= 1;
	public static final int READ_TILE_TYPES	= 2;
	public static final int READ_TILE_GROUPS	= 4;
	public static final int READ_COURSE_NAME	= 8;
	public static final int READ_COURSE_MAPS	= 16;
	private int _currentLine;
	
	public DataManager(AtlasManager atlasManager)
	{
		_atlasManager = atlasManager;
	}
	
	public void loadCourseData(String fileName)
	{
		String text = Gdx.files.internal(fileName).readString();
		
		// Parsing starts out accepting only tags, so any data line before the first tag matches no
		// branch and is skipped.
		_availableStates = READ_TAG;
		_currentLine = 1;
		String[] lines = text.split("\\n");
		for (String line: lines)
		{
			if (readDataLine(line))
			{
				Logger.logError("Data reading error");
				// Returning here skips finishReadingCourse, so the course being read when the
				// error occurred is not stored.
				return;
			}
			
			_currentLine++;
		}
		// Only a new [course] tag commits the previous course, so the last course in the file is
		// committed here.
		finishReadingCourse();
	}
	
	public void loadDiscData(String fileName)
	{
		DiscDataReader reader = new DiscDataReader();
		reader.readDiscData(fileName);
		
		_discTypeDictionary = reader.getDiscTypeDictionary();
		_plasticDictionary = reader.getPlasticTypeDictionary();
		_discs = reader.getDiscInstances();
        _discDictionary = new HashMap<String, DiscInstance>();
        _discIndexDictionary = new HashMap<Integer, DiscInstance>();
		// A later disc with the same name or id replaces the earlier one in that index.
		for (DiscInstance disc : _discs) {
            disc.setFullHealth();
            _discDictionary.put(disc.name, disc);
            _discIndexDictionary.put(disc.id, disc);
        }
	}
	
	private boolean readDataLine(String line)
	{
		// Comment or empty line, should be ignored
		if (line.startsWith("#") || line.length() == 0) return false;
		
		// readTag consumes every line starting with "[", including unrecognised tags, so such
		// lines never reach the data branches.
		if ((_availableStates & READ_TAG) > 0)
		{
			if (readTag(line))
				return false;
		}
		
		// A tile line reads as key, solid flag, an unused third value, then an image region name,
		// followed by optional x,y points. For example, "g 1 x grass 0,0 32,0" gives a solid tile
		// "g" with a two-point polygon. Any solid value other than "0" counts as solid.
		if ((_availableStates & READ_TILE_TYPES) > 0)
		{
			// Tile
			String delims = "\\s+";
			String[] values = line.split(delims);
			if (values.length < 4)
			{
				Logger.logError("Wrong amount of values at [tiles]: " + line);
				return true;
			}
			if (values[0].length() != 1)
			{
				Logger.logError("Tile key should be one character long at [tiles]");
				return true;
			}
			
			TileType tile = new TileType();
            tile.image = _atlasManager.findRegion(values[3]);
            tile.solid = !values[1].equals("0");
			tile.mapCharacter = values[0];
			
			// If there is more than 4 value, polygon points are included
			if (values.length > 4)
			{
				tile.polygon = new Vector2[values.length-4];
				
				for (int i=4; i<values.length; i++)
				{
					String[] subValue = values[i].split(",");
					if (subValue.length != 2)
					{
						Logger.logError("Tile polygon point should be in xx,xx form in line " + _currentLine);
						return true;
					}
					// Integer.parseInt throws NumberFormatException on a non-integer coordinate;
					// nothing here catches it.
					int x = Integer.parseInt(subValue[0]);
					int y = Integer.parseInt(subValue[1]);
					tile.polygon[i-4] = new Vector2(x,y);
				}
			}
			
			// A repeated key overwrites the earlier tile type.
			_tileDictionary.put(values[0], tile);
		}
		else if ((_availableStates & READ_COURSE_NAME) > 0)
		{
			// The first line after [course] sets the name and the second sets the nameKey; any
			// further lines in that section are ignored.
			if (_currentCourse.name == null)
				_currentCourse.name = line;
			else if (_currentCourse.nameKey == null)
				_currentCourse.nameKey = line;
		}
		else if ((_availableStates & READ_COURSE_MAPS) > 0)
		{
			// Each line is a map file name with an optional par. A par of -1 marks the par as
			// missing.
			Hole hole = new Hole();
			
			String delims = "\\s+";
			String[] values = line.split(delims);
			
			// 1st is map file name
			if (values.length >= 1)
				hole.mapFileName = values[0];
			
			// 2nd par if available
			if (values.length >= 2)
				hole.par = Integer.parseInt(values[1]);
			else
				hole.par = -1;
				
			_holes.add(hole);
		}
		
		return false;
	}

	/**
	 * Returns true whenever the line starts with "[", so the caller treats the line as handled. An
	 * unknown tag logs a warning and keeps the current section. A [groups] section sets a flag
	 * that readDataLine has no branch for, so its lines are skipped.
	 */
	private boolean readTag(String tag) 
	{
        boolean read=true;
		if (!tag.startsWith("[")) {
            read=false;
        }
        else
        {
            if (tag.equals("[tiletypes]")) {
                _availableStates = READ_TILE_TYPES | READ_TAG;
            }
            else if (tag.equals("[groups]")) {
                _availableStates = READ_TILE_GROUPS | READ_TAG;
            }
            else if (tag.equals("[course]")) {
                // The previous course is committed before _currentCourse and _holes are replaced,
                // because the replacement would otherwise lose its data.
                _availableStates = READ_COURSE_NAME | READ_TAG;

                // Finish previous course
                finishReadingCourse();

                // Create new course
                _currentCourse = new Course();

                // Clear holes
                _holes.clear();
            }
            else if (tag.equals("[maps]")) {
                _availableStates = READ_COURSE_MAPS | READ_TAG;
            }
            else {
                Logger.logWarning("#Warning: Unrecognized tag " + tag);
            }
        }

        return read;
	}
	public HashMap<String, TileType> getTileTypeDictionary()
	{
		return _tileDictionary;
	}
	
	public Course getCourse(String nameKey)
	{
		return _courseDictionary.get(nameKey);
	}
	
	public void putCourse(Course course)
	{
		// The index is the number of courses already stored, so the first course gets 0. A
		// repeated nameKey replaces the older entry without growing the map.
		course.index = _courseDictionary.size();
		_courseDictionary.put(course.nameKey, course);
	}
	
	public HashMap<String, Course> getCourseDictionary()
	{
		return _courseDictionary;
	}
	
	public ArrayList<DiscInstance> getDiscList()
	{
		return _discs;
	}
	
	public TileMap getMap(String mapFileName)
	{
		// Load default maps first
		if (!_defaultMapsLoaded)
		{
			// Default maps are loaded once, before any lookup, even when mapFileName is null.
			TileMapLoader loader = new TileMapLoader(this);
			loader.loadMap("levels/defaultMaps.txt", false);
			_defaultMapsLoaded = true;
		}
		
		if (mapFileName == null)
			return null;
		
		TileMap map = _mapDictionary.get(mapFileName);
		
		if (map == null)
		{
			TileMapLoader loader = new TileMapLoader(this);
			map = loader.loadMap("levels/" + mapFileName + ".txt");
			// A failed load is not cached, so the next call tries the file again.
			if (map != null)
				_mapDictionary.put(mapFileName, map);
		}
		
		return map;
	}
	
	public void putMap(String mapFileName, TileMap tileMap)
	{
		if (mapFileName != null && tileMap != null)
			_mapDictionary.put(mapFileName, tileMap);
		else
			Logger.logError("#Warning: Cannot put map to map dictionary in DataManager.putMap(String, TileMap)");
	}
	
	public HashMap<String, TileMap> getMapDictionary()
	{
		return _mapDictionary;
	}
	
	public DiscInstance getDisc(String discName)
	{
		return _discDictionary.get(discName);
	}

    public DiscInstance getDisc(int discId){
        return _discIndexDictionary.get(discId);
    }
	
	public DiscInstance getRandomDisc()
	{
		Random rand = new Random();
		// Assumes the disc ids run exactly from 1 to n. With 5 discs, nextInt(5) + 1 picks 1..5.
		// An empty index makes nextInt throw, because its bound must be positive.
		int discId = rand.nextInt(_discIndexDictionary.size()) + 1;
		return _discIndexDictionary.get(discId);
	}

	private void finishReadingCourse()
	{
		if (_currentCourse == null) return;
		
		// A course without a nameKey cannot be stored in _courseDictionary, so it is dropped
		// together with its holes.
		if (_currentCourse.nameKey == null)
		{
			Logger.logWarning("#Warning: Course does not have name key - " + _currentCourse.name);
			_currentCourse = null;
			_holes.clear();
		}
		else
		{
			// Put currently read data
			Hole[] holes = new Hole[_holes.size()];
			holes = _holes.toArray(holes);
			_currentCourse.setHoles(holes);
			
			putCourse(_currentCourse);
			
			_currentCourse = null;
			_holes.clear();
		}
	}
}
