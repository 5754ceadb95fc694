/*
 * Map cell holding grid coordinates and a type, and converting the type's polygon vertices into
 * map coordinates.
 */
package com.daltabex.pdg2.map;

import com.badlogic.gdx.math.Vector2;

public class Tile
{
	public int x;
	public int y;
	private TileType _type;

	public Tile( TileType tileType )
	{
		_type = tileType;
	}

	public TileType getType()
	{
		return _type;
	}

	public void setType( TileType type )
	{
		_type = type;
	}
	
	/**
	 * Offsets the type's local vertex by the cell origin, e.g. vertex (10,0) in cell (2,1) with
	 * 64-unit tiles gives (138,64).
	 */
	public Vector2 vertexPointInMap( int index, TileMap map )
	{
		float x = _type.polygon[index].x + this.x * map.getTileWidth();
		float y = _type.polygon[index].y + this.y * map.getTileHeight();
		return new Vector2(x,y);
	}
}
