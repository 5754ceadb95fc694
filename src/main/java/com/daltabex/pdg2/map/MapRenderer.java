/*
 * Draws the visible part of a tile map through the world camera and builds static Box2D ground for
 * it in the owning physics scene. render turns the camera rectangle into a range of tiles and
 * draws only those. createPhysicsBodies makes one body per tile from its polygon or from a full
 * box. createChainShapes instead traces the outlines of connected tiles into chain loops. Both
 * builders need setParentScene to have been given a PhysicsScene first, and otherwise do nothing.
 */
package com.daltabex.pdg2.map;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.utils.Constants;

import java.util.ArrayList;

public class MapRenderer implements ISceneObject
{
	/**
	 * Direction of the last hop between tiles; the tracer uses it to forbid hopping straight back.
	 */
	private static final int UP    = 0;
	private static final int DOWN  = 1;
	private static final int LEFT  = 2;
	private static final int RIGHT = 3;

	/**
	 * Marks tiles, at index y times map width plus x, already reached by a trace so that they do
	 * not start a new one.
	 */
	private boolean[] seenTiles;

	/**
	 * Scales tile size only when drawing; the physics builders use the unscaled tile size.
	 */
	public float tileScale = 1.0f;
    public TileMap map;
    private PhysicsScene _scene;
	private int _zOrder = Constants.ZINDEX_MAP;
	private boolean _zOrderDirty = true;

    public MapRenderer( TileMap map )
    {
        this.map = map;
    }

	public MapRenderer( TileMap map, float tileScale )
	{
		this.map = map;
		this.tileScale = tileScale;
	}

    public void setZOrder(int zOrder) {
        if(zOrder != _zOrder)
        {
            _zOrder      = zOrder;
            _zOrderDirty = true;
        }
    }

    @Override
    public int getZOrder() {
        return _zOrder;
    }

    /**
     * Reports a change once: the flag clears on read, so a second call returns false until
     * setZOrder changes the value; it starts dirty, so the first call returns true.
     */
    @Override
    public boolean isZOrderDirty() {
        boolean dirty = false;
        if(_zOrderDirty)
        {
            _zOrderDirty = false;
            dirty = true;
        }
        return dirty;
    }

