/*
 * Describes a disc model: name, plastic, volume, and four curves of {x, y} points keyed by wear.
 */
package com.daltabex.pdg2.typeobjects;

public class DiscType 
{
	public String name;
	public PlasticType plastic;
	public float volume;
	
	public float[][] windMultiplierCurve;
	public float[][] directCurve;
	public float[][] dragCoefficientCurve;
	public float[][] liftCurve;
	
	public DiscType(float[][] windMultiplierCurve,float[][] directCurve,float[][] dragCoefficientCurve, float[][] liftCurve)
	{
		this.windMultiplierCurve = windMultiplierCurve;
		this.directCurve = directCurve;
		this.dragCoefficientCurve = dragCoefficientCurve;
		this.liftCurve = liftCurve;
	}
	
	/**
	 * Sets only the name; volume stays 0 and all four curves stay null.
	 */
	public DiscType(String name)
	{
		this.name = name;
	}
}
