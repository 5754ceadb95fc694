package com.daltabex.pdg2.typeobjects;

/**
 * Class containing information about player.
 */
public class Player 
{
	/**
	 * Name of player
	 */
	public String name;
	/**
	 * Filename to portrait/character
	 */
	public String characterFileName;

	/**
	 * Gender of character
	 */
	public String gender;
	
	/**
	 * All fields start null until assigned.
	 */
	public Player()
	{
		
	}
}
