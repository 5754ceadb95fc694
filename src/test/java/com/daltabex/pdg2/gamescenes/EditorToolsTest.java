/*
 * Drives the level editor in a running game: each test opens a new course, then picks tools by
 * tapping their buttons or pressing keys, and touches map cells to change tiles and objects. Every
 * effect is read back inside onRender, through tile keys, objectAt, the camera's position and
 * scale, or the details panel's labels. The tests cover drawing and erasing tiles, placing and
 * erasing objects, panning and pinch zoom, resizing and shortcuts, the Space hold, par and name
 * edits, and a round played from the edited course.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.EditorCourseTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Input.Keys;
import com.badlogic.gdx.math.Vector3;
import com.daltabex.pdg2.map.MapObject.Type;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.typeobjects.Course;

import org.junit.Test;

/** Editor tools, keyboard shortcuts and the details panel. */
public class EditorToolsTest
{
    /**
     * Gives the map character of the tile's type at (x, y), or null for an empty cell, so tiles
     * compare as plain strings; both lookups run in one onRender call, so the tile cannot change
     * between the null check and the read.
     */
    static String tileKey(int x, int y)
    {
        return onRender(() -> map().tileAt(x, y) == null ? null : map().tileAt(x, y).getType().mapCharacter);
    }

    static float[] camera()
    {
        // Index 0 holds the camera's x and index 1 its scale, taken together in one onRender call;
        // the pan check reads the first and the zoom check the second.
        return onRender(() -> new float[] {scene().getSceneCamera().getX(), scene().getSceneCamera().getScale()});
    }

    @Test
    public void toolsDrawErasePlaceMoveAndZoom()
    {
        openNewCourse();
        // The key of the ground cell is kept before drawing: drawing at (5, 2) must change the
        // tile below it at (5, 1), and erasing (5, 2) must give that tile its old key back.
        String ground = tileKey(5, 1);
        tap("drawToolButton");
        touchCell(5, 2);
        assertNotNull(tileKey(5, 2));
        assertNotEquals(ground, tileKey(5, 1));
        tap("eraserToolButton");
        touchCell(5, 2);
        assertNull(tileKey(5, 2));
        assertEquals(ground, tileKey(5, 1));

        tap("itemToolButton");
        assertTrue(onRender(() -> node("itemlist").visible));
        tap("teeButton");
        touchCell(4, 1);
        tap("itemToolButton");
        tap("basketButton");
        touchCell(6, 1);
        tap("itemToolButton");
        tap("treeButton");
        touchCell(3, 1);
        tap("itemToolButton");
        tap("rockButton");
        touchCell(7, 1);
        // The tree and rock tools may place either of two variants, so both are accepted; cells
        // (2, 1) and (17, 1) must stay empty, so the tee and basket land only on the touched
        // cells.
        assertTrue(onRender(() -> objectAt(4, 1) == Type.START_POSITION && objectAt(2, 1) == null
                && objectAt(6, 1) == Type.BASKET && objectAt(17, 1) == null
                && (objectAt(3, 1) == Type.TREE || objectAt(3, 1) == Type.TREE_SMALL)
                && (objectAt(7, 1) == Type.ROCK_SMALL || objectAt(7, 1) == Type.ROCK_LARGE)));
        tap("eraserToolButton");
        touchCell(7, 1);
        assertNull(onRender(() -> objectAt(7, 1)));

        tap("moveToolButton");
        float[] before = camera();
        // Finger 0 drags from x 600 to x 300; the camera's x must grow, so dragging the view left
        // pans the camera right, and the frames after the drag let the movement play out.
        drag(0, 600, 300, 300, 300, true, true);
        frames(30);
        assertTrue(camera()[0] > before[0]);
        // Finger 0 stays down at (400, 300) while finger 1 drags from 500 to 800, spreading the
        // fingers from 100 to 400 pixels apart; the camera's scale must end lower than before.
        run(() -> game.touchDown(400, 300, 0, 0));
        drag(1, 500, 300, 800, 300, true, true);
        run(() -> game.touchUp(400, 300, 0, 0));
        frames(10);
        assertTrue(camera()[1] < before[1]);
        // a camera zoomed away from the origin keeps its corner where getX and getY report it
        SceneCamera zoomed = new SceneCamera(800, 480);
        zoomed.setPosition(100, 50);
        zoomed.scale(2);
        // Projecting the world point (100, 50) through the matrix must give normalized device
        // coordinates (-1, -1), the view's bottom-left corner, even at scale 2; the 0.001 margin
        // allows for float rounding.
        Vector3 corner = new Vector3(100, 50, 0).prj(zoomed.getCameraMatrix());
        assertTrue(Math.abs(corner.x + 1) < 0.001f && Math.abs(corner.y + 1) < 0.001f);
    }

