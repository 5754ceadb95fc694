/*
 * Counts a player's golf scoring results and sharing actions and stores them as fixed-width bit
 * fields. Each add method raises a counter by the given amount. Hole-in-ones, birdies, eagles,
 * albatrosses and holes shared also pass the new total to the achievement manager, while condors
 * and courses shared do not. serialize and deserialize must keep the same field order and widths.
 */
package com.daltabex.pdg2.utils;

import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;

public class Stats implements IBinarySerializable
{
	// Scores
	private int _holeInOnes;
	private int _birdies;
	private int _eagles;
	private int _albatrosses;
	private int _condors;
	// Social
	private int _holesShared;
	private int _coursesShared;
	
	private AchievementManager _aman;
	
	public Stats(AchievementManager man)
	{
		_aman=man;
	}
	
	/**
	 * The no-argument form leaves the achievement manager null, so setAchievementManager must be
	 * called before any add method that notifies it; otherwise that call throws
	 * NullPointerException.
	 */
	public Stats()
	{
		
	}
	
	public void setAchievementManager(AchievementManager man)
	{
		_aman=man;
	}
	
	public int getHoleInOnes(){
		return _holeInOnes;
	}
	
	/**
	 * Passes the running total rather than the increment, so the manager sees the current count.
	 */
	public void addHoleInOnes(int count)
	{
		_holeInOnes+=count;
		_aman.setAchivementValue(AchievementManager.AchievementType.HOLE_IN_ONES, _holeInOnes);
	}
	
	public int getBirdies(){
		return _birdies;
	}
	
	public void addBirdies(int count)
	{
		_birdies+=count;
		_aman.setAchivementValue(AchievementManager.AchievementType.BIRDIES, _birdies);
	}
	
	public int getEagles(){
		return _eagles;
	}
	
	public void addEagles(int count)
	{
		_eagles+=count;
		_aman.setAchivementValue(AchievementManager.AchievementType.EAGLES, _eagles);
	}
	
	public int getAlbatrosses(){
		return _albatrosses;
	}
	
	public void addAlbatrosses(int count)
	{
		_albatrosses+=count;
		_aman.setAchivementValue(AchievementManager.AchievementType.ALBATROSSES, _albatrosses);
	}
	
	public int getCondors(){
		return _condors;
	}
	
	public void addCondors(int count)
	{
		_condors+=count;
	}
	
	public int getHolesShared(){
		return _holesShared;
	}
	
	public void addHolesShared(int count)
	{
		_holesShared+=count;
		_aman.setAchivementValue(AchievementManager.AchievementType.HOLES_SHARED, _holesShared);
	}
	
	public int getCoursesShared(){
		return _coursesShared;
	}
	
	public void addCoursesShared(int count)
	{
		_coursesShared+=count;
	}

	/**
	 * Writes 4 zero bits followed by seven 20-bit unsigned counters, 144 bits in total; each field
	 * holds values up to 1048575.
	 */
	@Override
	public void serialize(BinarySerializer serializer)
	{
		// 4-bit header, always written as 0
		serializer.addUnsignedDataBits(0, 4);
		serializer.addUnsignedDataBits(_holeInOnes, 20);
		serializer.addUnsignedDataBits(_birdies, 20);
		serializer.addUnsignedDataBits(_eagles, 20);
		serializer.addUnsignedDataBits(_albatrosses, 20);
		serializer.addUnsignedDataBits(_condors, 20);
		serializer.addUnsignedDataBits(_holesShared, 20);
		serializer.addUnsignedDataBits(_coursesShared, 20);
	}

	@Override
	public IBinarySerializable deserialize(BinarySerializer serializer)
	{
		// Reads and discards the 4-bit header, then reads the counters in the order serialize
		// wrote them, and returns this same object.
		serializer.getUnsignedDataBits(4);
		_holeInOnes=serializer.getUnsignedDataBits(20);
		_birdies=serializer.getUnsignedDataBits(20);
		_eagles=serializer.getUnsignedDataBits(20);
		_albatrosses=serializer.getUnsignedDataBits(20);
		_condors=serializer.getUnsignedDataBits(20);
		_holesShared=serializer.getUnsignedDataBits(20);
		_coursesShared=serializer.getUnsignedDataBits(20);
		return this;
	}
	
}
