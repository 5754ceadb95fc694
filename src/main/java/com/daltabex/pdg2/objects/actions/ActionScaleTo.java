/*
 * Scales the target linearly from its scale at the first tick to a fixed x and y scale over a set
 * time; the two-argument constructor applies one scale to both axes.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionScaleTo extends AnimationAction {
    private float _startX;
    private float _startY;

    private float _x,_y;
    private float _timer;

    public ActionScaleTo(float x, float y,float time){
        _fullTime = time;
        _timer = time;
        _x = x;
        _y = y;
    }
    public ActionScaleTo(float scale, float time){
        _fullTime = time;
        _timer = time;
        _x = scale;
        _y = scale;
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
    }

    @Override
    public void firstTick() {
        _startX = _target.getScaleX();
        _startY = _target.getScaleY();
    }

    @Override
    public boolean tick(float dt) {
        _timer -= dt;
        boolean cont = true;
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        // E.g. from scale 1 to 3 over 2s with 0.5s left gives 0.75 and scale 2.5; the timer clamp
        // makes the end value exact.
        float position = 1.0f - ( _timer / _fullTime );
        float diffX = _x - _startX;
        float diffY = _y - _startY;
        _target.setScale(_startX + diffX*position,_startY+diffY*position);
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
