/*
 * Turns touches in the level editor into tile edits and map object placement on the scene's tile
 * map. Each touch or drag converts screen coordinates to a tile cell through the scene camera,
 * then runs whichever tool flags are set, and more than one tool can act on the same touch. Tile
 * edits build a top-down char grid of filled and empty cells, let
 * TileMapLoader.convertToDetailedMap choose a char per cell, and rebuild tiles from those chars
 * through the scene's tile type dictionary. setParentScene must receive an EditorScene before any
 * touch, since the map, camera and dictionary come from it. The class handles input only and draws
 * nothing.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.gamescenes.EditorScene;
import com.daltabex.pdg2.map.MapObject;
import com.daltabex.pdg2.map.Tile;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.map.TileMapLoader;
import com.daltabex.pdg2.map.TileType;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

public class MapDrawController implements ISceneObject
{
	private	EditorScene _scene;
	public boolean touchDownEnabled = true;
	/**
	 * The tool flags are independent public switches, and nothing here clears the others when one
	 * is set.
	 */
	public boolean drawToolEnabled = false;
	public boolean eraserToolEnabled = false;
	public boolean itemToolEnabled = false;
	public boolean itemEraserToolEnabled = false;
	private TileMapLoader _loader;
	private TileMap _levelMap;
	public MapObject.Type selectedMapItem = MapObject.Type.ROCK_SMALL;
	private int tileX, tileY;
	
	//How many different types of rocks
	private int amountOfRocks = 2;
	private int amountOfTrees = 2;
	/**
	 * rockIndex and treeIndex start at 1 and are advanced before use, so the first placement picks
	 * variant 2.
	 */
	private int rockIndex = 1;
	private int treeIndex = 1;
	
	@Override
	public boolean isRenderable()
	{
		return false;
	}

	@Override
	public void setParentScene(Scene scene)
	{
		if(scene instanceof EditorScene)
		{
			_scene=(EditorScene)scene;
			_levelMap = _scene.getLevelMap();
			_loader = new TileMapLoader(_scene.getDirector().getDataManager());
		}
	}

	/**
	 * Rebuilds only the filled cells in the last column and the top row from a fresh conversion,
	 * and leaves all other cells as they are. charMap is indexed [x][row] with row 0 at the top,
	 * so tile y maps to row mapHeight-1-y. With height 5, y=4 is row 0.
	 */
	public void redrawMapDetailsOnRightAndTopEdges()
	{
		int mapWidth, mapHeight;
		
		mapWidth = _levelMap.getWidth();
		mapHeight = _levelMap.getHeight();
		char[][] charMap = new char[mapWidth][mapHeight];
		
		for (int y = 0 ; y < mapHeight ; ++y)
	    {
			for (int x = 0 ; x < mapWidth ; ++x)
		    {
				if(_levelMap.tileAt(x, y)!=null)
					charMap[x][mapHeight-1-y] = 'X';
				else
					charMap[x][mapHeight-1-y] = '.';
		    }
	    }
		
		TileMapLoader.convertToDetailedMap(charMap);
		
		//Right edge
		for (int y = 0 ; y < mapHeight ; ++y)
	    {
			if(_levelMap.tileAt(mapWidth-1, y)!=null)
			{
				TileType type = _scene.getTileTypeDictionary().get(""+charMap[mapWidth-1][mapHeight-1-y]);
				Tile tile = new Tile(type);
				_levelMap.setTile(mapWidth-1, y , tile);
		    }
	    }
		
		//Top edge
		for (int x = 0 ; x < mapWidth ; ++x)
	    {
			if(_levelMap.tileAt(x, mapHeight-1)!=null)
			{
				// The top tile row, y = mapHeight-1, is row 0 of charMap.
				TileType type = _scene.getTileTypeDictionary().get(""+charMap[x][mapHeight-1-(mapHeight-1)]);
				Tile tile = new Tile(type);
				_levelMap.setTile(x, mapHeight-1 , tile);
		    }
	    }	
	}
	
	private void drawOrEraseTile()
	{
		int mapWidth, mapHeight;
		mapWidth = _levelMap.getWidth();
		mapHeight = _levelMap.getHeight();
		
		// Out-of-range cells return early, since the char grid writes below would otherwise throw.
		if(tileX< 0 || tileX>=mapWidth || tileY< 0 || tileY>=mapHeight)
		{
			Logger.log("Touch outside the borders at "+tileX+", "+tileY);
			return;
		}
		
		System.out.println("TouchedTile: "+tileX+", "+tileY);
		
		char[][] charMap = new char[mapWidth][mapHeight];
		
		for (int y = 0 ; y < mapHeight ; ++y)
	    {
			for (int x = 0 ; x < mapWidth ; ++x)
		    {
				if(_levelMap.tileAt(x, y)!=null)
					charMap[x][mapHeight-1-y] = 'X';
				else
					charMap[x][mapHeight-1-y] = '.';
		    }
	    }
		
		// The touched cell is changed in the char grid before conversion, so the chars chosen for
		// its neighbours reflect the edit.
		if(drawToolEnabled)
		{
			charMap[tileX][mapHeight-1-tileY] = 'X';
		}
		else if(eraserToolEnabled)
		{
			charMap[tileX][mapHeight-1-tileY] = '.';
		}
		
		TileMapLoader.convertToDetailedMap(charMap);
		
		//Draw or erase the tile
		if(drawToolEnabled)
		{
			TileType type = _scene.getTileTypeDictionary().get(""+charMap[tileX][mapHeight-1-tileY]);
			Tile tile = new Tile(type);
			_levelMap.setTile(tileX, tileY, tile);
		}
		else if(eraserToolEnabled)
		{
			_levelMap.tileAt(tileX, tileY);
			_levelMap.setTile(tileX, tileY, null);
		}
		
		//Redraw the 8 cells around the drawn or erased cell
		for (int y = 0 ; y < mapHeight ; ++y)
	    {
			for (int x = 0 ; x < mapWidth ; ++x)
		    {
				// Scans the whole map but refreshes only filled cells within one step of the
				// touched cell. An erased cell is now null and is skipped.
				if(_levelMap.tileAt(x, y)!=null
				&& (x==tileX-1 || x==tileX || x==tileX+1)
				&& (y==tileY-1 || y==tileY || y==tileY+1)
				)
				{
					TileType type = _scene.getTileTypeDictionary().get(""+charMap[x][mapHeight-1-y]);
					Tile tile = new Tile(type);
					_levelMap.setTile(x, y, tile);
			    }
		    }
	    }
	}
	
	/**
	 * Places one object of the selected type at the current cell. For ROCK_SMALL and TREE, each
	 * call advances a variant counter that wraps after two. With rockIndex at 1, the first call
	 * sets 2 and places ROCK_LARGE, and the next wraps to 1 and places ROCK_SMALL. Other selected
	 * types keep their type, and the name is used only in the log line.
	 */
	private void useItemTool()
	{
		MapObject item = new MapObject();
		item.type = selectedMapItem;
		String itemName = "";
		if(item.type == MapObject.Type.ROCK_SMALL)
		{
			rockIndex+=1;
			if(rockIndex>amountOfRocks) rockIndex = 1;
			if(rockIndex==1)
			{
				item.type = MapObject.Type.ROCK_SMALL;
				itemName = "RockSmall";
			}
			else if(rockIndex==2)
			{
				item.type = MapObject.Type.ROCK_LARGE;
				itemName = "RockLarge";
			}
		}
		else if(item.type == MapObject.Type.BASKET)
		{
			itemName = "BasketProdigy";
		}
		else if(item.type == MapObject.Type.TREE)
		{
			treeIndex+=1;
			if(treeIndex>amountOfTrees) treeIndex = 1;
			if(treeIndex==1)
			{
				item.type = MapObject.Type.TREE;
				itemName = "Tree1";
			}
			else if(treeIndex==2)
			{
				item.type = MapObject.Type.TREE_SMALL;
				itemName = "Tree2";
			}
		}
		else if(item.type == MapObject.Type.START_POSITION)
		{
			itemName = "Platform";
		}
		item.tileX = tileX;
		item.tileY = tileY;
		_scene.addMapObject(item);
		System.out.println("Map item "+itemName+" drawn to position ("+tileX+", "+tileY+")");
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		// Once enabled, the touch is consumed by returning true, even when it fell outside the
		// map.
		if(!touchDownEnabled) return false;
			
		
		SceneCamera camera = _scene.getSceneCamera();
		float screenToWorldScale = camera.getScale();
		// The world position is the camera origin plus the screen offset times the camera scale.
		// The cell is that position divided by a tenth of the tile size and truncated toward zero,
		// so -0.5 also gives cell 0.
		float cursorX = camera.getX() + screenX*screenToWorldScale;
		float cursorY = camera.getY() + (screenY*screenToWorldScale);
		
		tileX = (int)(cursorX/(_levelMap.getTileWidth()/10.0f));
		tileY = (int)(cursorY/(_levelMap.getTileHeight()/10.0f));
		Logger.log("WorldPos: "+cursorX+", "+cursorY+" tile: "+tileX+", "+tileY);
		
		if(drawToolEnabled || eraserToolEnabled) drawOrEraseTile();
		if(itemToolEnabled) useItemTool();
		if(itemEraserToolEnabled) _scene.removeMapObject(tileX, tileY);
		
		return true;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if(!touchDownEnabled) return false;
		SceneCamera camera = _scene.getSceneCamera();
		float screenToWorldScale = camera.getScale();
		float cursorX = camera.getX() + screenX*screenToWorldScale;
		float cursorY = camera.getY() + (screenY*screenToWorldScale);
		
		int tileXTarget = (int)(cursorX/(_levelMap.getTileWidth()/10.0f));
		int tileYTarget = (int)(cursorY/(_levelMap.getTileHeight()/10.0f));
		
		// Drags act only when the cell changes, so holding still neither re-places objects nor
		// reruns the tile tools. The method returns false in every case.
		if(tileX!=tileXTarget || tileY!=tileYTarget)
		{
			tileX = tileXTarget;
			tileY = tileYTarget;
			if(drawToolEnabled || eraserToolEnabled) drawOrEraseTile();
			if(itemToolEnabled) useItemTool();
			if(itemEraserToolEnabled) _scene.removeMapObject(tileX, tileY);
		}
		
		return false;
	}

	@Override
	public int getZOrder()
	{
		return 100;
	}

	@Override
	public void update(float dt)
	{
	}

	@Override
	public void fixedUpdate(float dt)
	{
	}

	@Override
	public int render(Batch spriteBatch, SceneCamera camera, int screenPosY)
	{
		return 0;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public void finish()
	{
	}

	@Override
	public boolean usesWorldCamera()
	{
		return true;
	}

	@Override
	public boolean isZOrderDirty()
	{
		return false;
	}

	/**
	 * Replaces the map that later touches edit; setParentScene also sets it from the scene.
	 */
	public void setMap(TileMap map)
	{
		_levelMap = map;
	}

	@Override
	public boolean receiveTouch()
	{
		return false;
	}

	@Override
	public void touchesCancelled()
	{
	}

}
