/*
 * Scene that owns a Box2D World and keeps each PhysicsSprite's bodies in step with removal from
 * the scene. _world is not created here, so a subclass must assign it before objects are removed
 * or finish runs.
 */
package com.daltabex.pdg2.scene;

import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.render.ISceneObject;

public abstract class PhysicsScene extends Scene {
    protected World _world;
    protected float _pixelsToMetersScale;

    public PhysicsScene() {
        super();
        _pixelsToMetersScale = 1.0f;
    }

    /**
     * Removal during an update loop is deferred like in Scene; otherwise the bodies are destroyed
     * first, then the object is detached.
     */
    @Override
    public void removeObject(ISceneObject object) {
        if (_inUpdate) {
            removeObjectOnNextFrame(object);
        } else {
            if (object instanceof PhysicsSprite) {
                final PhysicsSprite physicsSprite = (PhysicsSprite) object;
                removeBody(physicsSprite);
            }
            _objects.remove(object);
            object.setParentScene(null);
        }
    }

    // Destroys the bodies of the sprite and all its children
    private void removeBody(final PhysicsSprite physicsSprite) {
        if (physicsSprite.getBody() != null) {
            _world.destroyBody(physicsSprite.getBody());
        }
        if (physicsSprite.getChildren() != null) {
            for (PhysicsSprite child : physicsSprite.getChildren()) {
                removeBody(child);
            }
        }
    }

    public final float getPixelsToMetersScale() {return _pixelsToMetersScale;}

    public World getWorld() {return _world;}

    @Override
    public void finish() {
        _world.dispose();
    }
}
