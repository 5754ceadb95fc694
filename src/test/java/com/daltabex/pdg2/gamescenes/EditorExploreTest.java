package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;

import com.daltabex.pdg2.scene.SceneDirector;
import org.junit.Test;

public class EditorExploreTest
{
    static void shot(int n) throws Exception
    {
        new ProcessBuilder("import", "-window", "root", "/tmp/editor-" + n + ".png").inheritIO().start().waitFor();
    }

    @Test
    public void explore() throws Exception
    {
        new java.io.File("data.dat").delete();
        game = com.daltabex.pdg2.DesktopLauncher.createGame();
        Thread th = new Thread(() -> new com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application(game, com.daltabex.pdg2.DesktopLauncher.createConfiguration()));
        th.setDaemon(true); th.start();
        while (com.badlogic.gdx.Gdx.app == null) Thread.sleep(5);
        run(() -> { try { java.lang.reflect.Field f = LoaderScene.class.getDeclaredField("sceneChanged"); f.setAccessible(true); f.set(scene(), true); } catch (Exception e) { throw new RuntimeException(e); } });
        waitUntil("loader ready", () -> (Boolean) field(scene(), LoaderScene.class, "ready"));
        run(() -> {
            game.getDataManager().loadCourseData("data/defaultCourses.txt");
            game.getDataManager().getMap(null);
            game.getDataManager().loadDiscData("data/discs.xml");
            game.getAudioManager().loadEvents();
            game.getPersistentData().initializeData();
            game.getPersistentData().menuLoadingDone = true;

            game.getPersistentData().editorCourse = null;
            game.getPersistentData().editorMap = null;
            game.getPersistentData().currentHoleIndex = 0;
            game.setScene(new EditorScene(), SceneDirector.FadeType.BLACK);
        });
        waitForScene(EditorScene.class);
        waitUntil("menu still", () -> !(Boolean) field(scene(), MenuBase.class, "_menuMoving") && (Boolean) field(scene(), EditorScene.class, "_loadingReady"));
        shot(1);
        tap("detailsToolButton"); frames(10); shot(2);
        tap("increaseParButton"); type("ab\b!"); frames(5); shot(3);
        tap("detailsToolButton"); tap("itemToolButton"); frames(10); shot(4);
        tap("teeButton"); touch(300, 300); frames(5); shot(5);
        run(() -> { com.daltabex.pdg2.objects.PhysicsSprite p = node("platform"); System.out.println("PLAT " + p.getX() + "," + p.getY() + " w=" + p.getWidth() + " anchor " + p.getAnchorWorldPosition() + " cam " + scene().getSceneCamera().getX() + " sc " + scene().getSceneCamera().getScale()); });
        tap("drawToolButton"); touch(500, 300); touch(550, 300); drag(0, 500, 250, 800, 250, true, true); frames(5); shot(6);
        tap("testButton"); waitForScene(GameScene.class); frames(60); shot(7);
        run(() -> System.out.println("PAR " + game.getPersistentData().course.getHole(0).par + " idx " + game.getPersistentData().currentHoleIndex));
        key(com.badlogic.gdx.Input.Keys.F); frames(200); shot(8);
        run(() -> System.out.println("MENUBTN " + node("menuButton") + " next " + node("nextButton")));
        tap("menuButton"); waitForScene(EditorScene.class); frames(60); shot(9);
        run(() -> System.out.println("BACK idx " + game.getPersistentData().currentHoleIndex + " same " + (((EditorScene) scene()).getLevelMap() == game.getPersistentData().editorCourse.getHole(0).map)));
        System.out.println("READY-EDITOR");
        Thread.sleep(Long.getLong("explore.wait", 5000));
    }
}
