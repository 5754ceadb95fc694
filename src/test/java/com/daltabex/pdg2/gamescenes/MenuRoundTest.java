/*
 * Plays rounds started from the menu on one game in name order, so the player count of one round
 * carries into the next link check. The game is started with a map link, so its first scene is a
 * round on that map. backToMenu builds a fresh MenuScene and points MenuBagTest.menu at it, so the
 * shared helpers read the live scene. Links come from openUrl, from the clipboard with key L, or
 * from pd.deepLinkMap before the menu opens; a malformed link changes nothing, and an empty bag
 * gives the add-disc popup instead of a round.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.MenuBagTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.ScrollList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;

/** Rounds started from the menu: the start buttons and course list, the empty bag, and map links. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuRoundTest
{
    /** The map the menu's own background is made from, as a link given to the desktop start. */
    static final String LINKED = "kGomZFqI4Q8JBJwHxMGfDtjIg6PThCDEB0AwOAgDBMBgCBiDAQAAAAAkywA";

    @BeforeClass
    public static void startGame()
    {
        // startLink must be set before start() so the game opens on the linked map.
        startLink = "pdg://map/" + LINKED;
        start();
        pd = game.getPersistentData();
    }

    static GameScene round(int players, String mapName)
    {
        // The round counts once the scene is a GameScene with this many players on the named map.
        GameScene round = waitForScene(GameScene.class);
        assertEquals(players, (int) onRender(() -> pd.players.length));
        assertEquals(mapName, onRender(() -> pd.getCurrentMap().getName()));
        return round;
    }

    static void backToMenu()
    {
        // The new scene is set on the render thread, and menu is pointed at it for the shared
        // helpers.
        run(() -> game.setScene(new MenuScene()));
        waitForMenu();
        menu = (MenuScene) onRender(() -> scene());
    }

    @SuppressWarnings("unchecked")
    static ArrayList<Course> builtIn()
    {
        return (ArrayList<Course>) f("_courses");
    }

    @Test
    public void a_startLinkPlaysItsMapAndTheCourseListThenShowsIt()
    {
        // The linked map is played by two players, and its course is then kept among the player
        // courses.
        round(2, onRender(() -> TileMap.generateFromFileString(LINKED).getName()));
        Course linked = onRender(() -> pd.course);
        backToMenu();
        open("start1P");
        assertTrue(onRender(() -> page("level").isActive() && pd.playerCourses.contains(linked)));
        // Built-in courses, the player courses and the new-course card.
        assertEquals((int) onRender(() -> builtIn().size() + pd.playerCourses.size() + 1),
                (int) onRender(() -> ((ArrayList<?>) field(node("levelScrolllist"), ScrollList.class, "_items")).size()));
        open("levelBackButton");
    }

    @Test
    public void b_startButtonsOpenTheCourseListAndPlayStartsARoundWithThatManyPlayers()
    {
        // a button released while disabled takes touches again, from any finger, once enabled
        Button bag = onRender(() -> (Button) node("bagButton"));
        // The touch goes to the middle of the button's rect; y is flipped against the window
        // height because the rect's y grows upward while touch y grows downward.
        int x = onRender(() -> (Integer) field(bag, Button.class, "rectX") + (Integer) field(bag, Button.class, "rectWidth") / 2);
        int y = onRender(() -> game.getWindowHeight() - (Integer) field(bag, Button.class, "rectY") - (Integer) field(bag, Button.class, "rectHeight") / 2);
        // Finger 0 is pressed, then released while the button is disabled; once enabled, finger 1
        // must still open the bag.
        run(() -> game.touchDown(x, y, 0, 0));
        run(() -> bag.setEnabled(false));
        run(() -> game.touchUp(x, y, 0, 0));
        run(() -> bag.setEnabled(true));
        run(() -> game.touchDown(x, y, 1, 0));
        run(() -> game.touchUp(x, y, 1, 0));
        waitForMenu();
        assertTrue(onRender(() -> page("bag").isActive()));
        open("bagBackButton");

        for(int players : new int[] {1, 2, 4})
        {
            open("start" + players + "P");
            // Each start button sets _players to its own count.
            assertEquals(players, (int) onRender(() -> (Integer) f("_players")));
            open("levelBackButton");
        }
        open("start3P");
        ArrayList<?> items = onRender(() -> (ArrayList<?>) field(node("levelScrolllist"), ScrollList.class, "_items"));
        // The new-course card is last, and the entry before it is a player course with an edit
        // button.
        assertNotNull(onRender(() -> ((PhysicsSprite) items.get(items.size() - 1)).getChildByName("addNewCourseButton")));
        assertNotNull(onRender(() -> ((PhysicsSprite) items.get(items.size() - 2)).getChildByName("editButton")));
        // The level list's middle in screen pixels; a 280-pixel drag left, held until rest, moves
        // the selection to the second built-in course.
        int[] centre = {480, game.getWindowHeight() - 370};
        drag(0, centre[0] + 140, centre[1], centre[0] - 140, centre[1], true, false);
        rest("levelScrolllist");
        run(() -> game.touchUp(centre[0] - 140, centre[1], 0, 0));
        waitUntil("second course", () -> f("_selectedCourse") == builtIn().get(1));
        Course course = builtIn().get(1);
        tap("playButton");
        // Play starts a three-player round on the map of the course's first hole.
        round(3, onRender(() -> game.getDataManager().getMap(course.getHole(0).mapFileName).getName()));
        assertSame(course, onRender(() -> pd.course));
        backToMenu();
    }

    @Test
    public void c_linksWhileTheMenuShowsPlayTheirMapAndMalformedOnesAreRefused()
    {
        backToMenu();
        // The link of the first hole in the first course of the course dictionary.
        String link = onRender(() -> game.getDataManager().getMap(game.getDataManager().getCourseDictionary().values().iterator().next().getHole(0).mapFileName).linkString());
        String name = onRender(() -> TileMap.generateFromFileString(link).getName());
        run(() -> game.openUrl("pdg://map/" + link));
        // A link opened while the menu shows starts a round at once, with the three players from
        // the last round.
        round(3, name); // the player count of the last round

        backToMenu();
        run(() -> Gdx.app.getClipboard().setContents(link));
        // Key L reads the link from the clipboard and starts the round.
        key(Input.Keys.L);
        round(1, name);

        backToMenu();
        // A link cut to its first 12 characters, and a clipboard holding only "pdg", are both
        // refused: after 30 frames the menu still shows its main page.
        run(() -> game.openUrl("pdg://map/" + link.substring(0, 12)));
        run(() -> Gdx.app.getClipboard().setContents("pdg"));
        key(Input.Keys.L);
        frames(30);
        assertTrue(onRender(() -> scene() == menu && page("main").isActive()));
    }

    @Test
    public void d_emptyBagGivesTheAddDiscPopupInsteadOfARound()
    {
        open("bagButton");
        // Tapping both filled slots empties the bag, so Play gives the add-disc popup and stays on
        // the level page.
        tap("slot1Button");
        tap("slot2Button");
        open("bagBackButton");
        open("start2P");
        tap("playButton");
        waitUntil("add disc popup", () -> popupShown("_addDiscPopup"));
        close("addDiscCloseButton", "_addDiscPopup");
        assertTrue(onRender(() -> scene() == menu && page("level").isActive()));

        // key L and a start link follow the same rule
        run(() -> Gdx.app.getClipboard().setContents(LINKED));
        key(Input.Keys.L);
        waitUntil("add disc popup", () -> popupShown("_addDiscPopup"));
        close("addDiscCloseButton", "_addDiscPopup");
        run(() -> pd.deepLinkMap = LINKED); // a link given before the menu opens, as at the desktop start
        backToMenu();
        waitUntil("add disc popup", () -> popupShown("_addDiscPopup"));
        assertTrue(onRender(() -> scene() == menu));
    }
}
