/*
 * Rotates the target by a fixed angle over a set time, relative to the rotation it has on its
 * first tick.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionRotateBy extends AnimationAction {
    private float _startAngle;
    private float _angle;
    private float _timer;

    public ActionRotateBy(float angle, float time){
        _fullTime = time;
        _timer = time;
        _angle = angle;
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
    }

    @Override
    public void firstTick() {
        _startAngle = _target.getRotation();
    }

    @Override
    public boolean tick(float dt) {
        _timer -= dt;
        boolean cont = true;
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        // E.g. an angle of 90 over 1s with 0.5s left gives 0.5, adding 45 to the start angle;
        // clamping the timer keeps the end exact.
        float position = 1.0f - ( _timer / _fullTime );
        _target.setRotation(_startAngle+(_angle*position));
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
