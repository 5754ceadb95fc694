package com.daltabex.pdg2.map;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

import java.util.HashMap;

public class TileType {
  
  /**
   * Static, so one dictionary is shared by every TileType.
   */
  private static HashMap<String, TileType> _tileTypeDictionary;


  // Indexes
  public static final int UP = 0;
  public static final int DOWN = 1;
  public static final int LEFT = 2;
  public static final int RIGHT = 3;
  public static final int UP_LEFT = 4;
  public static final int UP_RIGHT = 5;
  public static final int DOWN_LEFT = 6;
  public static final int DOWN_RIGHT = 7;

  public String mapCharacter;
  public TextureRegion image;
  public int groupConnections;
  public boolean solid;
  public Vector2[] polygon;
  public TileGroup group;
  
  // Internal, do not access
  private int _topEdgeHeight = -1;
  
  /**
   * Gets the top edge height: the highest polygon point, or the map's tile height without a polygon
   * */
  public int getTopEdgeHeight(TileMap map)
  {
    // Only positive values are cached, so a computed 0 is recomputed on every call.
    if(_topEdgeHeight > 0)
      return _topEdgeHeight;
    
    if(polygon == null || polygon.length == 0)
    {
      if(map != null)
      {
        _topEdgeHeight = map.getTileHeight();
      } else  
      {
        // This fallback isn't cached, so a later call with a map returns its tile height.
        return 50;
      }
      return _topEdgeHeight;
    }
    
    // Find highest point
    float value = -1;
    Vector2[] points = polygon;
    for(Vector2 point : points)
    {
      if(point.y > value)
        value = point.y;
    }
    // Truncated, so a highest point of 31.8 gives 31.
    _topEdgeHeight = (int) value;
    return _topEdgeHeight;
  }
  
  public static void setTileTypeDictionary(HashMap<String, TileType> dic)
  {
    _tileTypeDictionary = dic;
  }
    
  public static HashMap<String, TileType> getTileTypeDictionary()
  {
    return _tileTypeDictionary;
  }
}
