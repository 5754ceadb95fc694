/*
 * Loads course data on a background thread while the scene keeps updating, then switches to the
 * menu with a black fade once loading is done. init registers the art atlas, resets the menu visit
 * count and starts the thread. update polls the volatile ready flag each frame and, after joining
 * the thread, sets the next scene once. A deep link that arrives meanwhile is stored in persistent
 * data.
 */
package com.daltabex.pdg2.gamescenes;

import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.TileType;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.visualeffects.TreeLeaves;

public class LoaderScene extends Scene
{
	/**
	 * Written by the loading thread and read by update on the render thread; volatile makes the
	 * write visible across them.
	 */
	private volatile boolean ready = false;
	/**
	 * ready stays true after loading, so this flag keeps setScene from being called again on later
	 * frames.
	 */
	private boolean sceneChanged = false;
	Thread loadingThread;

	@Override
	public void init()
	{
		_director.getAtlasManager().registerAtlas("gameart");
		_director.getPersistentData().mainMenuVisitedCount = 0;
		loadingThread = new Thread()
		{
			@Override
			public void run ()
			{
				Logger.log("Start loading thread");
				_director.getDataManager().loadCourseData("data/types.txt");
				TileType.setTileTypeDictionary(_director.getDataManager().getTileTypeDictionary());
				Logger.log("End loading thread");
				ready = true;
			}
		};
		loadingThread.start();
		
		// invisible leaves placed off-screen
		TreeLeaves leaves = new TreeLeaves();
		leaves.visible = false;
		leaves.setPosition(-100.0f,-100.0f);
		addObject(leaves);
	}

	@Override
	public void update(float delta)
	{
		if(ready && !sceneChanged)
		{
			try
			{
				// ready is the thread's last assignment, so this join waits at most for run to
				// return.
				loadingThread.join();
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
			sceneChanged = true;
			_director.setScene(new MenuScene(),SceneDirector.FadeType.BLACK);
		}
	}

	@Override
	public void finish()
	{
	}

	@Override
	public boolean keyDown (int keycode)
	{
		return false;
	}

	@Override
	public boolean keyUp (int keycode)
	{
		return false;
	}

	@Override
	public boolean keyTyped (char character)
	{
		return false;
	}

	@Override
	public boolean openDeepLinkMap(String encodedMap) {
		PersistentData pd = _director.getPersistentData();
		pd.deepLinkMap = encodedMap;
		// Returning true reports the link as handled once it has been stored.
		return true;
	}
}
