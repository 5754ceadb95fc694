/*
 * Loads a tile map from a text file split into bracketed sections ([size], [name], [map], [items],
 * [settings], [ob] and others), one line at a time, into a TileMap. By default the text is first
 * rewritten by convertToDetailedMapData, which turns every 'X' cell of the map grid into a letter
 * chosen by which neighbouring cells are '.', then moves the map rows and items to the end.
 * readMapLine runs a state machine on the bit mask _availableStates: readTag switches the section
 * on each line starting with '[', and the section's handler reads the following lines. A [size]
 * section must come before [name], [map], [items], [settings] and [ob] lines, since those write
 * into the TileMap it creates.
 */
package com.daltabex.pdg2.map;

import com.badlogic.gdx.Gdx;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.utils.DataManager;

public class TileMapLoader
{
  // Reading states
  public static final int READ_TAG =       0x01;
  /**
   * The flags are distinct powers of two, so they are combined with | and tested with &; READ_TAG
   * is always set alongside the current section's flag.
   */
  public static final int READ_MAP_NAME =  0x02;
  public static final int READ_MAP_SIZE =  0x04;
  public static final int READ_MAP_DATA =  0x08;
  /**
   * readTag can select READ_SPECIALS and READ_TILE_GROUPS, but readMapLine has no branch for them,
   * so lines in those sections are read and dropped.
   */
  public static final int READ_SPECIALS =  0x10;
  public static final int READ_TILE_GROUPS=  0x20;
  public static final int READ_ITEMS =  0x40;
  public static final int READ_SETTINGS =  0x80;
  public static final int READ_OB_TILES =  0x100;
  
  /**
   * Holds READ_TAG plus at most one section flag; it is reset to READ_TAG at the start of each
   * load.
   */
  private int _availableStates;
  /**
   * Counts map rows read so far and turns the file row order into TileMap y coordinates.
   */
  private int _currentRow;
  private int _width;
  private int _height;
  /**
   * Not cleared by loadMap; it is replaced only when a [size] line is read.
   */
  private TileMap _map = null;
  private DataManager _dataManager;
  
  
  public TileMapLoader(DataManager dataManager)
  {
    _dataManager = dataManager;
  }
  
  /**
   * Always converts 'X' cells before parsing.
   */
  public TileMap loadMap(String filePath)
  {
    return loadMap(filePath, true);
  }
  
  public TileMap loadMap(String filePath, boolean convert)
  {
    String data;
    // First convert the data to very detailed format 
    if(convert)
    {
      data = convertToDetailedMapData(filePath);
    } else {
      data = Gdx.files.internal(filePath).readString();
    }
    // Only tag lines are accepted until the first tag picks a section.
    _availableStates = READ_TAG;
    _currentRow = 0;
    // Break into lines
    String delims = "\\n";

    // String.split drops trailing empty strings, so blank lines at the end never reach
    // readMapLine.
    String[] tokens = data.split(delims);

    // Loop through the tokens and read map lines
    for(String line : tokens)
    {
      // readMapLine returns true on an error, which stops the load with a null result; anything it
      // only logs lets the load continue.
      if(readMapLine(line))
      {
        Logger.logError("Map reading error");
        return null;
      }
    }
    
    // Null if no [size] line was read and no earlier load on this loader left a map.
    return _map;
  }
  
