/*
 * Plays the opening hole of the first course through the live game, using synthetic touches and
 * key presses. It checks aiming, cancelling, throwing, edge scrolling, picking a disc from the bag
 * and the debug keys. A few object-level checks (frame animation, sprite body size, button hit
 * area and disc lift) run inside the same scene. The tests run in name order and build on each
 * other: b leaves one stroke that ba checks, and d restarts the hole and ends in the editor. Its
 * static gs and reflection helpers are shared by the other round tests in this package.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.objects.CharacterController;
import com.daltabex.pdg2.objects.FrameAnimation;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.LabelButton;
import com.daltabex.pdg2.objects.ParallaxBackground;
import com.daltabex.pdg2.objects.PhysicsDisc;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.ThrowIndicator;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.utils.IControl;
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
    /**
     * The scene under test. Any test that restarts or replaces the scene must reassign it, because
     * every helper reads through it.
     */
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
        // The menu is waited on again after each step so taps land on a settled screen.
        waitForMenu();
        tap("start1P");
        waitForMenu();
        tap("playButton");
        return waitForScene(GameScene.class);
    }

    static CharacterController controller(int i)
    {
        // The index is the player slot. GameScene's private array is read on every call, so the
        // result follows gs after a restart.
        return ((CharacterController[]) field(gs, GameScene.class, "_characterController"))[i];
    }

    static PhysicsSprite character(int i)
    {
        return ((PhysicsSprite[]) field(gs, GameScene.class, "_character"))[i];
    }

    static PhysicsDisc disc(int i)
    {
        // Null while the player has no disc in play. Tests use this to tell whether a throw
        // happened and whether a landed disc was cleared.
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
        // The field is looked up on Label itself, so Label subclasses such as LabelButton are read
        // the same way.
        return (String) field(label, Label.class, "_text");
    }

    @SuppressWarnings("unchecked")
    static Label labelWithText(String prefix)
    {
        // Scans the current scene's own object list rather than gs. It returns the first Label
        // whose text starts with the prefix, or null.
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
            // The goal must project strictly inside the window, and each wind arrow must match the
            // wind's sign. The third right arrow shows only above the given threshold. The
            // tutorial popup (its title's grandparent) must be up with input off.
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
        // Pulls 60 px left and 30 px down from the grip with the finger held, so the power label,
        // aim sprite and throw indicator can be checked mid-aim.
        drag(0, p[0], p[1], p[0] - 60, p[1] + 30, false, false);
        assertTrue(onRender(() -> text(field(controller(0), CharacterController.class, "_powerValueLabel")).endsWith("%")
                && node("aim").visible && node("throwPoint").getChildren().get(0) instanceof ThrowIndicator));
        // back across the start point: the throw is cancelled
        drag(0, p[0] - 60, p[1] + 30, p[0] + 20, p[1], false, true);
        // A cancelled throw creates no disc and counts no stroke.
        assertTrue(onRender(() -> labelWithText("Cancel Throw") != null && node("idle").visible
                && disc(0) == null && pd.scores[0][0] == 0));

        // a pull past the left edge scrolls the camera; background and camera stay together
        drag(0, p[0], p[1], 20, p[1] + 60, true, false);
        // Gives the edge scroll 70 frames to move the camera before it is measured.
        frames(70);
        assertTrue(onRender(() -> {
            float scale = gs.getSceneCamera().getScale();
            float bgX = (Float) field(field(gs, GameScene.class, "_bg"), ParallaxBackground.class, "_x");
            // The parallax x must equal minus camera x divided by camera scale, within 1. For
            // example, camera x -200 at scale 2 needs bg x close to 100.
            return gs.getSceneCamera().getX() < 0 && Math.abs(bgX + gs.getSceneCamera().getX() / scale) < 1;
        }));
        float startX = onRender(() -> character(0).getWorldPosition().x);
        // Releasing at the pulled point throws. The stroke counts at once and input stays off
        // while the disc flies.
        run(() -> game.touchUp(20, p[1] + 60, 0, 0));
        // Kept so its body can be searched for after the turn, when disc(0) is null again.
        PhysicsDisc thrown = onRender(() -> disc(0));
        assertTrue(onRender(() -> thrown != null && pd.scores[0][0] == 1 && !controller(0).enabled));
        waitUntil("the next turn", () -> controller(0).enabled);
        // the player stands where the disc landed; that disc is gone from the world and the scene
        assertTrue(onRender(() -> {
            com.badlogic.gdx.utils.Array<com.badlogic.gdx.physics.box2d.Body> bodies = new com.badlogic.gdx.utils.Array<>();
            gs.getWorld().getBodies(bodies);
            // The new turn starts with the player more than 5 m right of where it threw.
            return disc(0) == null && !bodies.contains(thrown.getBody(), true) && character(0).getWorldPosition().x > startX + 5;
        }));
    }

    @Test
    public void ba_tapOnCharacterThenDragElsewhereThrowsNothing()
    {
        int[] p = grip(0);
        // A tap released without moving must not start a throw by itself.
        run(() -> game.touchUp(p[0], p[1], 0, 0));
        // A separate touch 150 px above the grip is dragged and released. Nothing is thrown and
        // the score stays at the 1 left by test b.
        drag(0, p[0], p[1] - 150, p[0] - 80, p[1] - 120, true, true);
        assertTrue(onRender(() -> disc(0) == null && game.getPersistentData().scores[0][0] == 1 && !node("aim").visible));
    }

    @Test
    public void bb_frameAnimationFlipAnchorAndBodyBox()
    {
        assertTrue(onRender(() -> {
            // Flipping mirrors only x, so anchor (0.2, 0.3) becomes (1 - 0.2, 0.3) = (0.8, 0.3).
            FrameAnimation flipped = new FrameAnimation(new String[] {"flag0", "flag1"}, 0.1f, true, true, new Vector2(0.2f, 0.3f), gs.getDirector());
            PhysicsSprite f = flipped.getCurrentFrame();
            boolean first = f.isFlipX() && Math.abs(f.getAnchorX() - 0.8f) < 1e-5f && f.getAnchorY() == 0.3f;
            // The animation advances 0.2 s; the first frame must keep its flip and anchor after
            // that.
            flipped.update(0.2f);
            PhysicsSprite plain = new FrameAnimation(new String[] {"flag0"}, 0.1f, true, false, new Vector2(0.2f, 0.3f), gs.getDirector()).getCurrentFrame();
            return first && f.isFlipX() && Math.abs(f.getAnchorX() - 0.8f) < 1e-5f && f.getAnchorY() == 0.3f
                    && !plain.isFlipX() && plain.getAnchorX() == 0.2f && plain.getAnchorY() == 0.3f;
        }));
        // a 12x12 px region at 10 px a metre gets a 1.2 m box, as drawn
        float[] size = onRender(() -> {
            // Built in the round's own world, so its body is destroyed before returning to leave
            // the hole unchanged.
            PhysicsSprite box = new PhysicsSprite(gs.getWorld(), gs.getDirector().getAtlasManager().findRegion("discAnim0"), gs.getPixelsToMetersScale());
            PolygonShape shape = (PolygonShape) box.getBody().getFixtureList().first().getShape();
            Vector2 v = new Vector2();
            float[] max = new float[2];
            // The largest local vertex coordinate on each axis is taken as the box size.
            for(int i = 0; i < shape.getVertexCount(); i++)
            {
                shape.getVertex(i, v);
                max[0] = Math.max(max[0], v.x);
                max[1] = Math.max(max[1], v.y);
            }
            gs.getWorld().destroyBody(box.getBody());
            return max;
        });
        assertEquals(1.2f, size[0], 1e-4f);
        assertEquals(1.2f, size[1], 1e-4f);
    }

    @Test
    public void bc_labelButtonTouchAreaFollowsNewText()
    {
        int[] pressed = new int[1];
        LabelButton button = onRender(() -> {
            LabelButton b = new LabelButton(game.getFontManager().getTtfFont(game.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, Color.BLACK));
            b.setAnchorPoint(0, 0);
            b.setPosition(300, 300);
            b.setText("A");
            b.setZOrder(200);
            b.setListener(new IControl.Listener() { public void select() { pressed[0]++; } });
            gs.addObject(b);
            // Lengthened after the button is added. The touch at 90% of the new width lies beyond
            // where "A" alone reaches, so one press proves the hit area follows the text.
            b.setText("A much longer label");
            return b;
        });
        // UI units become window pixels by the UI scale, with y flipped because window y counts
        // from the top. The point is at half the label's height.
        int[] at = onRender(() -> new int[] {Math.round((300 + button.getLayoutWidth() * 0.9f) * gs.getUIScale()),
                game.getWindowHeight() - Math.round((300 + button.getLayoutHeight() / 2) * gs.getUIScale())});
        touch(at[0], at[1]);
        // Removed so the test button does not stay in the round for later tests.
        run(() -> gs.removeObject(button));
        assertEquals(1, pressed[0]);
    }

    @Test
    public void bd_discLiftIsNotScaledByTheBottomDrag() throws Exception
    {
        // a disc at angle 0 moving (3, 4) in still air: forward axis (1, 0), up axis (0, -1)
        PhysicsDisc d = new PhysicsDisc();
        // The disc is not in a scene, so zero-wind weather is injected and the private applyWind
        // is called directly.
        java.lang.reflect.Field weather = PhysicsDisc.class.getDeclaredField("_weather");
        weather.setAccessible(true);
        weather.set(d, new WeatherController() {
            public Vector2 getWind() { return new Vector2(); }
            public Vector2 getMaxWind() { return new Vector2(); }
        });
        java.lang.reflect.Method applyWind = PhysicsDisc.class.getDeclaredMethod("applyWind");
        applyWind.setAccessible(true);
        float[] got = onRender(() -> {
            d.disc = gs.getSelectedDisc();
            // A fresh world with zero gravity, so applyWind's force is the only change in
            // velocity.
            World world = new World(new Vector2(), true);
            BodyDef def = new BodyDef();
            def.type = BodyDef.BodyType.DynamicBody;
            d.setBody(world.createBody(def));
            CircleShape shape = new CircleShape();
            shape.setRadius(0.5f);
            d.getBody().createFixture(shape, 1);
            shape.dispose();
            d.getBody().setLinearVelocity(3, 4);
            applyWind.invoke(d);
            // One 0.1 s step turns the force into a velocity change of force / bodyMass * 0.1.
            world.step(0.1f, 1, 1);
            // Body mass is circle area times density 1: π · 0.5² ≈ 0.785. This differs from the
            // disc's own mass used in the formula below.
            float[] r = {d.getBody().getLinearVelocity().y, d.getBody().getMass()};
            world.dispose();
            return r;
        });
        float mass = d.disc.getMass(), lift = d.disc.getValueFor(DiscInstance.AttributeName.LIFT);
        // Only the first term is divided by the disc's mass. Lift enters only the second term,
        // unscaled by that drag.
        float force = -0.005f * 0.7f * 16 / mass - 0.1f * 0.6f * lift * 9;
        assertEquals(4 + force / got[1] * 0.1f, got[0], 1e-4f);
    }

    @Test
    public void c_chooseDiscFromBag()
    {
        PersistentData pd = game.getPersistentData();
        tap("bagButton");
        PhysicsSprite[] cards = onRender(() -> (PhysicsSprite[]) field(gs, GameScene.class, "_discCards"));
        assertTrue(cards.length >= 2);
        // Each card carries its bag slot as its userObject.
        int slot = onRender(() -> (Integer) cards[1].userObject);
        int[] at = onRender(() -> {
            Vector2 c = cards[1].getWorldPosition();
            float ui = gs.getUiCamera().getScale();
            // World position to window pixels: divide by the UI camera's scale and flip y against
            // the window height.
            return new int[] {Math.round(c.x / ui), game.getWindowHeight() - Math.round(c.y / ui)};
        });
        touch(at[0], at[1]);
        String name = onRender(() -> game.getDataManager().getDisc(pd.playerBag[slot]).name);
        assertTrue(onRender(() -> pd.selectedDiscIndex[0] == slot && gs.getSelectedDisc().name.equals(name)
                && name.startsWith(text(node("discType")))));
        tap("bagButton");
        // The bag button toggles. Closing is done once the card base is inactive and input is back
        // on.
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
        // F shows the score board and hides the HUD.
        assertTrue(onRender(() -> ((PhysicsSprite) field(gs, GameScene.class, "_scoreBoard")).visible && !((PhysicsSprite) field(gs, GameScene.class, "_hud")).visible));
        GameScene before = gs;
        // R rebuilds the hole as a new scene, so gs is reassigned once it is initialized.
        key(Input.Keys.R);
        waitUntil("restarted hole", () -> scene() instanceof GameScene && scene() != before && scene().isInitialized());
        gs = (GameScene) onRender(() -> scene());
        // E hands the current map to the editor, which leaves the game in EditorScene after this
        // last test.
        key(Input.Keys.E);
        EditorScene editor = waitForScene(EditorScene.class);
        assertTrue(onRender(() -> game.getPersistentData().editorMap == gs.getMap() && editor.isInitialized()));
    }
}
