/*
 * Tests the round's rules for where a thrown disc comes to rest: off the map, under each tree
 * kind, in a ground cast past sensors, and after too many strokes. Each throw is a real drag, but
 * the flying disc is then teleported to rest, so the outcome depends only on the landing point.
 * The tests run in name order on one hole and share its stroke count: 1, 2, 3, then par + 9. The
 * wind is zeroed once in setup, and RoundEndTest reuses throwAndSetDown.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.RoundPlayTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.utils.Array;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.utils.PersistentData;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Out of bounds, tree areas and giving up, on the first hole of Forest Valley (a Tree1, then a
 * Tree2 before the basket). The course is joined as the menu's play does; each disc is thrown by
 * a drag and then set down where the rule acts.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundRulesTest
{
    @BeforeClass
    public static void startRound()
    {
        start();
        waitForScene(MenuScene.class);
        run(() -> {
            PersistentData pd = game.getPersistentData();
            pd.newGame(1, "forest_valley");
            game.setScene(new GameScene());
        });
        gs = waitForScene(GameScene.class);
        // a calm hole, so a disc set down stays where the rule acts
        run(() -> gs.getWind().setZero());
        tap("okButton");
        waitUntil("first turn", () -> controller(0).enabled);
    }

    /** Throws with a drag, then puts the flying disc at rest at a world point (m). */
    static void throwAndSetDown(float x, float y)
    {
        int[] p = grip(0);
        drag(0, p[0], p[1], p[0] - 100, p[1] + 60, false, true);
        run(() -> {
            // Runs right after the release, while disc(0) is the flying disc. Velocity and spin
            // are cleared so it rests exactly at (x, y).
            disc(0).getBody().setTransform(x, y, 0);
            disc(0).getBody().setLinearVelocity(0, 0);
            disc(0).getBody().setAngularVelocity(0);
        });
    }

    static Vector2 at(String node, float dx, float dy)
    {
        // A named node's world position plus an offset in metres.
        return onRender(() -> node(node).getWorldPosition().add(dx, dy));
    }

    /** Where the round's ground ray from a point straight down to y = -10 stops (render thread). */
    static Vector2 groundBelow(Vector2 from) throws Exception
    {
        Field end = GameScene.class.getDeclaredField("_rayCastEnd");
        end.setAccessible(true);
        // Reset so a result from an earlier cast is never returned. If the callback records
        // nothing, the result stays (0, 0).
        end.set(gs, new Vector2());
        gs.getWorld().rayCast((RayCastCallback) field(gs, GameScene.class, "_positionCallback"), from, new Vector2(from.x, -10));
        // Copied so the caller holds its own vector, separate from the scene's field.
        return ((Vector2) end.get(gs)).cpy();
    }

    @Test
    public void a0_aSensorBetweenDiscAndGroundLeavesTheThrowPositionOnTheGround()
    {
        // Test d lands a disc at this same point.
        Vector2 drop = at("tree1", 12, 3);
        assertTrue(onRender(() -> {
            Vector2 ground = groundBelow(drop);
            // a solid block 1 m above the ground, then thin sensors between it and the point
            PolygonShape box = new PolygonShape();
            box.setAsBox(0.5f, 0.5f);
            BodyDef def = new BodyDef();
            // Half-height 0.5 centred 0.5 above the ground puts the block's top at ground + 1.
            def.position.set(drop.x, ground.y + 0.5f);
            Array<Body> added = new Array<>();
            added.add(gs.getWorld().createBody(def));
            added.peek().createFixture(box, 0);
            box.setAsBox(0.5f, 0.01f);
            for(int i = 1; i < 30; i++)
            {
                // Sensor i sits at ground + 1 + (drop - ground - 1) · i / 30, so all 29 lie
                // strictly between the block's top and the cast's start.
                def.position.set(drop.x, ground.y + 1 + (drop.y - ground.y - 1) * i / 30);
                added.add(gs.getWorld().createBody(def));
                added.peek().createFixture(box, 0).setSensor(true);
            }
            box.dispose();
            Vector2 found = groundBelow(drop);
            for(Body body : added)
                gs.getWorld().destroyBody(body);
            // The cast must pass every sensor and stop on the block's top at ground + 1. The
            // ground.y > 0 check also fails a cast that hit nothing.
            return ground.y > 0 && ground.y < drop.y && found.epsilonEquals(ground.add(0, 1), 0.001f);
        }));
    }

    @Test
    public void a_offTheMapIsRethrownWithTheStrokeKept()
    {
        Vector2 from = onRender(() -> character(0).getWorldPosition());
        // The disc rests at (-3, 20). The player must throw again from the same spot with the
        // first stroke still counted.
        throwAndSetDown(-3, 20);
        waitUntil("rethrow", () -> controller(0).enabled);
        assertTrue(onRender(() -> game.getPersistentData().scores[0][0] == 1
                && character(0).getWorldPosition().epsilonEquals(from, 0.01f)));
    }

    @Test
    public void b_discUnderTree2IsOutOfBounds()
    {
        Vector2 from = onRender(() -> character(0).getWorldPosition());
        Vector2 drop = at("tree2", 0.5f, 1);
        // 0.5 m right of and 1 m above tree2. The throw counts (score 2) and the player goes back
        // to where it threw.
        throwAndSetDown(drop.x, drop.y);
        waitUntil("rethrow", () -> controller(0).enabled);
        assertTrue(onRender(() -> game.getPersistentData().scores[0][0] == 2 && labelWithText("Out of Bounds!") != null
                && character(0).getWorldPosition().epsilonEquals(from, 0.01f)));
    }

    @Test
    public void c_discUnderTree1MovesThePlayerBesideTheTree()
    {
        Vector2 drop = at("tree1", 0.5f, 1);
        Vector2 left = at("spawnLeft", 0, 0), right = at("spawnRight", 0, 0);
        throwAndSetDown(drop.x, drop.y);
        waitUntil("next turn", () -> controller(0).enabled);
        // Third stroke. Either spawn point beside tree1 is accepted.
        assertTrue(onRender(() -> game.getPersistentData().scores[0][0] == 3
                && (character(0).getWorldPosition().epsilonEquals(right, 0.01f) || character(0).getWorldPosition().epsilonEquals(left, 0.01f))));
    }

    @Test
    public void d_nineOverParGivesUpTheHole()
    {
        PersistentData pd = game.getPersistentData();
        int par = pd.course.getHole(0).par;
        // Preset to par + 8, so this throw makes par + 9, at which the hole is given up.
        run(() -> pd.scores[0][0] = par + 8);
        Vector2 drop = at("tree1", 12, 3);
        throwAndSetDown(drop.x, drop.y);
        waitUntil("the hole ends", () -> ((PhysicsSprite) field(gs, GameScene.class, "_scoreBoard")).visible);
        // Giving up shows the score board and marks the player finished.
        assertTrue(onRender(() -> pd.scores[0][0] == par + 9 && labelWithText("+9 Give up") != null
                && ((boolean[]) field(gs, GameScene.class, "_finishedPlayers"))[0]));
    }
}
