/*
 * Drives the game from the JUnit thread. start launches LWJGL3 on a daemon thread and blocks until
 * the first scene is initialized. After that every read and input goes through onRender, which
 * posts it to the render thread and waits for the result. Input helpers call DiscGame's touch and
 * key methods directly, one blocking run per event, and private fields are read by reflection
 * through field.
 */
package com.daltabex.pdg2;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.daltabex.pdg2.gamescenes.MenuBase;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.ui.Button;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Runs DiscGame as DesktopLauncher builds it, in a real LWJGL3 window (Xvfb here), one
 * application per test JVM. Input goes through DiscGame's InputProcessor calls and every check
 * runs on the render thread.
 */
public final class GameHarness
{
    /**
     * Set once by start and shared by every test in the JVM, so each test sees the scene and save
     * data the previous one left.
     */
    public static DiscGame game;

    /** A link the start hands to openUrl before the window opens, as DesktopLauncher.main does with its argument. */
    public static String startLink;

    private GameHarness()
    {
    }

    /** Starts the game once per JVM with a fresh save file, and waits for its first scene. */
    public static synchronized DiscGame start()
    {
        if(game == null)
        {
            // The name is relative to the working directory, so the save beside the test run is
            // the one removed.
            new File("data.dat").delete();
            game = DesktopLauncher.createGame();
            if(startLink != null)
                game.openUrl(startLink);
            // The constructor runs the game loop and returns only on exit, so it gets its own
            // thread; as a daemon thread it cannot keep the JVM alive.
            Thread thread = new Thread(() -> new Lwjgl3Application(game, DesktopLauncher.createConfiguration()), "gdx");
            thread.setDaemon(true);
            thread.start();
            long end = System.currentTimeMillis() + 60000;
            // Gdx.app stays null until the application thread sets it. After that,
            // onRenderUnchecked turns a failed or timed-out check into null, so polling goes on
            // for up to 60 seconds.
            while(Gdx.app == null || onRenderUnchecked(() -> scene() != null && scene().isInitialized()) != Boolean.TRUE)
            {
                if(System.currentTimeMillis() > end)
                    throw new AssertionError("the game did not start");
                sleep(100);
            }
        }
        return game;
    }

    /** Runs the call on the render thread and returns its result. */
    public static <T> T onRender(Callable<T> call)
    {
        // postRunnable runs the call at the start of a later frame; the future carries its value
        // or exception back to the waiting thread.
        CompletableFuture<T> result = new CompletableFuture<>();
        Gdx.app.postRunnable(() -> {
            try
            {
                result.complete(call.call());
            }
            catch(Throwable t)
            {
                result.completeExceptionally(t);
            }
        });
        try
        {
            return result.get(30, TimeUnit.SECONDS);
        }
        catch(Exception e)
        {
            // For a failed call the ExecutionException is unwrapped to the call's own exception; a
            // timeout has no cause, so the TimeoutException itself is attached.
            throw new AssertionError("render-thread call failed", e.getCause() != null ? e.getCause() : e);
        }
    }

    private static <T> T onRenderUnchecked(Callable<T> call)
    {
        try
        {
            return onRender(call);
        }
        catch(AssertionError e)
        {
            // Any failure, including the 30-second timeout, reads as not ready yet, which is what
            // start's polling loop needs.
            return null;
        }
    }

    public static void run(Runnable runnable)
    {
        onRender(() -> { runnable.run(); return null; });
    }

