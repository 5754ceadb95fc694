package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.objects.CharacterController;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.ParallaxBackground;
import com.daltabex.pdg2.objects.PhysicsDisc;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.ThrowIndicator;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.utils.PersistentData;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.List;

/** One player on the first course, reached through the menu (start1P, play). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundPlayTest
{
    static GameScene gs;

    @BeforeClass
    public static void startRound()
    {
        start();
        gs = enterRoundFromMenu();
    }

    /** The menu's own way into a round: start1P, then play on the course it selects. */
    static GameScene enterRoundFromMenu()
    {
        waitForScene(MenuScene.class);
        waitForMenu();
        tap("start1P");
        waitForMenu();
        tap("playButton");
        return waitForScene(GameScene.class);
    }

    static CharacterController controller(int i)
    {
        return ((CharacterController[]) field(gs, GameScene.class, "_characterController"))[i];
    }

    static PhysicsSprite character(int i)
    {
        return ((PhysicsSprite[]) field(gs, GameScene.class, "_character"))[i];
    }

    static PhysicsDisc disc(int i)
    {
        return ((PhysicsDisc[]) field(gs, GameScene.class, "_discs"))[i];
    }

    /**
     * Puts a finger down 1.5 m above the player's feet, in the same frame as the point is read
     * (the camera may still be settling), and returns that screen point.
     */
    static int[] grip(int player)
    {
        return onRender(() -> {
            Vector2 feet = character(player).getWorldPosition();
            int[] point = worldToScreen(feet.x, feet.y + 1.5f);
            game.touchDown(point[0], point[1], 0, 0);
            return point;
        });
    }

    static String text(Object label)
    {
        return (String) field(label, Label.class, "_text");
    }

    @SuppressWarnings("unchecked")
    static Label labelWithText(String prefix)
    {
        for(ISceneObject o : (List<ISceneObject>) field(scene(), Scene.class, "_objects"))
            if(o instanceof Label && text(o).startsWith(prefix))
                return (Label) o;
        return null;
    }

    @Test
    public void a_holeStartsWithTutorialThenFirstTurn()
    {
        PersistentData pd = game.getPersistentData();
        assertEquals("green_park", pd.course.nameKey);
        assertTrue(onRender(() -> {
            Vector2 goal = gs.getGoal().getWorldPosition();
            int[] onScreen = worldToScreen(goal.x, goal.y);
            Vector2 wind = gs.getWind();
            return gs.getMap() == pd.getCurrentMap() && node("platform") != null
                    && onScreen[0] > 0 && onScreen[0] < game.getWindowWidth() && onScreen[1] > 0 && onScreen[1] < game.getWindowHeight()
                    && node("windRight1").visible == wind.x > 0 && node("windLeft1").visible == wind.x < 0
                    && node("windRight3").visible == wind.x > 13 * 0.666f
                    && node("likeTItle").getParent().getParent().isActive() && !controller(0).enabled;
        }));
        tap("okButton");
        waitUntil("first turn", () -> controller(0).enabled && !node("likeTItle").getParent().getParent().isActive());
        assertTrue(onRender(() -> character(0).getWorldPosition().epsilonEquals(node("spawn").getWorldPosition(), 0.01f)));
    }

    @Test
    public void b_aimCancelThenThrowWithEdgeScroll()
    {
        PersistentData pd = game.getPersistentData();
        int[] p = grip(0);
        drag(0, p[0], p[1], p[0] - 60, p[1] + 30, false, false);
        assertTrue(onRender(() -> text(field(controller(0), CharacterController.class, "_powerValueLabel")).endsWith("%")
                && node("aim").visible && node("throwPoint").getChildren().get(0) instanceof ThrowIndicator));
        // back across the start point: the throw is cancelled
        drag(0, p[0] - 60, p[1] + 30, p[0] + 20, p[1], false, true);
        assertTrue(onRender(() -> labelWithText("Cancel Throw") != null && node("idle").visible
                && disc(0) == null && pd.scores[0][0] == 0));

        // a pull past the left edge scrolls the camera; background and camera stay together
        drag(0, p[0], p[1], 20, p[1] + 60, true, false);
        frames(70);
        assertTrue(onRender(() -> {
            float scale = gs.getSceneCamera().getScale();
            float bgX = (Float) field(field(gs, GameScene.class, "_bg"), ParallaxBackground.class, "_x");
            return gs.getSceneCamera().getX() < 0 && Math.abs(bgX + gs.getSceneCamera().getX() / scale) < 1;
        }));
        float startX = onRender(() -> character(0).getWorldPosition().x);
        run(() -> game.touchUp(20, p[1] + 60, 0, 0));
        PhysicsDisc thrown = onRender(() -> disc(0));
        assertTrue(onRender(() -> thrown != null && pd.scores[0][0] == 1 && !controller(0).enabled));
        waitUntil("the next turn", () -> controller(0).enabled);
        // the player stands where the disc landed; that disc is gone from the world and the scene
        assertTrue(onRender(() -> {
            com.badlogic.gdx.utils.Array<com.badlogic.gdx.physics.box2d.Body> bodies = new com.badlogic.gdx.utils.Array<>();
            gs.getWorld().getBodies(bodies);
            return disc(0) == null && !bodies.contains(thrown.getBody(), true) && character(0).getWorldPosition().x > startX + 5;
        }));
    }

    @Test
    public void c_chooseDiscFromBag()
    {
        PersistentData pd = game.getPersistentData();
        tap("bagButton");
        PhysicsSprite[] cards = onRender(() -> (PhysicsSprite[]) field(gs, GameScene.class, "_discCards"));
        assertTrue(cards.length >= 2);
        int slot = onRender(() -> (Integer) cards[1].userObject);
        int[] at = onRender(() -> {
            Vector2 c = cards[1].getWorldPosition();
            float ui = gs.getUiCamera().getScale();
            return new int[] {Math.round(c.x / ui), game.getWindowHeight() - Math.round(c.y / ui)};
        });
        touch(at[0], at[1]);
        String name = onRender(() -> game.getDataManager().getDisc(pd.playerBag[slot]).name);
        assertTrue(onRender(() -> pd.selectedDiscIndex[0] == slot && gs.getSelectedDisc().name.equals(name)
                && name.startsWith(text(node("discType")))));
        tap("bagButton");
        waitUntil("bag closed", () -> controller(0).enabled && !((PhysicsSprite) field(gs, GameScene.class, "_discCardBase")).isActive());
    }

    @Test
    public void d_keys()
    {
        key(Input.Keys.S);
        assertTrue(onRender(() -> ((com.daltabex.pdg2.objects.PhysicsDebugRenderer) field(gs, GameScene.class, "_debugRenderer")).active));
        key(Input.Keys.Z);
        assertTrue(onRender(() -> ((com.daltabex.pdg2.utils.ScrollController) field(gs, GameScene.class, "_scrollController")).testMode));
        key(Input.Keys.F);
        assertTrue(onRender(() -> ((PhysicsSprite) field(gs, GameScene.class, "_scoreBoard")).visible && !((PhysicsSprite) field(gs, GameScene.class, "_hud")).visible));
        GameScene before = gs;
        key(Input.Keys.R);
        waitUntil("restarted hole", () -> scene() instanceof GameScene && scene() != before && scene().isInitialized());
        gs = (GameScene) onRender(() -> scene());
        key(Input.Keys.E);
        EditorScene editor = waitForScene(EditorScene.class);
        assertTrue(onRender(() -> game.getPersistentData().editorMap == gs.getMap() && editor.isInitialized()));
    }
}
