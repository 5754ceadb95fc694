/*
 * Draws a field of small screen-space particles that drift with the wind. Each particle keeps a
 * position, a velocity that wanders between random targets, and a fixed random multiplier. update
 * moves particles by the wind, their own velocity and the camera movement, all scaled by that
 * multiplier. render wraps particles back into the width-by-height area and draws each as a square
 * whose opacity falls as its multiplier rises. setCameraPos builds up a camera delta, and the next
 * update uses it and clears it. explosionAt pushes nearby particles outward.
 */
package com.daltabex.pdg2.visualeffects;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.gamescenes.WeatherController;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

import java.util.Random;

public class WindParticles implements ISceneObject {
    /**
     * Factor turning the weather's wind vector into particle speed.
     */
    private float _speed = 10f;
    private float _maxVel = 60f;
    /**
     * Rate per second at which a particle's velocity moves toward its current target.
     */
    private float _acceleration = 40f;
    private float _size=1;

    private int _amount;
    private float _width;
    private float _height;

    private float[] _x;
    private float[] _y;

    private float[] _velocityX;
    private float[] _velocityY;

    private float[] _targetVelX;
    private float[] _targetVelY;

    /**
     * Per-particle scale chosen in [min, max). It sets both how fast a particle moves and how
     * faint it is drawn.
     */
    private float[] _multiplier;
    private float _maxMultiplier;

    private int _zOrder;
    private boolean _zOrderDirty;
    private float _cameraX;
    private float _cameraY;
    /**
     * Camera movement since the last update, summed over any number of setCameraPos calls.
     */
    private float _diffCameraX;
    private float _diffCameraY;

    private Random _rand;
    private ShapeRenderer _shapeRenderer;

    private WeatherController _weather;

    public WindParticles(int amount, float width, float height, float minMultiplier, float maxMultiplier) {
        _amount = amount;
        _width = width;
        _height = height;

        _maxMultiplier = maxMultiplier;

        _x = new float[amount];
        _y = new float[amount];

        _velocityX = new float[amount];
        _velocityY = new float[amount];

        _targetVelX = new float[amount];
        _targetVelY = new float[amount];

        _multiplier = new float[amount];

        _rand = new Random();

        for (int i=0;i<amount;i++){
            _x[i] = _rand.nextFloat()*width;
            _y[i] = _rand.nextFloat()*height;

            _velocityX[i] = 0;
            _velocityY[i] = 0;

            _targetVelX[i] = 0;
            _targetVelY[i] = 0;

            // Uniform in [minMultiplier, maxMultiplier).
            _multiplier[i] = (maxMultiplier-minMultiplier)*_rand.nextFloat() + minMultiplier;
        }

        _shapeRenderer = new ShapeRenderer();
    }

    @Override
    public boolean isRenderable() {
        return true;
    }

    @Override
    public boolean usesWorldCamera() {
        return false;
    }

    @Override
    public void setParentScene(Scene parent) {
        if (parent instanceof WeatherController) {
            _weather = (WeatherController)parent;
        }
        if (parent instanceof GameScene) {
            GameScene s = (GameScene)parent;
            // Particle square side follows the scene's pixel scale so dots keep a constant
            // on-screen size.
            _size = s.getPixelScale();
        }
    }

    @Override
    public int render(Batch batch,SceneCamera camera, int _batchTag) {
        Gdx.gl.glEnable(GL20.GL_BLEND);
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA);

        batch.begin();

        _shapeRenderer.setProjectionMatrix(camera.getCameraMatrix());
        _shapeRenderer.begin(ShapeRenderer.ShapeType.Filled);

