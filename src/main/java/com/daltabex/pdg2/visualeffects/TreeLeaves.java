/*
 * Makes a leaf sprite sway with the wind. On the first update that finds a weather scene and
 * children, it reads the wind once and fixes the sway amplitudes, periods and directions. It also
 * records its own start position and its first child's. Each later update advances two looping
 * timers and places the sprite on a cosine offset around that start. The first child is moved
 * twice as far the opposite way. In the second half of each horizontal cycle it also pushes the
 * parent's physics body along the wind.
 */
package com.daltabex.pdg2.visualeffects;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.gamescenes.WeatherController;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.Scene;

import java.util.Random;

/**
 * Expects setParentScene and setParent to be called before updates. Only the first entry of the
 * inherited child list is moved.
 */
public class TreeLeaves extends PhysicsSprite {
    private GameScene _gameScene;
    private WeatherController _weather;
    /**
     * Wind strength captured at setup, reused to scale the push on the parent body.
     */
    private float          _windLen;
    private float _moveLengthVertical;
    private float _moveLengthHorizontal;

    private float _timeVertical;
    private float _timeHorizontal;

    private float _timerVertical;
    private float _timerHorizontal;

    private Vector2 _moveVectorHorizontal;
    private Vector2 _moveVectorVertical;

    private Vector2 _childInitialPosition;

    private Body _parentBody;

    /**
     * Sway amplitude at full wind, in the same units as the sprite position.
     */
    private float _maxMoveLength = 4;
    private Vector2 _initialPosition;

    public TreeLeaves() {

    }

    public void setMaxMove(float maxMove) {
        _maxMoveLength=maxMove;
    }

    @Override
    public void setParentScene(Scene parent) {
        super.setParentScene(parent);
        if (parent instanceof WeatherController) {
            _weather = (WeatherController)parent;
        }
        if (parent instanceof GameScene) {
            _gameScene = (GameScene)parent;
        }
    }

    /**
     * Caches the parent's physics body so update can push it; the parent must not be null.
     */
    @Override
    public void setParent(PhysicsSprite parent) {
        super.setParent(parent);
        _parentBody = parent.getBody();
    }

    @Override
    public void update(float dt) {
        super.update(dt);

        if (_weather!=null && _children!=null) {
            // Acts as a not-yet-initialised flag. While the wind is zero the amplitude stays zero,
            // so this block runs again each frame and re-reads the start positions.
            if (_moveLengthHorizontal==0) {
                Vector2 wind = _weather.getWind().cpy();
                Vector2 maxWind = _weather.getMaxWind();
                _windLen = wind.len();

                // Fraction of maximum wind, normally 0..1, which scales both the amplitude and the
                // period.
                float f = _windLen/maxWind.len();

                _moveLengthHorizontal = _maxMoveLength * f;
                _moveLengthVertical   = 0.2f * _moveLengthHorizontal;

                float maxtime = 6f;
                Random r = new Random();

                // Period in seconds is 1.8 plus a random part up to 6 - 4.2f. At f=0.5 that is
                // 1.8..5.7 s, and at f=1 it is 1.8..3.6 s, so stronger wind gives quicker sway.
                _timeHorizontal = maxtime*0.3f  + r.nextFloat()*(maxtime - (f*maxtime*0.7f));
                _timeVertical = maxtime*0.3f  + r.nextFloat()*(maxtime - (f*maxtime*0.7f));

                _moveVectorHorizontal = wind.nor();
                // Direction turned 90 degrees counter-clockwise from the wind, for the smaller
                // cross-wind bob.
                _moveVectorVertical = new Vector2(-_moveVectorHorizontal.y, _moveVectorHorizontal.x);

                _initialPosition = new Vector2(getX(), getY());

                PhysicsSprite child = _children.get(0);
                _childInitialPosition = new Vector2(child.getX(), child.getY());
            }

            _timerHorizontal += dt;
            _timerVertical += dt;


            // Wraps each timer back into one period while keeping the overshoot, so the phase does
            // not drift.
            if (_timerHorizontal > _timeHorizontal){
                _timerHorizontal -= _timeHorizontal;
            }
            if (_timerVertical > _timeVertical){
                _timerVertical -= _timeVertical;
            }

            // Each time we get over one half of horizontal time we apply some wind.
            if (_parentBody!=null && _timerHorizontal > _timeHorizontal*0.5f) {
                // m ramps from 0 at mid-cycle to 1 at cycle end. For a 4 s period at 3 s, m =
                // (3-2)/2 = 0.5.
                float m = (_timerHorizontal - (_timeHorizontal*0.5f))/(_timeHorizontal*0.5f);
                _parentBody.applyForceToCenter(_moveVectorHorizontal.cpy().scl(_windLen*m*0.01f),true);
            }

            float px = _timerHorizontal / _timeHorizontal;
            // cos of the cycle fraction gives a factor in -1..1, starting at 1 when the timer is
            // 0.
            px = MathUtils.cos(2 * (float)Math.PI* px);

            float py = _timerVertical / _timeVertical;
            py = MathUtils.cos(2 * (float)Math.PI* py);

            Vector2 h = _moveVectorHorizontal.cpy().scl(_moveLengthHorizontal * px);
            Vector2 v = _moveVectorVertical.cpy().scl(_moveLengthVertical * py);

            Vector2 hv = h.add(v);

            setPosition(_initialPosition.x + hv.x, _initialPosition.y + hv.y);

            // The child swings opposite to the sprite at double the offset, relative to its own
            // recorded start.
            _children.get(0).setPosition(_childInitialPosition.x-(hv.x*2), _childInitialPosition.y-(hv.y*2));
        }
    }

}
