/*
 * Drives a wrapped action along an eased time curve: it tracks its own elapsed time, maps the
 * linear fraction through the chosen curve, and gives the child the change in eased progress as
 * its dt. The target and reset both pass through to the child.
 */
package com.daltabex.pdg2.objects.actions;

import com.badlogic.gdx.math.MathUtils;
import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;

public class ActionEase extends AnimationAction {
    public enum EaseType {None,In,Out,InOut}
    private ActionEase.EaseType _type;
    private float _lastPosition;
    private float _timer;

    private AnimationAction _action;

    public ActionEase(AnimationAction action, ActionEase.EaseType type) {
        _action = action;
        _type   = type;
        _fullTime = action.getFullTime();
    }

    @Override
    public void setTarget(PhysicsSprite target) {
        super.setTarget(target);
        _action.setTarget(target);
    }

    @Override
    protected boolean tick(float dt) {
        _timer += dt;
        float position = _timer / _fullTime;
        if(position < 1) {
            switch (_type) {
                case In:
                    position = -1.0f * MathUtils.cos(position * MathUtils.HALF_PI) + 1.0f;
                    break;
                case Out:
                    position = MathUtils.sin(position * MathUtils.HALF_PI);
                    break;
                case InOut:
                    position = -0.5f * (MathUtils.cos(MathUtils.PI * position) - 1.0f);
                    break;
            }
        }
        // The eased progress delta is scaled back to seconds; e.g. Out over 2s at 1s elapsed gives
        // sin(π/4)≈0.707, so the child has received about 1.41s in total. Once the fraction
        // reaches 1 the curve is skipped and the raw fraction is used.
        dt = ( position - _lastPosition ) * _fullTime;
        _lastPosition = position;
        return _action.update(dt);
    }

    @Override
    protected void reset() {
        _lastPosition = 0;
        _timer = 0;
        _action.callReset();
    }
}
