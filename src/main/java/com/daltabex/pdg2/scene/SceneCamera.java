package com.daltabex.pdg2.scene;

import com.badlogic.gdx.math.Matrix4;

/**
 * Orthographic 2D camera with its bottom-left corner at (_x, _y). The visible area is the window
 * size multiplied by _scale.
 */
public class SceneCamera {
    private float _x,_y;
    private Matrix4 _cameraMatrix;
    private float _scale;
    private float _windowWidth,_windowHeight;

    public SceneCamera(float windowWidth, float windowHeight) {
        _cameraMatrix = new Matrix4();
        _scale = 1f;
        _windowWidth = windowWidth; _windowHeight = windowHeight;
        // _x and _y still hold their default of 0 here.
        _cameraMatrix.setToOrtho2D(_x,_y,_windowWidth*_scale,_windowHeight*_scale);
    }

    public void setPosition(float x, float y) {
        _x = x;
        _y = y;
        _cameraMatrix.setToOrtho2D(_x,_y,_windowWidth*_scale,_windowHeight*_scale);
    }

    public void translate(float x, float y) {
        _x += x;
        _y += y;
        // Shifts the existing matrix instead of rebuilding it, so a previous scale() call stays
        // applied.
        _cameraMatrix.translate(-x, -y, 0f);
    }

    public void setScale(float scale) {
        this._scale = scale;
        _cameraMatrix.setToOrtho2D(_x,_y,_windowWidth*_scale,_windowHeight*_scale);
    }

    public void scale(float s) {
        // Zooms in by s. For example, from scale 1, scale(2) leaves _scale at 0.5, which shows
        // half the window area. The matrix is rebuilt from _scale, so the corner stays at (_x, _y).
        _scale /= s;
        _cameraMatrix.setToOrtho2D(_x,_y,_windowWidth*_scale,_windowHeight*_scale);
    }

    public Matrix4 getCameraMatrix() { return _cameraMatrix; }

    public float getX() { return _x; }

    public float getY() {return _y; }

    public float getScale() {
        return _scale;
    }

    public float getWindowWidth() {return _windowWidth; }

    public float getWindowHeight() {return _windowHeight; }
}
