/*
 * Base for timed animation steps that act on a PhysicsSprite target. update calls the firstTick
 * hook once, before the first tick, and then returns tick's result on every call. callReset clears
 * that flag and calls reset, so a reused action runs firstTick again. _fullTime stays 0 unless a
 * subclass sets it.
 */
package com.daltabex.pdg2.objects;

/**
 *
 * abstract class to hanlde animation timing
 */
public abstract class AnimationAction
{
    protected PhysicsSprite _target;
    protected float         _fullTime = 0;
    private boolean         _firstTickDone = false;
    
    public void setTarget(PhysicsSprite target)
    {
        this._target = target;
    }
    
    public final boolean update(float delta)
    {
        if (!_firstTickDone)
        {
            firstTick();
            _firstTickDone = true;
        }
        return tick(delta);
    }
    
    protected void firstTick()
    {}
    
    protected abstract boolean tick(float delta);
    public void finish()
    {}
    protected abstract void reset();
    
    public final void callReset()
    {
        _firstTickDone = false;
        reset();
    }
    
    public float getFullTime()
    {
        return _fullTime;
    }
}
