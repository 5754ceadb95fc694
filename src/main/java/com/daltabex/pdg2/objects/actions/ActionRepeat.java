/*
 * Replays a wrapped action a given number of times, resetting it each time it finishes; a count of
 * zero repeats forever and makes the total duration infinite.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionRepeat extends AnimationAction {
    private AnimationAction _action;
    private int _times;
    private int _fullTimes;

    public ActionRepeat(AnimationAction action){
        this(action,0);
    }
    public ActionRepeat(AnimationAction action, int times){
        _action     = action;
        _fullTimes  = times;
        _times      = times;
        if( times == 0 ){
            _fullTime = Float.POSITIVE_INFINITY;
        }else{
            _fullTime = _action.getFullTime()*times;
        }
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
        _action.setTarget(target);
    }

    @Override
    public boolean tick(float dt) {
        if( _action.update(dt) == false ){
            // With count 0 the first pass drops it to -1, after which it is neither decremented
            // nor equal to 0, so the loop never ends; with count 2 the second pass returns false.
            if( _times >= 0 ){
                _times--;
            }
            if( _times == 0 ){
                return false;
            }else{
                _action.callReset();
            }
        }
        return true;
    }

    @Override
    public void reset() {
        _times = _fullTimes;
        _action.callReset();
    }
}
