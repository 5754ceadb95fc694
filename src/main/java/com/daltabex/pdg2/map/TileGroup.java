/*
 * Plain record of a named group and whether it is solid.
 */
package com.daltabex.pdg2.map;

public class TileGroup
{
	public boolean solid;
	public String  name;
}
