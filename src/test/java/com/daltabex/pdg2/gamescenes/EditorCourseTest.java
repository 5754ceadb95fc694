/*
 * Drives the course editor end to end through the real desktop game. The helpers at the top open
 * the main menu, scroll the course list to a card, open a new or existing course in EditorScene
 * and turn tile coordinates into screen touches. The tests add, switch and delete holes and leave
 * the editor, checking PersistentData, the editor's private fields and the save file. All tests
 * share one running game, so each one starts by opening the menu afresh.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.daltabex.pdg2.map.MapObject;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.utils.ScrollList;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Course-level editor jobs: open a new or a player course, add / switch / delete holes, leave. */
public class EditorCourseTest
{
    // ---- shared by the editor tests (call off the render thread unless noted) ----

    static PersistentData pd()
    {
        return game.getPersistentData();
    }

    /** The course the editor edits (render thread). */
    static Course course()
    {
        // Throws if the current scene is not an EditorScene, since the field is read from that
        // class.
        return (Course) field(scene(), EditorScene.class, "_selectedCourse");
    }

    /** The map the editor edits (render thread). */
    static TileMap map()
    {
        return ((EditorScene) scene()).getLevelMap();
    }

    /** Starts the game if needed and shows the main menu. */
    static void menu()
    {
        start();
        // Setting MenuScene directly resets whatever state the previous test left the shared game
        // in.
        run(() -> game.setScene(new MenuScene()));
        waitForScene(MenuScene.class);
        waitForMenu();
    }

    /** On the main menu: the course list, scrolled to the given card (-1: the new-course card). */
    static ScrollList courseList(int card)
    {
        tap("start1P");
        waitForMenu();
        ScrollList list = onRender(() -> (ScrollList) node("levelScrolllist"));
        // -1 stands for the last item of the list, where the new-course card sits.
        int index = card >= 0 ? card : onRender(() -> ((List<?>) field(list, ScrollList.class, "_items")).size() - 1);
        // Up to 12 swipes of 320 pixels each. To reach a later card, dir is -1 and the finger
        // moves left, from x 640 to 320; an earlier card swaps the two ends.
        for(int i = 0; i < 12 && onRender(list::getCurrentItem) != index; i++)
        {
            int dir = onRender(list::getCurrentItem) < index ? -1 : 1;
            int to = 480 + dir * 160;
            drag(0, 480 - dir * 160, 320, to, 320, true, false);
            frames(10);
            // After holding for 10 frames, one more drag at the end point and the release are
            // sent; 40 frames then let the list come to rest.
            run(() -> game.touchDragged(to, 320, 0));
            run(() -> game.touchUp(to, 320, 0, 0));
            frames(40);
        }
        assertEquals(index, (int) onRender(list::getCurrentItem));
        return list;
    }

    /** From the main menu, a new course through the new-course card; waits for the editor. */
    static void openNewCourse()
    {
        menu();
        courseList(-1);
        tap("addNewCourseButton");
        waitForScene(EditorScene.class);
        waitForMenu();
    }

    /** Waits for the main menu, then opens the player course with its card's edit button. */
    static void editCourse(Course course)
    {
        waitForScene(MenuScene.class);
        waitForMenu();
        // Player courses follow the first three cards, so playerCourses index 0 is card 3.
        courseList(onRender(() -> 3 + pd().playerCourses.indexOf(course)));
        tap(() -> {
            ScrollList list = (ScrollList) node("levelScrolllist");
            // The edit button on the current card: skip to the current index in _items and take
            // that card's editButton child.
            return (Button) ((List<?>) field(list, ScrollList.class, "_items")).stream().map(PhysicsSprite.class::cast)
                    .skip(list.getCurrentItem()).findFirst().get().getChildByName("editButton");
        });
        waitForScene(EditorScene.class);
        waitForMenu();
    }

