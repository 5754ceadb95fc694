/*
 * Scene object that never draws or updates and only logs the screen coordinates of each
 * touch-down. Every touch handler returns false, so touches are never consumed here.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.utils.Constants;

public class TouchDebugListener implements ISceneObject
{

    @Override
    public boolean isRenderable()
    {
        return false;
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public boolean receiveTouch()
    {
        return true;
    }

    @Override
    public boolean isZOrderDirty() {
        return false;
    }

    @Override
    public int getZOrder() {
        // Its place among scene objects comes from a shared constant.
        return Constants.ZINDEX_TOUCH_DEBUG_LISTENER;
    }

    @Override
    public void setParentScene(Scene scene) {

    }

    @Override
    public boolean usesWorldCamera() {
        return true;
    }

    @Override
    public int render(Batch worldBatch, SceneCamera worldCamera, int currentBatchTag) {
        // Draws nothing and returns batch tag 0.
        return 0;
    }

    @Override
    public void fixedUpdate(float dt) {

    }
    @Override
    public void update(float delta)
    {

    }

    @Override
    public void finish()
    {

    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Logs the raw screen coordinates, then returns false so the touch is not consumed.
        Logger.log("Touch down at: " + screenX + ", " + screenY);
        return false;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        // Ignored and not consumed.
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        // Ignored and not consumed.
        return false;
    }

    @Override
    public void touchesCancelled() {

    }
}
