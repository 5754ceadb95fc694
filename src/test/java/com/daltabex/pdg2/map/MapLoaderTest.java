/*
 * Checks map loading and collision outlines inside the running game. chains() builds a map's chain
 * bodies in the current scene's physics world and reports each new loop's vertex count. A
 * temporary text map is also read back through TileMapLoader. Setup must reach the menu first,
 * because chains() casts the current scene to PhysicsScene.
 */
package com.daltabex.pdg2.map;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.ChainShape;
import com.badlogic.gdx.utils.Array;
import com.daltabex.pdg2.gamescenes.MenuScene;
import com.daltabex.pdg2.scene.PhysicsScene;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** Map files read by TileMapLoader and the chain outlines MapRenderer builds from a map. */
public class MapLoaderTest
{
    @BeforeClass
    public static void startGame()
    {
        start();
        waitForScene(MenuScene.class);
    }

    /** Builds the chain loops of the map in the current scene's world; returns their vertex counts. */
    static int[] chains(TileMap map)
    {
        return onRender(() -> {
            // Bodies are listed before and after, so only the ones createChainShapes adds are
            // counted. They are left in the world.
            Array<Body> before = new Array<>();
            ((PhysicsScene) scene()).getWorld().getBodies(before);
            MapRenderer renderer = new MapRenderer(map, 0.1f);
            renderer.setParentScene(scene());
            renderer.createChainShapes();
            Array<Body> after = new Array<>();
            ((PhysicsScene) scene()).getWorld().getBodies(after);
            after.removeAll(before, true);
            int[] counts = new int[after.size];
            for(int i = 0; i < after.size; i++)
                counts[i] = ((ChainShape) after.get(i).getFixtureList().get(0).getShape()).getVertexCount();
            return counts;
        });
    }

    @Test
    public void chainWalkCrossesIntoNeighboursAndEndsAtItsStart()
    {
        // two full tiles stacked: one loop round both, its first point repeated at the end
        TileMap stack = new TileMap(1, 2);
        stack.setTile(0, 0, new Tile(TileType.getTileTypeDictionary().get("k")));
        stack.setTile(0, 1, new Tile(TileType.getTileTypeDictionary().get("k")));
        // Seven points means six along the joined outline plus the closing repeat. The single tile
        // below gives 4 + 1 = 5.
        assertArrayEquals(new int[] {7}, chains(stack));
        // a neighbour without a polygon is not followed
        TileMap bare = new TileMap(1, 2);
        bare.setTile(0, 0, new Tile(TileType.getTileTypeDictionary().get("k")));
        bare.setTile(0, 1, new Tile(new TileType()));
        assertArrayEquals(new int[] {5}, chains(bare));
    }

    @Test
    public void convertedMapKeepsItsSettingsAndSkipsEmptyLines() throws Exception
    {
        File file = File.createTempFile("map", ".txt");
        file.deleteOnExit();
        // The blank line inside [map] is skipped, so the 3-wide grid gets exactly two rows. The
        // asserts require the XXX line at y = 0 and the dots line at y = 1 with no tiles.
        Files.writeString(file.toPath(), "[size]\n3x2\n\n[map]\n...\n\nXXX\n[items]\nBasketProdigy 1 1\n\n[settings]\npar 5\n");
        TileMap map = onRender(() -> new TileMapLoader(game.getDataManager()).loadMap(file.getPath()));
        assertEquals(5, map.getDefaultPar());
        assertTrue(map.tileAt(0, 0) != null && map.tileAt(2, 0) != null && map.tileAt(0, 1) == null);
        // The one [items] line gives one map object.
        assertEquals(1, map.getMapObjects().size());
    }
}