    @Test
    public void keyboardShortcuts()
    {
        openNewCourse();
        key(Keys.L);
        key(Keys.I);
        assertTrue(onRender(() -> map().getWidth() == 21 && map().getHeight() == 9));
        key(Keys.J);
        key(Keys.K);
        assertTrue(onRender(() -> map().getWidth() == 20 && map().getHeight() == 8));

        key(Keys.D);
        touchCell(5, 3);
        assertNotNull(tileKey(5, 3));
        key(Keys.E);
        touchCell(5, 3);
        assertNull(tileKey(5, 3));
        key(Keys.X);
        touchCell(4, 1);
        key(Keys.B);
        touchCell(6, 1);
        key(Keys.N);
        touchCell(3, 1);
        key(Keys.C);
        touchCell(8, 1);
        assertTrue(onRender(() -> objectAt(4, 1) == Type.START_POSITION && objectAt(6, 1) == Type.BASKET
                && objectAt(3, 1) != null && objectAt(8, 1) == Type.ROCK_LARGE));
        // W removes the object at (8, 1) but leaves its tile, unlike E, which cleared the tile at
        // (5, 3).
        key(Keys.W);
        touchCell(8, 1);
        assertTrue(onRender(() -> objectAt(8, 1) == null && map().tileAt(8, 1) != null));
        // shrinking drops an object just placed past the new edge
        key(Keys.V);
        touchCell(9, 1);
        // Twelve presses of J take the width from 20 to 8, so column 9 falls outside the map while
        // the basket at column 6 stays.
        for(int i = 0; i < 12; i++)
            key(Keys.J);
        assertTrue(onRender(() -> map().getWidth() == 8 && objectAt(9, 1) == null && objectAt(6, 1) == Type.BASKET));

        // Space holds the move tool and gives the previous tool back
        run(() -> game.keyDown(Keys.SPACE));
        assertEquals("MOVE", onRender(() -> field(scene(), EditorScene.class, "_currentTool").toString()));
        run(() -> game.keyUp(Keys.SPACE));
        assertEquals("OBJECT", onRender(() -> field(scene(), EditorScene.class, "_currentTool").toString()));

        // R starts a round on the course being edited; assertSame requires the game's editorCourse
        // to be this same instance, not an equal one.
        Course course = onRender(EditorCourseTest::course);
        key(Keys.R);
        waitForScene(GameScene.class);
        assertSame(course, onRender(() -> pd().editorCourse));
    }

    @Test
    public void detailsParSizeAndName()
    {
        openNewCourse();
        Course course = onRender(EditorCourseTest::course);
        // The default par is read before any change; two increases and one decrease must leave the
        // label at par + 1.
        int par = onRender(() -> map().getDefaultPar());
        tap("drawToolButton");
        // Move is the tool left in place here, so the check after the name edit can show that
        // typing a space did not change it.
        tap("moveToolButton");
        tap("detailsToolButton");
        assertEquals("" + par, text("parNumber"));
        tap("increaseParButton");
        tap("increaseParButton");
        tap("decreaseParButton");
        assertEquals("" + (par + 1), text("parNumber"));

        // Each size button changes one dimension by one, and each increase is undone before the
        // next check, so the map ends at 20 x 8 again.
        tap("increaseSizeXButton");
        assertEquals("21 x 8", text("sizeNumber"));
        tap("decreaseSizeXButton");
        tap("increaseSizeYButton");
        assertEquals("20 x 9", text("sizeNumber"));
        tap("decreaseSizeYButton");
        assertEquals("20 x 8", text("sizeNumber"));

        tap("holeNameButton");
        // The backspace characters delete the current name before "Lake" is typed; the map and the
        // level name label must both show the new name.
        type("\b\b\b\b\bLake");
        assertEquals("Lake", onRender(() -> map().getName()));
        assertEquals("Lake", text("levelName"));
        // a space in the name leaves the tool as it was
        run(() -> game.keyDown(Keys.SPACE));
        type(" ");
        run(() -> game.keyUp(Keys.SPACE));
        assertEquals("Lake ", onRender(() -> map().getName()));
        assertEquals("MOVE", onRender(() -> field(scene(), EditorScene.class, "_currentTool").toString()));
        assertEquals("20 x 8", onRender(() -> map().getWidth() + " x " + map().getHeight()));

        // a new hole takes its own map's par; the round played on the course's first hole uses the set par
        tap("addNewHoleButton");
        assertTrue(onRender(() -> course.getHole(1).par == course.getHole(1).map.getDefaultPar()));
        tap("backButton");
        waitForScene(MenuScene.class);
        waitForMenu();
        // Player courses come after three entries in the course list, so the course's list
        // position is 3 plus its index in playerCourses.
        courseList(onRender(() -> 3 + pd().playerCourses.indexOf(course)));
        tap("playButton");
        waitForScene(GameScene.class);
        assertEquals(par + 1, (int) onRender(() -> pd().course.getHole(0).par));
    }
}
