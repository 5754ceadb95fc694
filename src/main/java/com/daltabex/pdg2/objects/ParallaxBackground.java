/*
 * Draws a layered sky behind the scene with the UI camera: a stretched sky region, then each layer
 * shifted by the stored offset times the layer's own parallax factor. setParentScene must run
 * before render, because it stores the scene, computes the pixel scale and builds the layers.
 * render begins and ends its own batch. Each TopImageLayer ends that batch partway through to fill
 * the area below itself with a ShapeRenderer, then begins it again. finish disposes those shape
 * renderers.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

import java.util.ArrayList;

public class ParallaxBackground implements ISceneObject {

    /**
     * Layers are drawn in list order, so later entries cover earlier ones.
     */
    private ArrayList<Layer> _layers = new ArrayList<Layer>();

    private TextureRegion _bg;

    private float _x;

    private float _y;

    /**
     * Ratio of window width to canvas width that multiplies every region's pixel size. A 1920
     * window over a 480 canvas gives 4.
     */
    private float _pixelScale;

    private Scene _parentScene;

    private abstract class Layer {
        abstract void setParallaxFactor(float factor);
        abstract void finish();
        abstract void draw(Batch batch, SceneCamera camera, float offsetX, float offsetY);
    }

    private class ImageLayer extends Layer {
        /**
         * A factor of 0 keeps the layer fixed, as with the sun; larger factors move it further for
         * the same offset.
         */
        float parallaxFactor = 1.0f;
        float x;
        float y;
        TextureRegion image;
        boolean repeat;

        ImageLayer(TextureRegion region, float x, float y, boolean repeat, float parallaxFactor) {
            image = region;
            this.x = x;
            this.y = y;
            this.repeat = repeat;
            this.parallaxFactor = parallaxFactor;
        }

        void draw(Batch batch, SceneCamera camera, float offsetX, float offsetY) {
            float uiScale = _parentScene.getUIScale();
            if (repeat) {

                // Start at a standard place behind us
                float startX = (float) Math.floor((-offsetX * parallaxFactor) / (image.getRegionWidth() * _pixelScale));
                // Snaps startX to a whole number of tiles, so the first tile's screen position,
                // startX + offsetX * factor, lies in (-tileWidth, 0]. With offsetX -250, factor
                // 0.1 and tile width 100: floor(25 / 100) is 0, so the first tile is drawn at -25.
                startX *= image.getRegionWidth() * _pixelScale;

                // Y follows the offset scaled by the parallax factor
                float destY = y + (offsetY * parallaxFactor);

                // Tiles are added until the left edge of the next one reaches the window width.
                // Dividing by uiScale converts window units into camera units.
                while (startX + (offsetX * parallaxFactor) < camera.getWindowWidth()) {
                    batch.draw(image, (startX + (offsetX * parallaxFactor)) / uiScale, destY / uiScale, image.getRegionWidth() * _pixelScale / uiScale, image.getRegionHeight() * _pixelScale / uiScale);
                    // Each step is one unit shorter than a tile, so neighbouring tiles overlap by
                    // one unit.
                    startX += (image.getRegionWidth() * _pixelScale) - 1;
                }
            } else {
                // Y and X need to scale according to the offset
                float destY = y + (offsetY * parallaxFactor);
                // A non-repeating layer is drawn once at its own position plus the scaled offset.
                float destX = x + (offsetX * parallaxFactor);
                batch.draw(image, destX / uiScale, destY / uiScale, image.getRegionWidth() * _pixelScale / uiScale, image.getRegionHeight() * _pixelScale / uiScale);
            }
        }

        void setParallaxFactor(float factor) {
            this.parallaxFactor = factor;
        }

        void finish() {
            // nothing to do here
        }
    }

    private class TopImageLayer extends Layer {
        float y;
        TextureRegion image;
        float parallaxFactor = 1.0f;
        /**
         * The same color tints the image when colorize is set and always fills the area below it.
         */
        Color color = Color.WHITE;
        boolean colorize;
        ShapeRenderer shapeRenderer = new ShapeRenderer();

        TopImageLayer(TextureRegion region, float y, float parallaxFactor, Color color, boolean colorize) {
            image = region;
            // The constructor takes the top edge and stores the bottom edge. A region 40 pixels
            // high at pixel scale 4 moves y down by 160.
            this.y = y - (image.getRegionHeight() * _pixelScale);
            this.parallaxFactor = parallaxFactor;
            this.color = color;
            this.colorize = colorize;
        }
        TopImageLayer(TextureRegion region, float y, float parallaxFactor, Color color) {
            this(region, y, parallaxFactor, color, true);
        }

        void setParallaxFactor(float factor) {
            this.parallaxFactor = factor;
        }

        void finish() {
            shapeRenderer.dispose();
        }

        void draw(Batch batch, SceneCamera camera, float offsetX, float offsetY) {

            if (colorize) {
                batch.setColor(color);
            }

            float uiScale = _parentScene.getUIScale();

            // Start at a standard place behind us
            float startX = (float) Math.floor((-offsetX * parallaxFactor) / (image.getRegionWidth() * _pixelScale));
            startX *= image.getRegionWidth() * _pixelScale;

            // Y follows the offset scaled by the parallax factor
            float destY = y + (offsetY * parallaxFactor);

            while (startX + (offsetX * parallaxFactor) < camera.getWindowWidth()) {
                batch.draw(image, (startX + (offsetX * parallaxFactor)) / uiScale, destY / uiScale, image.getRegionWidth() * _pixelScale / uiScale, image.getRegionHeight() * _pixelScale / uiScale);
                startX += (image.getRegionWidth() * _pixelScale) - 1;
            }

            // Draws one more copy at x = offsetX * factor, one unit higher than the row of tiles.
            batch.draw(image, (offsetX * parallaxFactor) / uiScale, (destY + 1) / uiScale, image.getRegionWidth() * _pixelScale / uiScale, image.getRegionHeight() * _pixelScale / uiScale);

            if (colorize) {
                // The tint is reset so that later draws on the shared batch are not colored.
                batch.setColor(Color.WHITE);
            }

            // End the batch
            batch.end();

            // Fill the area below the layer with its color
            shapeRenderer.setProjectionMatrix(camera.getCameraMatrix());
            // The batch was ended first, because the batch and the shape renderer cannot draw at
            // the same time. The batch is begun again afterwards so that render's final end stays
            // matched.
            shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);
            shapeRenderer.setColor(color);
            // Fills from the bottom of the window up to the layer's bottom edge, across the full
            // window width.
            shapeRenderer.rect(0.0f, 0.0f, camera.getWindowWidth() / uiScale, destY / uiScale);
            shapeRenderer.end();

            // And begin again
            batch.begin();
        }
    }

    // ISceneObject interface

    @Override
    public int getZOrder() {
        return -1000;
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public boolean usesWorldCamera() {
        // Both the layers and the sky are positioned in window units scaled by uiScale, not in
        // world coordinates.
        return false;
    }

    @Override
    public void setParentScene(Scene scene) {
        // Save our scene
        _parentScene = scene;

        // Layers are appended, not replaced, so each call adds six more.
        _bg = scene.getDirector().getAtlasManager().findRegion("Sky");
        _pixelScale = scene.getDirector().getWindowWidth() / scene.getDirector().getCanvasWidth();
        // add layers
        _layers.add(new ImageLayer(scene.getDirector().getAtlasManager().findRegion("sun"), scene.getDirector().getWindowWidth() * 0.45f, scene.getDirector().getWindowHeight() * 0.65f, false,0.0f));
        _layers.add(new ImageLayer(scene.getDirector().getAtlasManager().findRegion("clouds"), 0.0f, scene.getDirector().getWindowHeight() * 0.75f, true,0.01f));
        // Canvas heights are converted to window units. A canvas 320 high drawn in a 1280 window
        // puts 140 at 560. The color channels are 0–255 values divided by 255.
        _layers.add(new TopImageLayer(scene.getDirector().getAtlasManager().findRegion("BG01"), scene.getDirector().getWindowHeight() * (140.0f / scene.getDirector().getCanvasHeight()), 0.07f, new Color(215.0f / 255.0f, 243.0f / 255.0f, 243.0f / 255.0f, 1.0f)));
        _layers.add(new TopImageLayer(scene.getDirector().getAtlasManager().findRegion("BG02"), scene.getDirector().getWindowHeight() * (127.0f / scene.getDirector().getCanvasHeight()), 0.1f, new Color(169.0f / 255.0f, 229.0f / 255.0f, 234.0f / 255.0f, 1.0f)));
        _layers.add(new TopImageLayer(scene.getDirector().getAtlasManager().findRegion("BG03"), scene.getDirector().getWindowHeight() * (119.0f / scene.getDirector().getCanvasHeight()), 0.13f, new Color(182.0f / 255.0f, 199.0f / 255.0f, 208.0f / 255.0f, 1.0f)));
        // Mountains pass colorize false, so the image is drawn untinted while its color still
        // fills the area below it.
        _layers.add(new TopImageLayer(scene.getDirector().getAtlasManager().findRegion("Mountains"), scene.getDirector().getWindowHeight() * (144.0f / scene.getDirector().getCanvasHeight()), 0.16f, new Color(178.0f / 255.0f, 191.0f / 255.0f, 177.0f / 255.0f, 1.0f), false));
    }

    /**
     * One offset is shared by every layer and only takes effect on the next render.
     */
    public void setPosition(float x, float y) {
        _x = x;
        _y = y;
    }

    @Override
    public void finish() {
        // Only TopImageLayer owns a resource to release; ImageLayer.finish does nothing.
        for (Layer layer : _layers) {
            layer.finish();
        }
    }

    @Override
    public boolean isActive() {
        return true;
    }

    @Override
    public void fixedUpdate(float dt) {}

    /**
     * Nothing moves on its own; only setPosition changes what is drawn.
     */
    @Override
    public void update(float dt) {}

    @Override
    public boolean isZOrderDirty() {
        // The z order is constant, so it is never reported as needing a re-sort.
        return false;
    }

    @Override
    public int render(Batch batch, SceneCamera camera, int zOrder) {

        // Draw the sky background, then the layers on top of it

        // First, set the projection to be window-size
        batch.setProjectionMatrix(camera.getCameraMatrix());

        // The batch must begin drawing now that everything has been set
        batch.begin();

        // The sky extends one window height below the screen
        float yoff = camera.getWindowHeight() * 1.0f / _parentScene.getUIScale();
        // The sky starts one window height below the bottom edge, so its total height is twice the
        // window height in camera units.
        batch.draw(_bg, 0.0f, -yoff, camera.getWindowWidth() / _parentScene.getUIScale(), camera.getWindowHeight() / _parentScene.getUIScale() + yoff);
        for (Layer layer : _layers) {
            layer.draw(batch, camera, _x, _y);
        }

        // Finish up
        batch.end();

        return 0;
    }

    @Override
    public boolean receiveTouch() { return false; }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) { return false; }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) { return false; }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) { return false; }

    @Override
    public void touchesCancelled() {}

}
