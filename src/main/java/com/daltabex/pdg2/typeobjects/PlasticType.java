package com.daltabex.pdg2.typeobjects;

import com.badlogic.gdx.graphics.Color;

/**
 * When a disc instance has no colour of its own, the colour comes from here.
 */
public class PlasticType 
{
	public String name;
	public Color color;
	
	/**
	 * bounciness is a value of the elasticity of the disc
	 * 1.0 means very bouncy and 0.0 means not at all.
	 */
	public float bounciness;
	
	/**
	 * durability is a value that indicates the robustness of the disc
	 */
	public float durability;
	
	/**
	 * friction is a value that indicates the level of friction. Higher means 
	 * more friction. Hence 0.0 means no friction, 1.0 means full friction.
	 */
	public float friction;
	
	/**
	 * density says how dense a material this is.
	 */
	public float density;
	
	/**
	 * Every value starts at zero and every reference at null until assigned.
	 */
	public PlasticType()
	{
		
	}
}
