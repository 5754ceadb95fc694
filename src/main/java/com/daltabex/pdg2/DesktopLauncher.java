/*
 * Starts the desktop build. createGame builds the game and createConfiguration the window
 * settings, and the test harness calls both to build the same setup; main only adds the optional
 * link before handing the game to LWJGL3.
 */
package com.daltabex.pdg2;

import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;

/**
 * Desktop start: opens the game in a landscape window. A pdg://map/ link as the argument opens
 * that map, the way a link reaches the game.
 */
public class DesktopLauncher
{
    public static DiscGame createGame()
    {
        DiscGame game = new DiscGame();
        game.setAdManager(new DesktopAdManager());
        game.setAnalyticsManager(new DesktopAnalyticsManager());
        game.setNativeCallManager(new DesktopNativeCallManager());
        game.setSocialManager(new DesktopSocialManager());
        return game;
    }

    public static Lwjgl3ApplicationConfiguration createConfiguration()
    {
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle("Disc Golf");
        config.setWindowedMode(960, 640);
        return config;
    }

    public static void main(String[] args)
    {
        DiscGame game = createGame();
        // openUrl runs before the Lwjgl3Application constructor, which runs the game loop and
        // returns only when the window closes; arguments after the first are ignored.
        if(args.length > 0)
        {
            game.openUrl(args[0]);
        }
        new Lwjgl3Application(game, createConfiguration());
    }
}
