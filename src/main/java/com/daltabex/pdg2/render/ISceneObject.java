package com.daltabex.pdg2.render;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

public interface ISceneObject {
    // Updates the object with delta time
    public void update(float dt);

    /**
     * The scene calls this with the physics time step on every object, including inactive ones.
     */
    void fixedUpdate(float dt);

    // Renders the object on batch
    public int render(Batch spriteBatch, SceneCamera camera, int lastDrawTag);

    // z-order of the object, lower values render first
    public int getZOrder();

    public void touchesCancelled();

    public boolean touchDown(int screenX, int screenY, int pointer, int button);

    public boolean touchUp(int screenX, int screenY, int pointer, int button);

    public boolean touchDragged(int screenX, int screenY, int pointer);

    public void setParentScene(Scene scene);

    public boolean usesWorldCamera();

    public boolean isActive();

    /**
     * Checked only on active objects after update; one true value makes the scene re-sort before
     * the next render.
     */
    public boolean isZOrderDirty();

    public boolean isRenderable();

    public boolean receiveTouch();

    public void finish();
}
