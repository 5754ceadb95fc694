/*
 * Drives a live game through the end of a round: pausing and restarting a hole, sinking the disc
 * for a birdie, finishing the course onto the podium, claiming a disc and quitting a round started
 * from the menu. The tests run in name order and share state. They use the static gs from
 * RoundPlayTest, which every scene change reassigns, and the stroke counts that earlier steps
 * leave in PersistentData. Run alone, a test would start from the wrong hole or score. Helpers
 * read private scene fields by reflection and wait for fades so that later taps are not lost.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.RoundPlayTest.*;
import static com.daltabex.pdg2.gamescenes.RoundRulesTest.throwAndSetDown;
import static org.junit.Assert.*;

import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.objects.DailyQuest;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.utils.PersistentData;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.io.File;
import java.util.Calendar;

/**
 * Pause, basket, score boards, podium and the podium's ad reward on the two holes of Rocky Hills
 * (joined as the menu's play does), then quitting a round started from the menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundEndTest
{
    @BeforeClass
    public static void startRound()
    {
        start();
        waitForScene(MenuScene.class);
        run(() -> {
            PersistentData pd = game.getPersistentData();
            // today's quest: birdies
            setField(pd, "_dailyQuest", new DailyQuest(Calendar.getInstance().get(Calendar.DAY_OF_YEAR),
                    Calendar.getInstance().get(Calendar.YEAR), "birdies", DailyQuest.QuestType.BIRDIE, 3));
            pd.newGame(1, "rocky_hills");
            game.setScene(new GameScene());
        });
        // gs is RoundPlayTest's shared field, so controller(), disc() and the other helpers now
        // read this scene.
        gs = waitForScene(GameScene.class);
        // Dismisses the hole's opening popup. Until then the controller stays disabled.
        tap("okButton");
        waitUntil("first turn", () -> controller(0).enabled);
    }

    /**
     * getDeclaredField looks only at the runtime class itself, so the field must be declared there
     * and not inherited. A failed lookup or set becomes an AssertionError, so callers need no
     * throws clause.
     */
    static void setField(Object owner, String name, Object value)
    {
        try
        {
            java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    /** A closed popup's black layer fades out and swallows touches until then. */
    static void waitForBlackLayerToGo()
    {
        waitUntil("black layer gone", () -> !((PhysicsSprite) field(gs, GameScene.class, "_blackScreen")).isActive());
    }

    static PhysicsSprite board()
    {
        return (PhysicsSprite) field(gs, GameScene.class, "_scoreBoard");
    }

    /** Throws, then lets the disc drop into the basket from just above it. */
    static void throwIntoBasket()
    {
        // The disc is set down at rest 0.6 m left of and 3.2 m above the basket's position read
        // here, and falls in from there.
        Vector2 goal = onRender(() -> gs.getGoal().getWorldPosition());
        throwAndSetDown(goal.x - 0.6f, goal.y + 3.2f);
    }

    @Test
    public void a_pauseCloseRestartAndExitPopup()
    {
        tap("pauseButton");
        assertTrue(onRender(() -> node("continueButton").getParent().getParent().isActive()));
        tap("continueButton");
        assertFalse(onRender(() -> node("continueButton").getParent().getParent().isActive()));
        waitForBlackLayerToGo();
        // Kept so the wait can tell the restarted scene apart from this one, since restart brings
        // up a different GameScene object.
        GameScene before = gs;
        tap("pauseButton");
        tap("restartButton");
        waitUntil("restarted hole", () -> scene() instanceof GameScene && scene() != before && scene().isInitialized());
        gs = (GameScene) onRender(() -> scene());
        tap("okButton");
        waitUntil("first turn", () -> controller(0).enabled);
        tap("pauseButton");
        tap("quitButton");
        // Quit swaps the pause panel for a confirm dialog. Stay closes it and keeps the same
        // scene.
        assertTrue(onRender(() -> node("exitQuitButton").getParent().isActive() && !node("continueButton").getParent().getParent().isActive()));
        tap("exitStayButton");
        assertTrue(onRender(() -> !node("exitQuitButton").getParent().isActive() && scene() == gs));
        waitForBlackLayerToGo();
    }

    @Test
    public void b_basketScoresBirdieThenBoardShowsNextHole()
    {
        PersistentData pd = game.getPersistentData();
        // One stroke is preset so the basket throw makes two on this par-3 hole, one under par.
        // That scores a birdie, raises the birdie stat and moves the quest's work to 1.
        run(() -> pd.scores[0][0] = 1);
        throwIntoBasket();
        waitUntil("the hole ends", () -> board().visible);
        DailyQuest dq = onRender(() -> pd.getDailyQuest(0));
        // The board after a non-final hole previews the next hole, and no podium exists yet.
        assertTrue(onRender(() -> pd.scores[0][0] == 2 && labelWithText("Birdie") != null
                && pd.stats.getBirdies() == 1 && dq.getWorkDone() == 1
                && text(node("holeNumber")).equals("Hole 2/2") && text(node("holePar")).equals("Par 4")
                && node("image").getTexture() != node("boardBg").getTexture() && node("podium") == null));
        // Next loads the second hole as a new scene, so gs must be reassigned before test c.
        tap("nextButton");
        waitUntil("second hole", () -> scene() instanceof GameScene && scene() != gs && scene().isInitialized());
        gs = (GameScene) onRender(() -> scene());
    }

    @Test
    public void c_lastHolePodiumAndCourseHighScore()
    {
        PersistentData pd = game.getPersistentData();
        // The second hole needs no okButton tap; the wait only checks the hole index and that
        // input is on.
        waitUntil("turn without tutorial", () -> pd.currentHoleIndex == 1 && controller(0).enabled);
        throwIntoBasket();
        waitUntil("the course ends", () -> board().visible);
        // 2 + 1 strokes on pars 3 + 4
        assertTrue(onRender(() -> labelWithText("Hole in one") != null && pd.course.highScore == -4
                && text(node("firstPlayerScoreText")).equals("3 (-4)") && node("podium") != null
                && !node("secondPlayerName").visible));
    }

    @Test
    public void d_getDiscGivesOneDisc()
    {
        PersistentData pd = game.getPersistentData();
        // Emptied so the size check proves exactly one disc was granted, and that it is the one
        // recorded as last won.
        run(() -> pd.ownedDiscs.clear());
        tap("getDiscButton");
        assertTrue(onRender(() -> pd.ownedDiscs.size() == 1 && pd.ownedDiscs.contains(pd.lastWonDiscIndex)
                && text(node("questDescription")).equals(game.getDataManager().getDisc(pd.lastWonDiscIndex).name)));
        tap("dailyQuestCloseButton");
        // The podium's menu button leads back to MenuScene, which test e starts from.
        tap("menuButton");
        waitForScene(MenuScene.class);
    }

    @Test
    public void e_quitFromPauseToMenuSaves()
    {
        gs = enterRoundFromMenu();
        tap("okButton");
        waitUntil("first turn", () -> controller(0).enabled);
        File save = new File("data.dat");
        // Removed first so the file check below can only pass if quitting writes a new save.
        save.delete();
        tap("pauseButton");
        tap("quitButton");
        tap("exitQuitButton");
        // Checked before waiting for the menu, so the save must already exist once the quit tap
        // has been handled.
        assertTrue(save.isFile());
        waitForScene(MenuScene.class);
    }
}
