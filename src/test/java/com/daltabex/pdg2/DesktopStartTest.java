/*
 * Starts the real desktop game through the harness and checks on the render thread that the first
 * scene is the loader and that the window has a size.
 */
package com.daltabex.pdg2;

import static org.junit.Assert.assertTrue;

import com.daltabex.pdg2.gamescenes.LoaderScene;

import org.junit.Test;

public class DesktopStartTest
{
    @Test
    public void desktopStartOpensWindowOnLoaderScene()
    {
        GameHarness.start();
        assertTrue(GameHarness.onRender(() -> GameHarness.scene() instanceof LoaderScene
                && com.badlogic.gdx.Gdx.graphics.getWidth() > 0));
    }
}
