/*
 * Fills a rectangle with the sprite's color in place of normal sprite drawing, because
 * _overrideDraw is set. draw uses its own ShapeRenderer with the batch's projection and alpha
 * blending turned on only for the fill. finish disposes that renderer.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.daltabex.pdg2.render.ISceneObject;

public class ColorLayer extends PhysicsSprite implements ISceneObject
{
	private ShapeRenderer _shapeRenderer;
	
	public ColorLayer(Color color, float width, float height)
	{
		super();
		this._shapeRenderer = new ShapeRenderer();
		this.setColor(color);
		this.width = width;
		this._width = (int)width;
		this.height = height;
		this._height = (int)height;
		this._overrideDraw = true;
	}
	
	@Override
	public void draw(Batch batch)
	{
		float[] verts = getVertices();
		Gdx.gl.glEnable(GL20.GL_BLEND);
		Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
		this._shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
		this._shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
		this._shapeRenderer.setColor(getColor());
		// The corner follows the first vertex. The size stays the int width and height given at
		// construction.
		this._shapeRenderer.rect(verts[Batch.X1], verts[Batch.Y1], this._width, this._height);
		this._shapeRenderer.end();
		Gdx.gl.glDisable(GL20.GL_BLEND);
	}
	
	@Override
	public void finish()
	{
		super.finish();
		this._shapeRenderer.dispose();
	}
}
