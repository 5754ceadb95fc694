/*
 * Moves the target linearly from its position at the first tick to a fixed destination over a set
 * time.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionMoveTo extends AnimationAction {
    private float _startX;
    private float _startY;

    private float _x,_y;
    private float _timer;

    public ActionMoveTo(float x, float y,float time){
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
        // Clamping at zero lands the target exactly on the destination even when the last dt
        // overshoots.
        if( _timer <= 0 ){
            _timer = 0;
            cont = false;
        }
        // A zero duration jumps straight to the destination; otherwise e.g. x from 0 to 8 over 4s
        // with 1s elapsed gives 0.25, so x=2.
        float position = _fullTime > 0 ? 1.0f - ( _timer / _fullTime ) : 1.0f;
        float diffX = _x - _startX;
        float diffY = _y - _startY;
        _target.setPosition(_startX + diffX*position,_startY+diffY*position);
        return cont;
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
