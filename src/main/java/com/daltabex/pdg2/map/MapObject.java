/*
 * Placed map item: a kind plus tile coordinates, with lookups in both directions between each kind
 * and its file name in a shared constant map.
 */
package com.daltabex.pdg2.map;

import com.daltabex.pdg2.utils.Constants;

import java.util.Map;

public class MapObject
{
    public static enum Type
    {
        UNKNOWN,
        START_POSITION,
        BASKET,
        TREE,
        TREE_SMALL,
        ROCK_SMALL,
        ROCK_LARGE
    }

    public Type type;
    public int tileX;
    public int tileY;

    public MapObject()
    {
    }

    public MapObject( MapObject mapObject )
    {
        type  = mapObject.type;
        tileX = mapObject.tileX;
        tileY = mapObject.tileY;
    }

    public MapObject( Type type, int tileX, int tileY )
    {
        this.type = type;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    public String fileName()
    {
        return fileName(this.type);
    }
    
	/**
	 * A kind with no entry in the map yields an empty string rather than null.
	 */
	public static String fileName( Type type )
	{
		return Constants.objectNameMap.containsKey(type) ? Constants.objectNameMap.get(type) : "";
	}

	/**
	 * Linear search over the map's entries; if names repeat, the first match in iteration order
	 * wins, and an unknown name gives UNKNOWN.
	 */
	public static Type objectType( String fileName )
	{
		for(Map.Entry<Type, String> entry : Constants.objectNameMap.entrySet()) 
		{
		    if( entry.getValue().equals(fileName))
			{
		    	return entry.getKey();
			}
		}		
		return Type.UNKNOWN;
	}    
}