        for (int i=0;i<_amount;i++){

            // Wrapping happens here rather than in update. Only one span is added or removed per
            // frame, and the velocity on that axis is reset.
            if (_x[i]<0) {
                _x[i] += _width;
                _velocityX[i]=0;
            } else if (_x[i]> _width) {
                _x[i] -= _width;
                _velocityX[i]=0;
            }

            if (_y[i]<0) {
                _y[i] += _height;
                _velocityY[i]=0;
            } else if (_y[i]> _height) {
                _y[i] -= _height;
                _velocityY[i]=0;
            }
            // Alpha is 0.18 + 0.8·(1 - m/max). At m = max it is 0.18, and at half of max it is
            // 0.58, so faster particles look fainter.
            _shapeRenderer.setColor(1,1,1,0.18f+(1-(_multiplier[i]/_maxMultiplier))*0.8f);
            _shapeRenderer.rect(_x[i],_y[i],_size,_size);
        }
        _shapeRenderer.end();
        batch.end();
        Gdx.gl.glDisable(GL20.GL_BLEND);
        return 0;
    }

    public void setCameraPos(float x, float y){
        // Adds to any delta not yet used, so several moves between updates all count.
        _diffCameraX += x-_cameraX;
        _diffCameraY += y-_cameraY;

        _cameraX = x;
        _cameraY = y;
    }

    @Override
    public void update(float dt) {
        // Requires setParentScene to have received a WeatherController first.
        Vector2 wind = _weather.getWind();

        for (int i=0;i<_amount;i++) {

            // Velocity steps toward its target, and a new random target in [-60, 60) is drawn once
            // it is reached or passed. From the initial 0/0 state the else branch runs, the
            // velocity drops below 0, and a first random target is picked.
            if (_velocityX[i] < _targetVelX[i]) {
                _velocityX[i] +=_acceleration *dt;
                if (_velocityX[i] >= _targetVelX[i]) {
                    _targetVelX[i] = -_maxVel + (_rand.nextFloat() * 2 * _maxVel);
                }
            } else {
                _velocityX[i] -= _acceleration * dt;
                if (_velocityX[i] <= _targetVelX[i]) {
                    _targetVelX[i] = -_maxVel + (_rand.nextFloat() * 2 * _maxVel);
                }
            }

            if (_velocityY[i] < _targetVelY[i]) {
                _velocityY[i] += _acceleration * dt;
                if (_velocityY[i] >= _targetVelY[i]) {
                    _targetVelY[i] = -_maxVel + (_rand.nextFloat() * 2 * _maxVel);
                }
            } else {
                _velocityY[i] -= _acceleration*dt;
                if (_velocityY[i] <= _targetVelY[i]) {
                    _targetVelY[i] = -_maxVel + (_rand.nextFloat() * 2 * _maxVel);
                }
            }

            // Camera delta and own motion are both scaled by the multiplier, so particles with
            // bigger multipliers shift further as the camera moves.
            _x[i] += (_diffCameraX + (wind.x * _speed + _velocityX[i]) * dt)*_multiplier[i];
            _y[i] += (_diffCameraY+ (wind.y * _speed + _velocityY[i]) * dt)*_multiplier[i];
        }

        // Clearing the delta here means camera motion is applied exactly once, in the next update.
        _diffCameraX=0;
        _diffCameraY=0;
    }

    @Override
    public void fixedUpdate(float dt){}
    @Override
    public boolean receiveTouch(){return false;}
    @Override
    public boolean touchDown(int x,int y, int pointer, int button){return false;}
    @Override
    public boolean touchUp(int x,int y, int pointer, int button){return false;}
    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer){return false;}
    @Override
    public void touchesCancelled(){}


    /**
     * Particles within 0.4·width of the point get a velocity pointing away from it, falling off
     * linearly with distance. With width 100 the radius is 40, and a particle 20 away gets half of
     * force. The velocity is overwritten, and the normal wandering then steers it back toward its
     * target.
     */
    public void explosionAt(float x, float y, float force) {
        float maxr = _width*0.4f;
        float maxr2 = maxr*maxr;
        for (int i=0;i<_amount;i++) {
            float dx = _x[i]-x;
            float dy = _y[i]-y;
            float r2 = dx*dx + dy*dy;
            if (r2>maxr2){
                continue;
            }
            float r = (float)Math.sqrt(r2)/maxr;
            r = 1-r;

            float angle = MathUtils.atan2(dy,dx);

            _velocityX[i] = r*force*MathUtils.cos(angle);
            _velocityY[i] = r*force*MathUtils.sin(angle);
        }
    }

    public void setZOrder(int zori) {
        if (zori!=_zOrder) {
            _zOrder = zori;
            _zOrderDirty = true;
        }
    }
    /**
     * Reports a z-order change once: returns true after a real change, then false until setZOrder
     * changes the value again.
     */
    @Override
    public boolean isZOrderDirty() {
        boolean res=false;
        if (_zOrderDirty){
            res = true;
            _zOrderDirty=false;
        }
        return res;
    }
    @Override
    public int getZOrder() {
        return _zOrder;
    }
    @Override
    public boolean isActive() {
        return true;
    }
    /**
     * Releases the shape renderer; the object should not be rendered afterwards.
     */
    @Override
    public void finish() {
        _shapeRenderer.dispose();
    }
}
