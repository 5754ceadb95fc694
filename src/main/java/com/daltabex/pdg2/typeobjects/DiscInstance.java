package com.daltabex.pdg2.typeobjects;

import com.badlogic.gdx.graphics.Color;

/**
 * A single disc that a player owns. Its behaviour comes from its type curves, scaled by the
 * current health.
 */
public class DiscInstance
{
	public DiscType type;
	public String name;
	public int id;
	public String stampImage;
	public PlasticType plastic;
	public Color color;
	
	public float health = 1.0f;
	
	public DiscInstance() 
	{
		// Default test disc
		type = new DiscType(new float[][]{{0.0f,1.0f},{1.0f,1.0f}},new float[][]{{0.0f,1.0f},{1.0f,1.0f}},new float[][]{{0.0f,0.2f},{1.0f,0.2f}},new float[][]{{0.0f,1.0f},{1.0f,0.3f}});
		type.volume = 1.0f;
		type.name = "Test Disc";
	}
	
	public DiscInstance(DiscType type)
	{
		this.type = type;
	}
	
	public float getMass()
	{
		// Density is taken as 1, so the mass equals the type's volume.
		return 1.0f * type.volume;
	}
	
	public enum AttributeName
	{
		WIND_MULTIPLIER,
		DIRECT_RATIO,
		DRAG_COEFFICIENT,
		LIFT
	}
	
	public Color getColor()
	{
		// The instance colour wins, then the plastic colour, then white. When color is null,
		// plastic must be non-null.
		return (color!=null)?color:((plastic.color!=null)?plastic.color:Color.WHITE);
	}
	
	public float getValueFor(AttributeName name)
	{
		if(name==AttributeName.WIND_MULTIPLIER)
			return getValueForAttributeWithCurrentHealth(type.windMultiplierCurve);
		else if(name==AttributeName.DIRECT_RATIO)
			return getValueForAttributeWithCurrentHealth(type.directCurve);
		else if(name==AttributeName.DRAG_COEFFICIENT)
			return getValueForAttributeWithCurrentHealth(type.dragCoefficientCurve);
		else if(name==AttributeName.LIFT)
			return getValueForAttributeWithCurrentHealth(type.liftCurve);
		// Unknown or null attribute.
		return -1.0f;
	}
	
	/**
	 * curve is a list of {x, y} points with ascending x, where x is wear (1 - health). The line
	 * through the first point with x >= wear and the point before it is evaluated at wear; at or
	 * before the first point, the first two points are used. A single point is treated as flat.
	 * Returns -1 when wear lies past the last x.
	 */
	public float getValueForAttributeWithCurrentHealth(float[][] curve)
	{
		// Find the correct section
		float invHealth = 1.0f - health;
		for(int c=0;c<curve.length;c++)
		{
			if(invHealth<=curve[c][0])
			{
				int c1 = (c>0)?c-1:c;
				int c2 = (c>0||c==curve.length-1)?c:c+1;
				float point0X = curve[c1][0];
				// A point one unit to the right with the same y gives slope 0.
				float point1X = (c1==c2)?curve[c2][0]+1.0f:curve[c2][0];
				float point0Y = curve[c1][1];
				float point1Y = curve[c2][1];
				
				float m = (point1Y-point0Y)/(point1X-point0X);
				float b = point0Y-m*point0X;
				
				return m*invHealth+b;
			}
		}
		return -1.0f;
	}
	
	public void setFullHealth()
	{
		health = 1.0f;
	}
}
