/*
 * Callback contract through which a disc throw with its power, a disc stopping or leaving bounds,
 * and a goal reach game logic.
 */
package com.daltabex.pdg2.gamescenes;

import com.daltabex.pdg2.objects.PhysicsDisc;

public interface GameStateController 
{
	public void discThrown (PhysicsDisc disc, float power);
	public void discStopped (PhysicsDisc disc);
	public void discOutOfBounds (PhysicsDisc disc);
	public void goalThrown();
}
