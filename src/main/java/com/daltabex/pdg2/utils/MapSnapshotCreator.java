/*
 * Renders a tile map and its objects into an off-screen image of a given size and returns it as a
 * texture region. Each call builds its own sprite batch, frame buffer and map renderer, and
 * centres a camera on the first start-position or basket object. It then draws the background, the
 * tiles and the objects, in that order. Object sprites are read once per file name into a cache
 * shared across calls, then repositioned and rescaled for each object that uses them.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.map.MapObject;
import com.daltabex.pdg2.map.MapRenderer;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.AtlasManager;
import com.daltabex.pdg2.scene.SceneCamera;

import java.util.HashMap;

public class MapSnapshotCreator
{
	private AtlasManager _atlasManager;
	private CCBReader _ccbReader;
	private HashMap<String,PhysicsSprite>	_mapElementCache;
	
	public MapSnapshotCreator(AtlasManager mapAtlas, CCBReader ccbReader)
	{
		_mapElementCache = new HashMap<String,PhysicsSprite>();
		
		_atlasManager = mapAtlas;
		_ccbReader = ccbReader;
	}
	
	public TextureRegion createSnapshot(TileMap levelMap, int maxWidth, int maxHeight, boolean startPosition)
	{
		SpriteBatch spriteBatch = new SpriteBatch();
		
		//Create framebuffer
		FrameBuffer frameBuffer = new FrameBuffer(Pixmap.Format.RGB888, maxWidth, maxHeight, false);
		frameBuffer.getColorBufferTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
		TextureRegion textureRegion = new TextureRegion(frameBuffer.getColorBufferTexture());
		// The region is flipped vertically because frame buffer textures come out upside down when
		// drawn.
		textureRegion.flip(false, true);

		
		//Calculate correct zoom level
		float mapHeight = (levelMap.getTileHeight()*levelMap.getHeight());
		float mapWidth = (levelMap.getTileWidth()*levelMap.getWidth());
		
		float wScale = maxWidth/mapWidth;
		float hScale = maxHeight/mapHeight;
		// Taking the larger ratio makes the map cover the whole image and crops the other axis. A
		// 400x200 map in a 200x200 image gives wScale 0.5 and hScale 1, so scale is 1 and only
		// half the width shows.
		float scale = (wScale>hScale)?wScale:hScale;

		//Tile renderer
		MapRenderer mapRenderer = new MapRenderer(levelMap,scale);
		
		frameBuffer.begin();
		Gdx.gl.glClearColor(1.0f, 1.0f, 1.0f, 1.0f);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
		
		
		//Use the first basket/start position
		SceneCamera camera = new SceneCamera(frameBuffer.getWidth(),frameBuffer.getHeight());
		// If no matching object exists, scrollTo stays at the origin and the clamp below pins the
		// view to the bottom-left corner.
		Vector2 scrollTo = new Vector2();
		for(MapObject object : levelMap.getMapObjects())
			if(startPosition && object.type==MapObject.Type.START_POSITION)
			{
				scrollTo = levelMap.mapObjectPosition(object);
				break;
			}
			else if(!startPosition && object.type==MapObject.Type.BASKET)
			{
				scrollTo = levelMap.mapObjectPosition(object);
				break;
			}
		//Don't allow camera to show off map boundaries
		Vector2 cPos = new Vector2(scrollTo.x*scale-maxWidth*0.5f, scrollTo.y*scale-maxHeight*0.5f);
		// Because scale is at least each axis ratio, mapWidth*scale-maxWidth is never negative, so
		// the clamp range is valid.
		camera.setPosition(Math.min(Math.max(cPos.x, 0), mapWidth*scale-maxWidth),Math.min(Math.max(cPos.y, 0), mapHeight*scale-maxHeight));		
		
		
		spriteBatch.begin();
		spriteBatch.setProjectionMatrix(new Matrix4().setToOrtho2D(0, 0, maxWidth, maxHeight));
		// The background is drawn from the image origin, before the tiles, so the tiles cover it.
		spriteBatch.draw(_atlasManager.findRegion("LevelPhotoBg"), 0,0);
		spriteBatch.end();
		
		//Render tiles
		mapRenderer.render(spriteBatch, camera, 0);
		
		//Render map items
		for(MapObject item : levelMap.getMapObjects())
		{
			//Cached map elements
			PhysicsSprite ccb = _mapElementCache.get(item.fileName());
			if(ccb==null)
			{
				ccb = _ccbReader.readFile("objects/"+item.fileName()+".ccb");
				_mapElementCache.put(item.fileName(), ccb);
				// Only the first load removes the physics body; cached sprites are reused after
				// that without one.
				ccb.destroyBody();
			}
			Vector2 tilePos = levelMap.mapObjectPosition(item);
			ccb.setPosition(tilePos.x*scale, tilePos.y*scale);
			ccb.setScale(scale);
			ccb.fixedUpdate(0);
			ccb.update(0);
			ccb.setZOrder(Constants.ZINDEX_STAGE_OBJECT);
			ccb.render(spriteBatch, camera, 0);
		}
		
		frameBuffer.end();
		mapRenderer.finish();
		spriteBatch.dispose();
		
		return textureRegion;
	}
}