    /** Screen point (y down) of a tile's centre under the editor camera. */
    static int[] cell(int tx, int ty)
    {
        return onRender(() -> {
            SceneCamera c = scene().getSceneCamera();
            // Tile centre in world units is (tile + 0.5) times the tile size, divided by 10; with
            // 32-unit tiles, tile (2, 1) centres at world (8, 4.8). The int casts then truncate
            // where worldToScreen rounds.
            float wx = (tx + 0.5f) * map().getTileWidth() / 10f, wy = (ty + 0.5f) * map().getTileHeight() / 10f;
            return new int[] {(int) ((wx - c.getX()) / c.getScale()), game.getWindowHeight() - (int) ((wy - c.getY()) / c.getScale())};
        });
    }

    static void touchCell(int tx, int ty)
    {
        int[] p = cell(tx, ty);
        touch(p[0], p[1]);
    }

    /** The editor's object on that tile, or null (render thread). */
    static MapObject.Type objectAt(int x, int y)
    {
        // Each value of _objectDictionary keeps its MapObject in a field named object, read from
        // the value's own class; the first value found on that tile decides the result.
        for(Object data : ((Map<?, ?>) field(scene(), EditorScene.class, "_objectDictionary")).values())
        {
            MapObject o = (MapObject) field(data, data.getClass(), "object");
            if(o.tileX == x && o.tileY == y)
                return o.type;
        }
        return null;
    }

    static boolean enabled(String button)
    {
        return onRender(() -> ((Button) node(button)).isEnabled());
    }

    static boolean active(String name)
    {
        return onRender(() -> node(name) != null && node(name).isActive());
    }

    static String text(String label)
    {
        return onRender(() -> (String) field(node(label), Label.class, "_text"));
    }

    static boolean popupOpen(String field)
    {
        // The argument names the EditorScene field that holds the popup; an unset field counts as
        // closed.
        return onRender(() -> {
            PhysicsSprite popup = (PhysicsSprite) field(scene(), EditorScene.class, field);
            return popup != null && popup.isActive();
        });
    }

    /** Waits until a closed popup's dimming layer has faded and lets touches through again. */
    static void popupClosed()
    {
        waitUntil("popup closed", () -> {
            PhysicsSprite dim = (PhysicsSprite) field(scene(), EditorScene.class, "_blackScreen");
            return dim == null || !dim.isActive();
        });
    }

    // ---- jobs ----

    @Test
    public void newAndPlayerCourseOpenOnHoleOne()
    {
        openNewCourse();
        Course course = onRender(EditorCourseTest::course);
        // A new course joins playerCourses at once, with a single hole whose map is the one being
        // edited.
        assertTrue(onRender(() -> pd().playerCourses.contains(course) && course.getHoleCount() == 1
                && map() == course.getHole(0).map && pd().currentHoleIndex == 0));
        // The button of the hole being edited is the disabled one.
        assertFalse(enabled("hole1Button"));

        // leave the course on its second hole, then open it again from its card
        tap("addNewHoleButton");
        // Switching to hole 2 before leaving shows that reopening starts on hole one, not on the
        // last hole used.
        tap("hole2Button");
        tap("backButton");
        editCourse(course);
        assertTrue(onRender(() -> course() == course && map() == course.getHole(0).map && pd().currentHoleIndex == 0));
        assertFalse(enabled("hole1Button"));
        assertTrue(enabled("hole2Button"));
    }