    /** Waits, frame by frame, until the check holds on the render thread. */
    public static void waitUntil(String what, Callable<Boolean> check)
    {
        long end = System.currentTimeMillis() + 60000;
        // Only true ends the wait; null or false polls again after 50 ms, while an exception in
        // the check fails at once.
        while(!Boolean.TRUE.equals(onRender(check)))
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            sleep(50);
        }
    }

    /** Waits until the scene of that class is current and initialized, and returns it. */
    public static <T extends Scene> T waitForScene(Class<T> sceneClass)
    {
        waitUntil(sceneClass.getSimpleName(), () -> sceneClass.isInstance(scene()) && scene().isInitialized());
        return sceneClass.cast(onRender(GameHarness::scene));
    }

    /** Lets the given number of frames render. */
    public static void frames(int count)
    {
        for(int i = 0; i < count; i++)
            run(() -> {});
    }

    public static Scene scene()
    {
        return (Scene) field(game, DiscGame.class, "_currentScene");
    }

    /** The first node of that name among the current scene's objects (call on the render thread). */
    @SuppressWarnings("unchecked")
    public static PhysicsSprite node(String name)
    {
        // Only top-level PhysicsSprite objects are searched, each first by its own name and then
        // through getChildByName; the first match in list order wins.
        List<ISceneObject> objects = (List<ISceneObject>) field(scene(), Scene.class, "_objects");
        for(ISceneObject object : objects)
        {
            if(object instanceof PhysicsSprite)
            {
                PhysicsSprite sprite = (PhysicsSprite) object;
                PhysicsSprite match = name.equals(sprite.name) ? sprite : sprite.getChildByName(name);
                if(match != null)
                    return match;
            }
        }
        return null;
    }

    /** Presses and releases the named button at its centre, as a finger would. */
    public static void tap(String buttonName)
    {
        tap(() -> {
            Button button = (Button) node(buttonName);
            if(button == null)
                throw new AssertionError("no button " + buttonName);
            return button;
        });
    }

    /** Presses and releases, at its centre, the button the finder returns on the render thread. */
    public static void tap(Callable<Button> finder)
    {
        int[] point = onRender(() -> {
            Button button = finder.call();
            // setRect runs first so that rectX, rectY, rectWidth and rectHeight match the button's
            // current place before they are read.
            Method setRect = Button.class.getDeclaredMethod("setRect");
            setRect.setAccessible(true);
            setRect.invoke(button);
            int x = (Integer) field(button, Button.class, "rectX") + (Integer) field(button, Button.class, "rectWidth") / 2;
            int y = (Integer) field(button, Button.class, "rectY") + (Integer) field(button, Button.class, "rectHeight") / 2;
            // The rect counts y from the bottom and touches count it from the top, so y is
            // flipped: a rect at y 80 and 40 high, in a 640-high window, is touched at y 540.
            return new int[] {x, game.getWindowHeight() - y};
        });
        touch(point[0], point[1]);
    }

    /** Waits until the current menu-based scene has finished loading and no page is flying. */
    public static void waitForMenu()
    {
        // _firstUpdate and _menuMoving are read from MenuBase, but _loadingReady from the scene's
        // own class, so a scene without that field fails the wait; three more frames follow once
        // the check holds.
        waitUntil("menu idle", () -> scene() instanceof MenuBase && scene().isInitialized()
                && !(Boolean) field(scene(), MenuBase.class, "_firstUpdate")
                && !(Boolean) field(scene(), MenuBase.class, "_menuMoving") && (Boolean) field(scene(), scene().getClass(), "_loadingReady"));
        frames(3);
    }

    /** A touch down and up at a screen point (y down, as libGDX reports it). */
    public static void touch(int screenX, int screenY)
    {
        // Pointer 0 and button 0 are the first finger or the left mouse button; down and up arrive
        // in separate render calls.
        run(() -> game.touchDown(screenX, screenY, 0, 0));
        run(() -> game.touchUp(screenX, screenY, 0, 0));
    }

    /** Moves a held pointer from one screen point to another in steps (y down); down/up at the ends if asked. */
    public static void drag(int pointer, int fromX, int fromY, int toX, int toY, boolean press, boolean release)
    {
        if(press)
            run(() -> game.touchDown(fromX, fromY, pointer, 0));
        for(int i = 1; i <= 8; i++)
        {
            // Eight even steps. Integer division is exact at i = 8, so the last drag lands on the
            // target; from x 320 to 160 the steps run 300, 280 and on down to 160.
            int x = fromX + (toX - fromX) * i / 8, y = fromY + (toY - fromY) * i / 8;
            run(() -> game.touchDragged(x, y, pointer));
        }
        if(release)
            run(() -> game.touchUp(toX, toY, pointer, 0));
    }

    /** Types the text through keyTyped, one character a call. */
    public static void type(String text)
    {
        for(char c : text.toCharArray())
            run(() -> game.keyTyped(c));
    }

    /** Screen point (y down) of a world position, through the current scene's camera (render thread). */
    public static int[] worldToScreen(float worldX, float worldY)
    {
        // Inverts the camera mapping: subtract the camera position, divide by its scale, then flip
        // y. With the camera at (0, 0), scale 0.5 and a 640-high window, world (100, 50) gives
        // screen (200, 540).
        com.daltabex.pdg2.scene.SceneCamera camera = scene().getSceneCamera();
        return new int[] {Math.round((worldX - camera.getX()) / camera.getScale()),
                game.getWindowHeight() - Math.round((worldY - camera.getY()) / camera.getScale())};
    }

    public static void key(int keycode)
    {
        run(() -> game.keyDown(keycode));
        run(() -> game.keyUp(keycode));
    }

    public static Object field(Object owner, Class<?> declaringClass, String name)
    {
        try
        {
            // getDeclaredField looks only in the class given, not in its superclasses, so callers
            // name the class that declares the field; a missing field becomes an AssertionError.
            Field field = declaringClass.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        }
        catch(ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
    }

    private static void sleep(long ms)
    {
        try
        {
            Thread.sleep(ms);
        }
        catch(InterruptedException e)
        {
            throw new AssertionError(e);
        }
    }
}
