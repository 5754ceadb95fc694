/*
 * Runs single animation actions on a bare PhysicsSprite by feeding it time steps, with no game or
 * scene. The run helper starts every sprite at alpha 1 so fades have a known start, and returns
 * the sprite after all steps.
 */
package com.daltabex.pdg2.objects;

import static org.junit.Assert.*;

import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionMoveBy;
import com.daltabex.pdg2.objects.actions.ActionMoveTo;
import com.daltabex.pdg2.objects.actions.ActionRepeat;

import org.junit.Test;

/** Actions run on a plain sprite through its update, without the game. */
public class ActionsTest
{
    static PhysicsSprite run(AnimationAction action, float... steps)
    {
        PhysicsSprite sprite = new PhysicsSprite();
        sprite.setAlpha(1);
        sprite.runAction(action);
        for(float dt : steps)
            sprite.update(dt);
        return sprite;
    }

    @Test
    public void callGetsTheTargetItRunsOn()
    {
        PhysicsSprite[] got = new PhysicsSprite[1];
        PhysicsSprite sprite = run(new ActionCall() {
            @Override
            public void call(PhysicsSprite target) { got[0] = target; }
        }, 0.1f);
        assertSame(sprite, got[0]);
    }

    @Test
    public void nestedRepeatReplaysItsAction()
    {
        // Five 0.5 s steps make 2.5 s. Ending at 20 means the 10-unit move played twice in all,
        // and the extra time added nothing.
        PhysicsSprite sprite = run(new ActionRepeat(new ActionRepeat(new ActionMoveBy(10, 0, 1), 1), 2), 0.5f, 0.5f, 0.5f, 0.5f, 0.5f);
        assertEquals(20, sprite.getX(), 0.001f);
    }

    @Test
    public void fadeAndMoveKeepTheirStartAndZeroTime()
    {
        assertEquals(0.25f, run(new ActionFadeTo(0.5f, 0, 1), 0.5f).getColor().a, 0.01f);
        // A zero-duration move must reach its target on the first update.
        PhysicsSprite moved = run(new ActionMoveTo(3, 4, 0), 0.1f);
        assertEquals(3, moved.getX(), 0.001f);
        assertEquals(4, moved.getY(), 0.001f);
        assertEquals(0.5f, run(new ActionFadeTo(0.5f, 0), 0.1f).getColor().a, 0.01f);
    }
}
