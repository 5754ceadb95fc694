package com.daltabex.pdg2.objects.actions;

import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

/**
 * Runs the abstract call once on its target (given to the constructor, or set by runAction or a
 * parent action) and finishes in that same tick.
 */
public abstract class ActionCall extends AnimationAction {
    public ActionCall(PhysicsSprite target){
        _target = target;
    }
    public ActionCall(){
    }

    @Override
    public boolean tick(float dt) {
        call(_target);
        // Returning false ends the action right after the single call.
        return false;
    }

    @Override public void reset() {}

    public abstract void call(PhysicsSprite target);
}