    @Test
    public void holesAddSwitchDeleteAndDeleteCourse()
    {
        openNewCourse();
        tap("addNewHoleButton");
        // the add button moves on beside the last hole, still on the screen
        assertTrue(onRender(() -> node("addNewHoleButton").getWorldPosition().x > node("hole2Button").getWorldPosition().x
                && node("addNewHoleButton").getWorldPosition().x < 480 && node("addNewHoleButton").getWorldPosition().y > 0));
        // Four more taps make six holes, after which the add button is no longer active.
        for(int i = 0; i < 4; i++)
            tap("addNewHoleButton");
        Course course = onRender(EditorCourseTest::course);
        assertEquals(6, (int) onRender(course::getHoleCount));
        assertFalse(active("addNewHoleButton"));

        tap("hole3Button");
        TileMap third = onRender(() -> course.getHole(2).map);
        // currentHoleIndex is zero-based, so hole3Button gives 2, and the edited map follows the
        // switch.
        assertTrue(onRender(() -> map() == third && pd().currentHoleIndex == 2));
        assertFalse(enabled("hole3Button"));

        tap("detailsToolButton");
        tap("deleteHoleButton");
        assertTrue(popupOpen("_deleteHolePopup"));
        tap("deleteAnywayButton");
        // After a deletion the editor falls back to the first hole, and the deleted map belongs to
        // no remaining hole.
        assertTrue(onRender(() -> course.getHoleCount() == 5 && map() == course.getHole(0).map));
        assertFalse(onRender(() -> Arrays.stream(course.getHoles()).anyMatch(h -> h.map == third)));
        popupClosed();
        assertTrue(active("addNewHoleButton"));
        assertFalse(active("hole6Button"));

        // a course's last hole takes the course with it
        openNewCourse();
        Course single = onRender(EditorCourseTest::course);
        tap("detailsToolButton");
        // On a one-hole course the label reads the localized delete_course string, and confirming
        // removes the course and returns to the menu.
        assertEquals(onRender(() -> game.getLocalizationManager().getString("delete_course")), text("deleteHoleLabel"));
        tap("deleteHoleButton");
        tap("deleteAnywayButton");
        waitForScene(MenuScene.class);
        assertFalse(onRender(() -> pd().playerCourses.contains(single)));
    }

    @Test
    public void leaveSavesACompleteMapAndAsksForAnIncompleteOne()
    {
        openNewCourse();
        File save = new File("data.dat");
        // The save is removed after the course opens, so exists() below proves that leaving wrote
        // it.
        save.delete();
        Course course = onRender(EditorCourseTest::course);
        tap("backButton");
        waitForScene(MenuScene.class);
        assertTrue(save.exists());
        // Counted after that save, which already holds the new course as the last one in
        // playerCourses.
        int courses = onRender(() -> pd().playerCourses.size());

        // leave anyway: a saved course goes back to how it was saved, and the next save works
        editCourse(course);
        tap("detailsToolButton");
        // Four narrowing steps, then leaving through exitAnywayButton: the change is discarded and
        // the first hole is back at width 20, as it was saved.
        for(int i = 0; i < 4; i++)
            tap("decreaseSizeXButton");
        tap("backButton");
        tap("exitAnywayButton");
        waitForScene(MenuScene.class);
        assertTrue(onRender(() -> pd().playerCourses.size() == courses
                && pd().playerCourses.get(courses - 1).getHole(0).map.getWidth() == 20));
        run(() -> pd().saveGameFile());

        // and a new course left anyway is not kept
        openNewCourse();
        // W and a touch at tile (2, 1) place nothing, so back opens the confirm popup instead of
        // leaving.
        key(com.badlogic.gdx.Input.Keys.W);
        touchCell(2, 1);
        assertNull(onRender(() -> objectAt(2, 1)));
        tap("backButton");
        assertTrue(popupOpen("_infoPopupWithConfirm"));
        // dontExitButton keeps the editor open; the dimming layer must fade before the next tap
        // reaches a button.
        tap("dontExitButton");
        popupClosed();
        assertFalse(popupOpen("_infoPopupWithConfirm"));
        assertTrue(onRender(() -> scene() instanceof EditorScene));
        tap("backButton");
        tap("exitAnywayButton");
        waitForScene(MenuScene.class);
        // The new course is dropped, so the count equals the one taken before it was made.
        assertEquals(courses, (int) onRender(() -> pd().playerCourses.size()));
    }
}