  /**
   * Returns the file text with the map grid resolved and the map rows and items moved to the end,
   * or the file text unchanged if a [settings] line reads "detailed".
   */
  private String convertToDetailedMapData(String filePath)
  {
    String data = Gdx.files.internal(filePath).readString();
    String[] lines = data.split("\\n");
    char[][] mapArray       = null;
    boolean readSize        = false;
    int mapWidth            = 0;
    int mapHeight           = 0;
    int row                 = 0;
    int dataState           = 0; // 0 - default, 1 - map, 2 - items, 3 - settings
    String wholeData        = "";
    // Item lines are gathered under their own header so they can be written after the map rows.
    String itemData         = "[items]\n";
    
    for(String line : lines)
    {
      // Empty lines carry nothing and are left out of the converted text.
      if(line.isEmpty())
        continue;
      // The first non-empty line after "[size]" is parsed as "WxH"; this check runs before the tag
      // check so the "[size]" line itself is not parsed.
      if(readSize)
      {
        mapWidth = Integer.parseInt(line.split("x")[0]);
        mapHeight = Integer.parseInt(line.split("x")[1]);
        // Indexed [x][y], column first, to match convertToDetailedMap and arrayDotValue.
        mapArray = new char[mapWidth][mapHeight];
        readSize = false;
      }
      if(line.equals("[size]"))
      {
        readSize = true;
      }
      
      // Reading map data
      if(dataState == 1 && line.charAt(0) != '#' && line.charAt(0) != '[')
      {
        // Character i goes to column i of the current row; a row shorter than the width leaves its
        // remaining cells at the char default '\0'.
        for(int i = 0; i < line.length(); i++)
        {
          mapArray[i][row] = line.charAt(i);
        }
        row++;
      }
      else if(dataState == 2 && line.charAt(0) != '[')
      {
        itemData += line + "\n";
      }
      else if(dataState == 3 && line.charAt(0) != '[')
      {
        // Already detailed, use the data as it is
        if(line.equals("detailed"))
          return data;
        wholeData += (line + "\n");
      }
      else
      {
        // A tag line always lands here, because the new section is only set below, after the line
        // is copied; so the tag stays in the text even for the map and items sections.
        if(line.charAt(0) == '[')
          dataState = 0;
        wholeData += (line + "\n");
      }
      // For "[map]" and "[items]" the copied tag is then followed directly by the next tag, so the
      // reader sees an empty section there before the real one written at the end.
      if(line.equals("[map]"))
      {
        dataState = 1;
      } else if(line.equals("[items]"))
      {
        dataState = 2;
      } else if(line.equals("[settings]"))
      {
        dataState = 3;
      }
      
    }
    
    // Convert
    convertToDetailedMap(mapArray);
    
    // The map rows go after every other copied section, so [size] and [name] appear before them in
    // the result.
    wholeData += ("[map]\n"); 
    // Process rows
    for(int y = 0; y < mapHeight; y++)
    {
      // Process columns
      for(int x = 0; x < mapWidth; x++)
      {
        // Reads the column-first array back out row by row, so each written line is one map row
        // again.
        wholeData += mapArray[x][y];
      }
      wholeData += ("\n");
    }
    // Add old items
    wholeData += (itemData);

    // Prints the whole converted text to standard output.
    System.out.println(wholeData);
    return wholeData;

  }
  /**
   * Rewrites mapArray in place, row by row; this is safe because turning 'X' into a letter never
   * changes whether a cell is '.', which is all the neighbour tests look at. mapArray must hold at
   * least one column.
   */
  public static void convertToDetailedMap(char[][] mapArray)
  {
    for(int y = 0; y < mapArray[0].length; y++)
    {
      for(int x = 0; x < mapArray.length; x++)
      {
        convertArrayCoordinates(mapArray, x, y);
      }
    }
  }
  
