/*
 * Waits out a fixed delay: each tick subtracts dt from the remaining time and keeps running until
 * it reaches zero; reset restores the full delay.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;

public class ActionDelay extends AnimationAction {
    private float _timer;

    public ActionDelay(float delay){
        _timer = delay;
        _fullTime = delay;
    }

    @Override
    public boolean tick(float dt) {
        _timer -= dt;
        return !(_timer <= 0 );
    }

    @Override
    public void reset() {
        _timer = _fullTime;
    }
}