    @Override
	public boolean usesWorldCamera() {
		return true;
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public boolean isRenderable() {
		return true;
	}
    
	@Override
	public void finish()
	{	
	}

	@Override
	public boolean receiveTouch() {
		return false;
	}

	@Override
	public boolean touchDown( int screenX, int screenY, int pointer, int button )
	{
		return false;
	}

	@Override
	public boolean touchUp( int screenX, int screenY, int pointer, int button )
	{
		return false;
	}

	@Override
	public boolean touchDragged (int screenX, int screenY, int pointer)
	{
		return false;
	}

	@Override
	public void touchesCancelled()
	{		
	}

	@Override
	public void update( float delta )
	{
	}

	@Override
	public void fixedUpdate(float delta)
	{	
	}

	@Override
	public int render(Batch batch, SceneCamera camera, int batchTag )
	{
			 
		if( map != null)
		{
			float startCoordsX = camera.getX();
			float startCoordsY = camera.getY();
			
			float endCoordsX = startCoordsX + camera.getWindowWidth()*camera.getScale();
			float endCoordsY = startCoordsY + camera.getWindowHeight()*camera.getScale();
			
			// The index range covers every tile touching the view; e.g. camera x 130 with 64-unit
			// tiles at scale 1 starts at column 2, and the +1 on the end takes in the partly
			// visible last column.
			int startX = (int)(startCoordsX / tileScale / map.getTileWidth());
			int startY = (int)(startCoordsY / tileScale / map.getTileHeight());
			int endX   = (int)(endCoordsX / tileScale  / map.getTileWidth()) + 1;
			int endY   = (int)(endCoordsY / tileScale / map.getTileHeight()) + 1;
			
			batch.setProjectionMatrix(camera.getCameraMatrix());
			batch.begin();
			for( int y = startY; y < endY; y++)
			{
				for( int x = startX; x < endX; x++)
				{
					Tile t = map.tileAt(x,y);
					if(t!= null)
					{
						TextureRegion region = t.getType().image;
						// Each tile is drawn half a unit wider and taller than its cell, so it
						// overlaps its neighbours slightly.
						batch.draw(region,x*map.getTileWidth()*tileScale,y*map.getTileHeight()*tileScale,(map.getTileWidth()+0.5f)*tileScale,(map.getTileHeight()+0.5f)*tileScale);
					}
				}
			}
			batch.end();
		}
		return 0;
	}

	@Override
	public void setParentScene(Scene scene)
	{
		// Any other scene type leaves _scene null, which makes both physics builders do nothing.
		if( scene instanceof PhysicsScene )
		{
			_scene = (PhysicsScene) scene;
		}
	}

	public void createPhysicsBodies()
	{
		if( _scene != null )
		{
			for( int y = 0; y < map.getHeight(); y++)
			{
				for( int x = 0; x < map.getWidth(); x++)
				{
					Tile t = map.tileAt(x,y);
					if(t!= null)
					{
						// Tile size in meters; each body sits at its cell centre, e.g. column 2
						// with 1 m tiles is centred at x 2.5.
						float width = map.getTileWidth() / _scene.getPixelsToMetersScale();
						float height = map.getTileHeight() / _scene.getPixelsToMetersScale();
						BodyDef bodyDef = new BodyDef();
						bodyDef.type = BodyDef.BodyType.StaticBody;
						bodyDef.position.set((x*width+width/2.0f),(y*height+height/2.0f));
						Body body = _scene.getWorld().createBody(bodyDef);
						PolygonShape shape = new PolygonShape();
						
						Vector2[] tilePolygon = t.getType().polygon;
						if( tilePolygon != null && tilePolygon.length> 0)
						{
							Vector2[] polygon = new Vector2[tilePolygon.length];
							for( int i = 0; i < tilePolygon.length;i++)
							{
								// Polygon points are relative to the cell origin, so they are
								// converted to meters and shifted by half a tile to be relative to
								// the body centre.
								polygon[i] = new Vector2(tilePolygon[i].x / _scene.getPixelsToMetersScale() - width/2.0f,tilePolygon[i].y / _scene.getPixelsToMetersScale() - height/2.0f);
							}
							shape.set(polygon);
						}
						else
						{
							// Tiles whose type has no polygon become a full-size box.
							shape.setAsBox(width / 2.0f,height / 2.0f);
						}
						FixtureDef fixtureDef = new FixtureDef();
						fixtureDef.shape = shape;
						fixtureDef.density = 1.0f;
						fixtureDef.filter.categoryBits = Constants.CATEGORY_GROUND;
						fixtureDef.filter.maskBits = Constants.MASK_GROUND;
						body.createFixture(fixtureDef);
						// The shape only serves as a template for the fixture, so it is disposed
						// once the fixture exists.
						shape.dispose();
					}
				}
			}
		}
	}
	
	public void createChainShapes()
	{
		if( _scene != null)
		{
			// Reset on every call; a tile already reached by an earlier trace in this call is not
			// used as a new starting tile.
			seenTiles = new boolean[map.getWidth()*map.getHeight()];
			for( int y = 0; y < map.getHeight(); y++)
			{
				for( int x = 0; x < map.getWidth(); x++)
				{
					Tile t = map.tileAt(x,y);
					if( t != null && !seenTiles[map.getWidth()*t.y+t.x] )
					{
						createChainShapeFromTile(t);
					}
				}
			}
		}
	}
	
	public void setMap( TileMap map )
	{
		this.map = map;
	}
	
	/**
	 * Walks the vertices of t in index order. Whenever the current vertex lies at local x or y of
	 * 0 or 50 and the tile across that side has a polygon, it hops to that tile's vertex nearest
	 * the current point. It stops on returning to the start vertex, and the collected points in
	 * meters become one chain loop.
	 */
	private void createChainShapeFromTile( Tile t )
	{
		seenTiles[map.getWidth()*t.y+t.x] = true;
		TileType type = t.getType();
		
		if( type.polygon == null || type.polygon.length < 3)
		{
			Logger.logError("Tile type missing a polygon");
			return;
		}
		
		int pointIndex = 0;
		Vector2 startPoint = t.vertexPointInMap(0,map);
		Vector2 currentPoint = t.vertexPointInMap(0,map);
		Vector2 currentLocalPoint = type.polygon[0];
		ArrayList<Vector2> verts = new ArrayList<Vector2>();
		verts.add( new Vector2( currentPoint.x / _scene.getPixelsToMetersScale(), currentPoint.y / _scene.getPixelsToMetersScale() ) );
		// -1 means no hop yet, so no direction is blocked on the first step.
		int moveDirection = -1;
		boolean justMoved = false;

		do
		{
			Tile targetTile = null;
			boolean dontAdd = false;
			int lastDirection = moveDirection;
			
			// Right after a hop, the side leading straight back to the previous tile is skipped so
			// the walk cannot bounce between two tiles; left, up, right, down are tried in that
			// order and the first match wins.
			if( !(justMoved && lastDirection == RIGHT) )
			{
				if( currentLocalPoint.x <= 0.0f )
				{
					targetTile = map.tileAt(t.x - 1, t.y );
					moveDirection = LEFT;
				}
			}
			if( !(justMoved && lastDirection == DOWN) )
			{
				if( targetTile == null && currentLocalPoint.y >= 50.0f )
				{
					targetTile = map.tileAt(t.x, t.y + 1 );
					moveDirection = UP;
				}
			}
			
			if( !(justMoved && lastDirection == LEFT) )
			{
				if( targetTile == null && currentLocalPoint.x >= 50.0f )
				{
					targetTile = map.tileAt(t.x + 1, t.y);
					moveDirection = RIGHT;
				}
			}
			if( !(justMoved && lastDirection == UP) )
			{
				if( targetTile == null && currentLocalPoint.y <= 0.0f )
				{
					targetTile = map.tileAt(t.x, t.y - 1 );
					moveDirection = DOWN;
				}
			}
			
			// A neighbour without a polygon has no outline to follow, so the walk stays on this tile.
			if( targetTile != null && targetTile.getType().polygon != null )
			{
				t    = targetTile;
				type = t.getType();
				seenTiles[map.getWidth()*t.y+t.x] = true;
				
				Vector2[] polygon = type.polygon;
				// The new tile's nearest vertex becomes the current point; an exact match at
				// distance 0 is the shared corner, so it is not added a second time.
				int closestIndex = -1;
				Vector2 closestPoint = null;
				float closestDistSq = Float.MAX_VALUE;
				for( int i = 0; i <polygon.length; i++ )
				{
					Vector2 point = t.vertexPointInMap(i,map);
					float xDiff = point.x - currentPoint.x;
					float yDiff = point.y - currentPoint.y;
					float distSq = xDiff*xDiff+yDiff*yDiff;
					if( distSq < closestDistSq )
					{
						closestDistSq  = distSq;
						closestIndex   = i;
						closestPoint   = point;
						
						if( distSq <= 0.0f)
						{
							dontAdd = true;
							break;
						}
					}
				}
				pointIndex        = closestIndex;
				currentPoint      = closestPoint;
				currentLocalPoint = polygon[closestIndex];
				justMoved         = true;
			}
			else
			{
				// With no hop, the walk steps to the next vertex of this tile, wrapping to 0 after
				// the last.
				if( pointIndex < type.polygon.length-1 )
				{
					pointIndex++;
				}
				else
				{
					pointIndex = 0;
				}
				currentPoint = t.vertexPointInMap(pointIndex,map);
				currentLocalPoint = t.getType().polygon[pointIndex];
				justMoved = false;
			}
			
			if( !dontAdd )
			{
				// The start point is left out because createLoop joins the last vertex back to the
				// first itself.
				if( !currentPoint.equals(startPoint))
				{
					verts.add( new Vector2( currentPoint.x / _scene.getPixelsToMetersScale(), currentPoint.y / _scene.getPixelsToMetersScale() ) );
				}
			}

		}
		while( !currentPoint.equals(startPoint));

		// Fewer than three points cannot form a loop, so no body is created; the body sits at the
		// origin because the vertices are already in map meters.
		if(verts.size()>=3 )
		{
			BodyDef bodyDef = new BodyDef();
			bodyDef.type = BodyDef.BodyType.StaticBody;
			bodyDef.position.set((0.0f),(0.0f));
			Body body = _scene.getWorld().createBody(bodyDef);
			ChainShape shape = new ChainShape();
			Vector2[] vertices = new Vector2[verts.size()];
			verts.toArray(vertices);
			shape.createLoop(vertices);
			FixtureDef fixtureDef = new FixtureDef();
			fixtureDef.shape = shape;
			fixtureDef.density = 1.0f;
			fixtureDef.friction = map.getGroundFriction();
			body.createFixture(fixtureDef);
			shape.dispose();
		}
	}
}
