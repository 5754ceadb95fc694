/*
 * Draws the Box2D world's debug outlines as a scene object, using the active camera's matrix,
 * while the public active flag is set. The world field must be assigned before the first render,
 * and finish disposes the debug renderer, so nothing should render after it. The object reports a
 * fixed Z order of 5000 that is never dirty, ignores touches and per-frame updates, and render
 * returns 0 whatever lastTextureId was passed in.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.physics.box2d.Box2DDebugRenderer;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

public class PhysicsDebugRenderer implements ISceneObject {

    public World world;
    private Box2DDebugRenderer _renderer = new Box2DDebugRenderer();
    public boolean active = true;

    @Override
    public int render(Batch batch, SceneCamera activeCamera, int lastTextureId) {

        if ( active )
        {
            // The debug draw is wrapped in its own begin/end pair on the batch that was passed in.
            batch.begin();
            _renderer.render(world, activeCamera.getCameraMatrix());
            batch.end();
        }

        return 0;
    }

    @Override
    public int getZOrder() {
        return 5000;
    }

    @Override
    public boolean isZOrderDirty() {
        return false;
    }


    @Override
    public void setParentScene(Scene parent) {

    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public void finish() {
        // Releases the debug renderer's resources; calling render after this would use a disposed
        // renderer.
        _renderer.dispose();
    }

    @Override
    public boolean usesWorldCamera() {
        return true;
    }

    /**
     * Returns true even when active is false; that flag only suppresses drawing inside render.
     */
    @Override
    public boolean isActive() { return true; }

    @Override
    public void fixedUpdate(float stepSize) {

    }

    @Override
    public void update(float deltaTime) {

    }

    @Override
    public boolean receiveTouch() {
        return false;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        return false;
    }

    @Override
    public void touchesCancelled() {

    }
}
