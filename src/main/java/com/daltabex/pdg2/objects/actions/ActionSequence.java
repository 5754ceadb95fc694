/*
 * Runs its child actions one after another on a shared target, tracking the current one by index;
 * its duration is the sum of the children's durations.
 */
package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionSequence extends AnimationAction {

    private int _index = 0;
    private AnimationAction[] _actionList;

    public ActionSequence(AnimationAction... actionList){
        _actionList = actionList;
        for(AnimationAction action : _actionList){
            _fullTime += action.getFullTime();
        }
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
        for(AnimationAction action : _actionList){
            action.setTarget(target);
        }
    }

    @Override
    public boolean tick(float dt) {
        boolean result = false;
        if( _actionList != null && _index < _actionList.length ) {
            // A child that finishes advances the index, and the next child starts on the following
            // tick; only finishing the last one, or an empty list, returns false.
            if (_actionList[_index].update(dt) == false) {
                _index++;
                if (_index >= _actionList.length) {
                    return result;
                }
            }
            result = true;
        }
        return result;
    }

    @Override
    public void reset() {
        // Resets every child, then rewinds to the first.
        for(AnimationAction action : _actionList){
            action.callReset();
        }
        _index = 0;
    }
}