  /**
   * Replaces one 'X' cell with a letter chosen by its neighbours, where y+1 is the row below in
   * the file text and y-1 the row above. The first matching pattern wins, so the patterns that
   * also test the diagonals above come before the four-side patterns they refine; moved after them
   * they would never match. Together the patterns cover all sixteen combinations of the four side
   * neighbours, so every 'X' is replaced.
   */
  public static void convertArrayCoordinates(char[][] mapArray, int x, int y)
  {
    if(mapArray[x][y] == 'X')
    {
      // Solid below, left, right, above and on both upper diagonals; the lower diagonals are never
      // looked at.
      if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, false, mapArray) && arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, false, mapArray))
      {
        mapArray[x][y] = 'A';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        mapArray[x][y] = 's';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, false, mapArray) && arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        mapArray[x][y] = 'u';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, false, mapArray))
      {
        mapArray[x][y] = 'v';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        // F, L and M are J cells (only the cell below is '.') refined by which upper diagonals are
        // '.'; F must precede L and M because it needs both diagonals.
        mapArray[x][y] = 'F';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        mapArray[x][y] = 'C';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'D';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        mapArray[x][y] = 'L';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'M';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x-1, y-1, true, mapArray) && arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'G';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray) && arrayDotValue(x+1, y-1, true, mapArray))
      {
        mapArray[x][y] = 'E';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        // Example: an 'X' with 'X' to its left, right and below and '.' above fails every earlier
        // pattern, since each needs a solid cell above or a '.' below or to the side, and becomes
        // 'o'.
        mapArray[x][y] = 'o';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 'r';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 'n';
      }else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 't';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 'p';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        // Example: an 'X' with '.' on all four sides fails o, r, n, t and p, each needing some
        // side solid, and becomes 'k'.
        mapArray[x][y] = 'k';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 'q';
      } else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'z';
      }
      else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'B';
      }
      else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'I';
      } 
      else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'J';
      }
      else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'K';
      } 
      else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'H';
      }
      
      else if(arrayDotValue(x, y+1, false, mapArray) && arrayDotValue(x-1, y, true, mapArray) && arrayDotValue(x+1, y, true, mapArray) &&
          arrayDotValue(x, y-1, false, mapArray))
      {
        mapArray[x][y] = 'y';
      } else if(arrayDotValue(x, y+1, true, mapArray) && arrayDotValue(x-1, y, false, mapArray) && arrayDotValue(x+1, y, false, mapArray) &&
          arrayDotValue(x, y-1, true, mapArray))
      {
        mapArray[x][y] = 'x';
      }

    }
  }
  
  /**
   * Checks the given coordinates, and returns true if whether the character there is '.' matches isDot
   * x - x coordinate
   * y - y coordinate
   * isDot - if we check for '.' characters or for other characters
   * mapArray - this is read from the file
   * */
  private static boolean arrayDotValue(int x, int y, boolean isDot, char[][] mapArray)
  {
    // Outside the bounds counts as empty map
    if(x < 0 || x >= mapArray.length || y < 0 || y >= mapArray[x].length)
    {
      // So a cell on the map's border treats the outside as '.'.
      return isDot;
    }
    if((mapArray[x][y] == '.') != isDot)
    {
      return false;
    }
    return true;
  }
  
  
  /**
   * Handles one line in the current section and returns true only on an error that should stop the
   * load. Empty lines are not skipped here; in the map section an empty line counts as a row of
   * length zero.
   */
  private boolean readMapLine(String line)
  {
    // Comment rows
    if(line.startsWith("#"))
        return false;
    // A tag line is consumed here, so it never reaches the section handlers below.
    if((_availableStates & READ_TAG) > 0)
    {
      if(readTag(line))
        return false;
    }
    if((_availableStates & READ_MAP_NAME) > 0)
    {
      // A [name] section is only accepted after [size] has created the map.
      if(_map == null)
      {
        Logger.logError("Map name tag before size tag");
        return true;
      }
      // The first line is the display name and the second the key; later lines are ignored.
      if(_map.getName() == null)
        _map.setName(line);
      else if(_map.getNameKey() == null)
      {
        _map.setNameKey(line);
        // The map is registered with the DataManager under its key as soon as the key is read.
        _dataManager.putMap(_map.getNameKey(), _map);
      }
    } else if((_availableStates & READ_MAP_SIZE) > 0)
    {
      String delims = "x";
      String[] tokens = line.split(delims);
      if(tokens.length != 2)
      {
        Logger.logError("Wrong amount of values at [size]");
        return true;
      }
      _width = Integer.parseInt(tokens[0]);
      _height = Integer.parseInt(tokens[1]);
      _currentRow = 0;
      
      // Each size line creates a new TileMap and restarts the row count.
      _map = new TileMap(_width, _height);
    } 
    else if((_availableStates & READ_MAP_DATA) > 0)
    {
      if(_map == null)
      {
        Logger.logError("No map size specified at [map]");
        return true;
      }
      // Logged only; reading continues.
      if(_currentRow >= _height)
      {
        Logger.logError("Too many rows at [map]");
      }
      // Process every char
      int length = line.length();
      // A length mismatch is logged only; the characters that are there are still placed.
      if(length != _width)
        Logger.logError("Line "+_currentRow+" is of length "+length+", should be "+_width+". at [map]");
      
      for(int i=0; i<length; i++)
      {
        String character = line.substring(i,i+1);
        // Characters missing from the dictionary leave that tile unset.
        TileType tileType = _dataManager.getTileTypeDictionary().get(character);
        // Ignore null
        if(tileType != null)
        {
          Tile tile = new Tile(tileType);
          // File rows run top to bottom and y runs bottom to top: with height 10, row 0 goes to y
          // 9 and row 9 to y 0.
          _map.setTile(i, _height-1 - _currentRow, tile);
        }
      }
      _currentRow++;
    }
    else if((_availableStates & READ_ITEMS) > 0)
    {
      // Each item line is "type x y", separated by any amount of whitespace.
      String delims = "\\s+";
      String[] tokens = line.split(delims);
      if(tokens.length != 3)
      {
        Logger.logError("Cannot read item: "+line);
        return true;
      }
      MapObject mapObject = new MapObject();
      mapObject.type = MapObject.objectType(tokens[0]);
      // Load the item coordinates
      int x = Integer.parseInt(tokens[1]);
      int y = Integer.parseInt(tokens[2]);
      mapObject.tileX = x;
      mapObject.tileY = y;
      _map.addMapObject(mapObject);
    }
    else if((_availableStates & READ_SETTINGS) > 0)
    {
      String delims = "\\s+";
      String[] tokens = line.split(delims);
      // Only "par N" is used; other setting lines are ignored.
      if(tokens.length == 2 && tokens[0].equals("par"))
      {
        int par = Integer.parseInt(tokens[1]);
        _map.setDefaultPar(par);
      }
    }
    else if((_availableStates & READ_OB_TILES) > 0)
    {
      String delims = "\\s+";
      String[] tokens = line.split(delims);
      // Format is "x y" optionally followed by "left" and/or "right", matched without regard to
      // case.
      if(tokens.length < 2)
      {
        Logger.logError("Cannot read ob tile: "+line);
        return true;
      }
      // Load the coordinates
      int x = Integer.parseInt(tokens[0]);
      int y = Integer.parseInt(tokens[1]);
      boolean left, right;
      // Default values
      left = (tokens.length == 2) ? true : false;
      right = (tokens.length == 2) ? true: false;
      
      for(int i=2; i<tokens.length; i++)
      {
        if(tokens[i].equalsIgnoreCase("left"))
        {
          left = true;
        } else if(tokens[i].equalsIgnoreCase("right"))
        {
          right = true; 
        }
      }
      _map.setObTile(x,  y, left, right);
    }
    return false;
  }
  
  /**
   * Returns true for any line starting with '[', so even an unknown tag line is consumed.
   */
  private boolean readTag(String tag)
  {
    if(!tag.startsWith("["))
      return false;
    
    if(tag.equals("[name]"))
    {
      // READ_TAG stays set so the next tag can end this section.
      _availableStates = READ_MAP_NAME | READ_TAG;
    } else if(tag.equals("[size]"))
    {
      _availableStates = READ_MAP_SIZE | READ_TAG;
    } else if(tag.equals("[map]"))
    {
      _availableStates = READ_MAP_DATA | READ_TAG;
    } else if(tag.equals("[groups]"))
    {
      _availableStates = READ_TILE_GROUPS | READ_TAG;
    } else if(tag.equals("[special]"))
    {
      _availableStates = READ_SPECIALS | READ_TAG;
    } else if(tag.equals("[items]"))
    {
      _availableStates = READ_ITEMS | READ_TAG;
    } else if(tag.equals("[settings]"))
    {
      _availableStates = READ_SETTINGS | READ_TAG;
     } else if(tag.equals("[ob]"))
    {
      _availableStates = READ_OB_TILES | READ_TAG;
    } else
    {
      // The state is left unchanged, so the following lines are still read as part of the previous
      // section.
      System.out.println("#Warning: Unrecognized tag "+tag);
    }
    // Tag found
    return true;
  }
}
