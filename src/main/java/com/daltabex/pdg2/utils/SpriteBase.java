/*
 * A Sprite subclass whose reported size is kept apart from the size Sprite uses for its vertices.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureRegion;

/**
 * Base of every drawn node. The public width and height fields are the node's size: layouts may
 * set only the fields, so getWidth and getHeight read them, and setSize keeps them in step.
 */
public class SpriteBase extends Sprite
{
    // No initialisers: Sprite's constructor calls setSize before they would run.
    public float width;
    public float height;

    public SpriteBase()
    {
        super();
    }

    public SpriteBase(TextureRegion region)
    {
        super(region);
    }

    @Override
    public void setSize(float width, float height)
    {
        // Sprite's own size must still be set, since its vertex positions come from it.
        super.setSize(width, height);
        this.width = width;
        this.height = height;
    }

    @Override
    public float getWidth()
    {
        // A value written straight to the field changes what this returns, but the drawn size
        // changes only on the next setSize.
        return this.width;
    }

    @Override
    public float getHeight()
    {
        return this.height;
    }
}
