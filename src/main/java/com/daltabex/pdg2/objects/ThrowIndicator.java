/*
 * Draws an aiming indicator as a row of filled squares running from the sprite's origin at a set
 * angle, scrolling outward over time. setSize maps one value linearly onto both the row length and
 * the gap between squares, update advances a scroll offset that wraps at that gap, and draw fills
 * the squares through a ShapeRenderer using the projection render gave the batch.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;

public class ThrowIndicator extends PhysicsSprite {

    private float _angle = 0;
    private float _length = 50;
    private float _minLength = 10;
    private float _maxLength = 55;
    private float _minDistance = 3;
    private float _maxDistance = 7;
    private float _distance = 7;
    private float _size = 0.5f;
    private float _offset = 0;
    private float _speed = 6;

    private ShapeRenderer _shapeRenderer;

    public ThrowIndicator()
    {
        _shapeRenderer = new ShapeRenderer();
        _overrideDraw = true;
    }

    public void setAngle(float angle)
    {
        _angle = angle;
    }

    public void setLength(float length)
    {
        _length = length;
    }

    public void setDistance(float distance)
    {
        _distance = distance;
    }

    public float getMaxLength()
    {
        return _maxLength;
    }

    /**
     * Size 0 gives length 10 and gap 3, size 1 gives 55 and 7; 0.5 gives 32.5 and 5.
     */
    public void setSize(float size)
    {
        _size = size;
        float range = _maxLength - _minLength;
        _length = size * range + _minLength;
        range = _maxDistance - _minDistance;
        _distance = size * range + _minDistance;
    }

    @Override
    public void update(float dt)
    {
        _offset += _speed * dt;
        // Wrapping by one gap keeps the first square between 0 and one gap from the origin.
        if (_offset >= _distance) _offset -= _distance;
    }

    @Override
    public void draw(Batch batch)
    {
        float i = 0 + _offset;
        float minSize = 1;
        float maxSize = 5;

        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);
        _shapeRenderer.setProjectionMatrix(batch.getProjectionMatrix());
        _shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
        _shapeRenderer.setColor(getColor());
        for (;i < _length; i += _distance)
        {
            // Squares grow from 1 at the origin to 5 at the maximum length, e.g. 3 at 27.5.
            float size = minSize + (maxSize-minSize)*(i/_maxLength);
            // MathUtils.cos and sin take radians, so the angle is in radians.
            _shapeRenderer.rect( MathUtils.cos(_angle)*i, MathUtils.sin(_angle)*i,size,size);
        }
        _shapeRenderer.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
    }

    @Override
    public void finish()
    {
        super.finish();
        _shapeRenderer.dispose();
    }
}
