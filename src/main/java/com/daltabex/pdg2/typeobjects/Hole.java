/*
 * Holds one hole's name, map file name, par and tile map, and writes or reads them through a
 * BinarySerializer in one fixed order that both methods must keep.
 */
package com.daltabex.pdg2.typeobjects;

import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;

public class Hole implements IBinarySerializable
{
	/**
	 * Map for hole
	 */
	public TileMap map;
	
	/**
	 * Map (file) name.
	 */
	public String mapFileName;
	
	/**
	 * Name for hole
	 */
	public String name;
	
	/**
	 * Par for hole
	 */
	public int par;

	public Hole()
	{
	}
	
	public void serialize(BinarySerializer s)
	{
		int version = 0;
		s.addUnsignedDataBits(version, 4);
		// A null string is written as "n" and read back as null, so a name that really is "n" also
		// returns null.
		s.addCompressedString((name!=null)?name:"n");
		s.addCompressedString((mapFileName!=null)?mapFileName:"n");
		s.addUnsignedDataBits(par,7);
		s.addObject(map);
	}
	
	public IBinarySerializable deserialize(BinarySerializer s)
	{
		// Version
		s.getUnsignedDataBits(4);
		name = s.getCompressedString();
		if(name.equals("n"))
			name = null;
		
		mapFileName = s.getCompressedString();
		if(mapFileName.equals("n"))
			mapFileName = null;
		
		par = s.getUnsignedDataBits(7);
		map = (TileMap)s.getObject();
		return this;
	}
}
