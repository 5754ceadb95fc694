/*
 * Rotates the target linearly from its rotation at the first tick to a fixed angle over a set
 * time.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionRotateTo extends AnimationAction {
    private float _startAngle;
    private float _targetAngle;
    private float _timer;

    public ActionRotateTo(float angle, float time){
        _fullTime = time;
        _timer = time;
        _targetAngle = angle;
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
        // Clamping at zero makes the last tick land exactly on the target angle.
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        float position = 1.0f - ( _timer / _fullTime );
        // E.g. from 30 to 90 over 2s with 1s elapsed gives fraction 0.5 and rotation 60.
        float diffAngle = _targetAngle - _startAngle;
        _target.setRotation(_startAngle+(diffAngle*position));
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
