/*
 * Fades the target's alpha linearly from a start value to a target value over a fixed time,
 * counting a timer down and interpolating by the fraction elapsed.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionFadeTo extends AnimationAction {
    private float _timer;
    private float _targetOpacity;
    private float _startOpacity;
    private boolean _hasStartOpacity;

    public ActionFadeTo(float value, float time){
        _fullTime = time;
        _timer = time;
        _targetOpacity = value;
    }
    public ActionFadeTo(float start, float value, float time){
        _fullTime = time;
        _timer = time;
        _targetOpacity = value;
        _startOpacity = start;
        _hasStartOpacity = true;
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
    }

    @Override
    public void firstTick() {
        // Without a start opacity from the constructor, the target's current alpha is the start.
        if (!_hasStartOpacity) _startOpacity = _target.getColor().a;
    }

    @Override
    public boolean tick(float dt) {
        _timer -= dt;
        boolean cont = true;
        // Clamping at zero keeps the final alpha exactly at the target when the last dt
        // overshoots.
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        // A zero duration jumps straight to the target; otherwise e.g. 1 to 0 over 2s with 1.5s
        // left gives fraction 0.25 and alpha 0.75.
        float position = _fullTime > 0 ? 1.0f - ( _timer / _fullTime ) : 1.0f;
        float diffOpacity = _targetOpacity - _startOpacity;
        _target.setAlpha(_startOpacity+(diffOpacity*position));
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
