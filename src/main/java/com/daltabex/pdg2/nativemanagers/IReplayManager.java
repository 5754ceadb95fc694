package com.daltabex.pdg2.nativemanagers;

import java.util.HashMap;

public interface IReplayManager 
{
	/**
	 * Check before startRecording. Pause and resume act on a recording that has already started.
	 */
	public boolean canRecord();
	public void pauseRecording();
	public void startRecording();
	public boolean isRecording();
	public void resumeRecording();
	public void stopRecording();
	public void showReplay();
	
	/**
	 * This is used to reference your level. It must be of following form:
	 * {
	 *    "LevelId": @"1", 
	 *    "LevelName" : @"1"
	 * }
	 * For now I would suggest that for levels that are ordered ("Level 1", "Level 1")
	 * and levels that are separate ("Blue Level", "Red Level") you name levels with their
	 * corresponding XML name.
	 * 
	 *  You can implement this, while recording is not started and recording is started
	 *  
	 * @param metaData
	 */
	public void setMetadata(HashMap<String,String> metaData);
    public void openLink(String urlString);
    public void initialize();
}
