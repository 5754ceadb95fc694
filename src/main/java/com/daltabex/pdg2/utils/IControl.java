/*
 * Gives a control a replaceable Listener whose abstract select method each subclass implements.
 */
package com.daltabex.pdg2.utils;

public interface IControl 
{
	Listener getListener();
	void setListener(Listener listener);
	
	public abstract class Listener
	{
		public abstract void select();
	}
}
