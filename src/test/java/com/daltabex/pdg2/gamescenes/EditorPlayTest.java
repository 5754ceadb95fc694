/*
 * Test-plays a hole and shares and pastes map links through the editor helpers of
 * EditorCourseTest, checking that the course's map objects and current hole survive each trip.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.EditorCourseTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input.Keys;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.typeobjects.Course;

import org.junit.Test;

/** Test-play of a hole and sharing / pasting map links. */
public class EditorPlayTest
{
    @Test
    public void testPlayComesBackToTheSameHoleAndKeepsEdits()
    {
        openNewCourse();
        tap("addNewHoleButton");
        Course course = onRender(EditorCourseTest::course);
        // W and a touch at tile (2, 1) are not enough to play: testButton shows an info popup, ok
        // closes it and the editor stays.
        key(Keys.W);
        touchCell(2, 1);
        tap("testButton");
        assertTrue(popupOpen("_infoPopup"));
        tap("okButton");
        popupClosed();
        assertTrue(onRender(() -> scene() instanceof EditorScene));

        // With X on tile (3, 1) as well, testButton starts a GameScene.
        key(Keys.X);
        touchCell(3, 1);
        tap("testButton");
        waitForScene(GameScene.class);
        // Test play uses a one-hole course that holds the edited hole's own map object.
        assertTrue(onRender(() -> pd().course.getHoleCount() == 1 && pd().course.getHole(0).map == course.getHole(0).map));
        key(Keys.F);
        waitUntil("score board", () -> node("menuButton") != null && node("menuButton").isActive());
        frames(30);
        tap("menuButton");
        waitForScene(EditorScene.class);
        waitForMenu();
        assertTrue(onRender(() -> pd().currentHoleIndex == 0 && map() == course.getHole(0).map));
        assertFalse(enabled("hole1Button"));
        assertTrue(enabled("hole2Button"));

        tap("drawToolButton");
        touchCell(5, 3);
        // Back on the same hole, a drawn tile lands in hole 1's map only.
        assertTrue(onRender(() -> course.getHole(0).map.tileAt(5, 3) != null && course.getHole(1).map.tileAt(5, 3) == null));
    }

    @Test
    public void shareAndPasteLinks()
    {
        openNewCourse();
        Course course = onRender(EditorCourseTest::course);
        tap("drawToolButton");
        touchCell(5, 3);
        tap("detailsToolButton");
        tap("shareButton");
        // On desktop, share writes to the clipboard, so the link is read from there on the render
        // thread.
        String link = onRender(() -> Gdx.app.getClipboard().getContents());
        assertTrue(link, link.startsWith("pdg://map/"));

        tap("eraserToolButton");
        touchCell(5, 3);
        tap("detailsToolButton");
        assertTrue(enabled("pasteButton"));
        // Pasting puts the erased tile back into the same map object that hole 1 already had.
        tap("pasteButton");
        assertTrue(onRender(() -> map().tileAt(5, 3) != null && course.getHole(0).map == map()));

        // key P pastes into the current hole
        tap("addNewHoleButton");
        tap("hole2Button");
        TileMap first = onRender(() -> course.getHole(0).map);
        // P pastes into hole 2's map only; hole 1 keeps its map object.
        key(Keys.P);
        assertTrue(onRender(() -> map() == course.getHole(1).map && map().tileAt(5, 3) != null && course.getHole(0).map == first));

        // a clipboard that is no map is refused
        run(() -> Gdx.app.getClipboard().setContents("no map here"));
        tap("detailsToolButton");
        assertFalse(enabled("pasteButton"));
        tap("detailsToolButton");
        TileMap before = onRender(EditorCourseTest::map);
        key(Keys.P);
        // The map object is unchanged, so the refused paste replaced nothing.
        assertSame(before, onRender(EditorCourseTest::map));
    }
}
