/*
 * Platform audio contract: play music or effects by resource name. Pitch, volume and pan setters
 * address an effect by an int id.
 */
package com.daltabex.pdg2.nativemanagers;

public interface IAudioSystem 
{
	public void playMusic(String resourceName);
	public int playEffect(String resourceName, float volume, float pitch, float pan);
	public int setPitch(int id, float pitch);
	public int setVolume(int id, float volume);
	public int setPan(int id, float pan);
}
