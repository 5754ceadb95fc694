package com.daltabex.pdg2.typeobjects;

import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;

/**
 * Serialized layout: 4-bit version, name, nameKey, user flag, 31-bit index, 5-bit hole count,
 * holes, then a signed high score: 10 bits in version 1, 11 bits from version 2 (so that 1000, no
 * score, fits). Reads must follow the same order.
 */
public class Course implements IBinarySerializable
{
	/**
	 * Name of the course
	 */
	public String name;

	public String nameKey;
	
	/**
	 * Image name of the course thumb.
	 */
	public String imageName;
	
	/**
	 * Index of the course.
	 */
	public int index;
	
	/**
	 * Whether or not this is user made or not.
	 */
	public boolean userGenerated;
	
	/**
	 * Hole maps
	 */
	private Hole[] _holes;

	/**
	 * Score to beat for this course
	 */
	public int highScore = 1000;
	
	public Course()
	{
	}
	
	public int getHoleCount()
	{
		// No holes set counts as zero holes.
		return (_holes!=null)?_holes.length:0;
	}
	
	public Hole getHole(int i)
	{
		// Returns null when no holes are set. Otherwise i must be within 0..getHoleCount()-1.
		return (_holes==null)?null:_holes[i];
	}
	
	public void setHoles(Hole[] holes)
	{
		_holes = holes;
	}
	
	public Hole[] getHoles()
	{
		return _holes;
	}
	
	public void serialize(BinarySerializer s)
	{
		int version = 2;
		s.addUnsignedDataBits(version, 4);
		
		// The string "n" is written in place of null and read back as null.
		s.addCompressedString((name!=null)?name:"n");
		s.addCompressedString((nameKey!=null)?nameKey:"n");
		s.addBoolean(userGenerated);
		s.addUnsignedDataBits(index, 31);
		// The count has 5 bits, so a course holds at most 31 holes.
		s.addUnsignedDataBits(getHoleCount(),5);
		for(int c=0;c<getHoleCount();c++)
			s.addObject(_holes[c]);
		
		// VERSION 1
		// Add high score (11 bits since version 2)
		s.addSignedDataBits(highScore,11);
	}
	
	public IBinarySerializable deserialize(BinarySerializer s)
	{
		int version = s.getUnsignedDataBits(4);
		name = s.getCompressedString();
		if(name.equals("n"))
			name = null;
		
		nameKey = s.getCompressedString();
		if(nameKey.equals("n"))
			nameKey = null;
		
		userGenerated = s.getBoolean();
		index = s.getUnsignedDataBits(31);
		int holesCount = s.getUnsignedDataBits(5);
		_holes = new Hole[holesCount];
		for(int c=0;c<holesCount;c++)
		{
			_holes[c] = (Hole)s.getObject();
		}
		
		// Version 0 data carries no high score, so the default is kept.
		if(version<=0)
		{
			highScore = 1000;
		}
		else
		{
			highScore = s.getSignedDataBits(version==1?10:11);
		}
		
		return this;
	}

}
