/*
 * Supplies a current wind vector and a maximum wind vector to callers.
 */
package com.daltabex.pdg2.gamescenes;

import com.badlogic.gdx.math.Vector2;

public interface WeatherController 
{
	public Vector2 getWind();
	public Vector2 getMaxWind();
}
