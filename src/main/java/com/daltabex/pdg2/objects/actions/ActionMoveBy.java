/*
 * Moves the target by a fixed offset over a set time, measured from the position it has on its
 * first tick.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionMoveBy extends AnimationAction {
    private float _startX;
    private float _startY;

    private float _x,_y;
    private float _timer;

    public ActionMoveBy(float x, float y,float time){
        _fullTime = time;
        _timer = time;
        _x = x;
        _y = y;
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
    }

    @Override
    public void firstTick() {
        _startX = _target.getX();
        _startY = _target.getY();
    }

    @Override
    public boolean tick(float dt) {
        _timer -= dt;
        boolean cont = true;
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        // The fraction elapsed scales the offset; e.g. offset (10,0) over 2s with 1.5s left gives
        // 0.25, placing the target 2.5 units from its start.
        float position = 1.0f - ( _timer / _fullTime );
        _target.setPosition(_startX + _x*position,_startY+_y*position);
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
