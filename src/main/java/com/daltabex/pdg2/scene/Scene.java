/*
 * Base class for one screen of the game: it holds the scene objects, two cameras and a link to the
 * director that owns it. The director calls initialize once, then drives sceneFixedUpdate,
 * sceneUpdate, sceneRender and the touch methods. While an update loop runs, _inUpdate is set and
 * addObject/removeObject queue their work, and sceneUpdate applies that queue before its next
 * loop. Objects are sorted by z-order before rendering, so the list end holds the topmost objects,
 * which get touch input first.
 */
package com.daltabex.pdg2.scene;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.gamescenes.LoaderScene;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.utils.IControl;
import com.daltabex.pdg2.utils.PersistentData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public abstract class Scene  {

    protected SceneDirector _director;
    protected SceneCamera _sceneCamera;
    protected SceneCamera _uiCamera;
    private float _uiScale;
    protected List<ISceneObject> _objects;
    protected List<ISceneObject> _removableObjects;
    protected List<ISceneObject> _addableObjects;
    private boolean _initialized;
    /**
     * Starts true so the first render sorts the list.
     */
    private boolean _zOrderDirty = true;
    /**
     * True while _objects is being iterated by an update loop; addObject and removeObject check it
     * to avoid changing the list during iteration.
     */
    protected boolean _inUpdate;

    public Scene() {
        _objects = new ArrayList<ISceneObject>();
        _removableObjects = new ArrayList<ISceneObject>();
        _addableObjects = new ArrayList<ISceneObject>();
        _uiScale = 1.0f;
        _initialized = false;
        _inUpdate = false;
    }

    /**
     * Repeated calls do nothing. The cameras are created before init() so subclasses can use them
     * there, and both start at the director's window size.
     */
    public final void initialize(SceneDirector director) {
        if (!_initialized) {
            _director = director;
            _sceneCamera = new SceneCamera(_director.getWindowWidth(),_director.getWindowHeight());
            _uiCamera = new SceneCamera(_director.getWindowWidth(),_director.getWindowHeight());
            _initialized = true;
            init();
        }
    }

    public abstract void init();

    public final boolean isInitialized() {return _initialized; }

    // Sprites use this as fixed update..
    public final void sceneFixedUpdate(float physicsTimeStep) {
        // Set here too, so objects added or removed during fixed update are also queued.
        _inUpdate = true;
        for(ISceneObject object : _objects) {
            object.fixedUpdate(physicsTimeStep);
        }
        fixedUpdate(physicsTimeStep);
        _inUpdate = false;
    }

    // Re-implement this in derived class to use fixed update
    public void fixedUpdate(float physicsTimeStep) {
    }

    public final void sceneUpdate(float dt) {
        // Remove objects first
        if (_removableObjects.size()>0) {
            for(ISceneObject object : _removableObjects) {
                removeObject(object);
            }
            _removableObjects.clear();
        }
        // Add objects next
        if (_addableObjects.size()>0) {
            for(ISceneObject object : _addableObjects) {
                addObject(object);
            }
            _addableObjects.clear();
        }
        _inUpdate = true;
        for(ISceneObject object : _objects) {
            if (object.isActive()) {
                object.update(dt);
                // One dirty active object is enough to make the next render sort the whole list.
                if (object.isZOrderDirty() && !_zOrderDirty) {
                    _zOrderDirty = true;
                }
            }
        }
        update(dt);
        _inUpdate = false;
    }

    public abstract void update(float dt);

    public void finish() {
        for(ISceneObject object : _objects) {
            object.finish();
        }
    }

    public final void sceneRender(Batch batch) {
        if (_zOrderDirty) {
            // Collections.sort is stable, so objects with equal z-order keep their insertion
            // order.
            Collections.sort(_objects, new Comparator<ISceneObject>() {
                @Override
                public int compare(ISceneObject spriteObject, ISceneObject t1) {
                    return spriteObject.getZOrder() > t1.getZOrder() ? 1 : (spriteObject.getZOrder() < t1.getZOrder() ? -1 : 0);
                }
            });
        }
        // Each render receives the tag returned by the previous render, starting from 0 for the
        // first active object.
        int lastDrawTag = 0;
        for(ISceneObject object : _objects) {
            if (object.isActive()) {
                if (object.usesWorldCamera()) {
                    lastDrawTag = object.render(batch, _sceneCamera, lastDrawTag);
                } else {
                    lastDrawTag = object.render(batch, _uiCamera, lastDrawTag);
                }
            }
        }
    }

    // If sub class wants to have input event on Scene level (keys or buttons or such).
    public void inputEvent(String originAppName,IControl control) {
    }

    public void inputEvent(int keycode) {
    }

    public final void addObject(ISceneObject object) {
        if (_inUpdate) {
            // Objects can't be added to the list while it is being iterated in the update loop
            // They are added on next update
            addObjectOnNextFrame(object);
        } else {
            _objects.add(object);
            object.setParentScene(this);
            _zOrderDirty = true;
        }
    }

    /**
     * Outside an update loop the object is finished before it is removed and detached from the
     * scene.
     */
    public void removeObject(ISceneObject object) {
        if (_inUpdate) {
            removeObjectOnNextFrame(object);
        } else {
            object.finish();
            _objects.remove(object);
            object.setParentScene(null);
        }
    }

    protected final void addObjectOnNextFrame(ISceneObject object) {
        _addableObjects.add(object);
    }

    protected final void removeObjectOnNextFrame(ISceneObject object) {
        _removableObjects.add(object);
    }

    public abstract boolean keyDown(int keycode);

    public abstract boolean keyUp(int keycode);

    public abstract boolean keyTyped(char character);

    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        // Goes from the end of the list, which holds the highest z-order after a sort, and stops
        // at the first object that handles the touch.
        for(int i = _objects.size()-1; i>=0;i--) {
            // Objects may have been removed by a previous touch handler
            if (i >= _objects.size() ) {
                i = _objects.size()-1 ;
                if (i < 0) {
                    break;
                }
            }
            ISceneObject object = _objects.get(i);
            if (object.isActive()) {
                 if (object.touchDown(screenX, screenY, pointer, button)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        for(int i = _objects.size()-1; i>=0;i--) {
            // Objects may have been removed by a previous touch handler
            if (i >= _objects.size() ) {
                i = _objects.size()-1 ;
                if (i < 0) {
                    break;
                }
            }
            ISceneObject object = _objects.get(i);
            if (object.isActive()) {
                if (object.touchUp(screenX, screenY, pointer, button)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean touchDragged(int screenX, int screenY, int pointer) {
        for(int i = _objects.size()-1; i>=0;i--) {
            // Same top-down order as touchDown, without the index check for objects removed by a
            // handler.
            ISceneObject object = _objects.get(i);
            if (object.isActive() && object.touchDragged(screenX,screenY,pointer)) {
                return true;
            }
        }
        return false;
    }

    public boolean mouseMoved(int screenX, int screenY) {
        return false;
    }

    public final SceneDirector getDirector() {
        return _director;
    }

    public final float getUIScale() {
        return _uiScale;
    }

    /**
     * Needs initialize to have run, since _uiCamera is created there. A scale of 2 sets the camera
     * scale to 0.5, so the UI camera covers half the window size in units.
     */
    public final void setUIScale(float uiScale) {
        _uiScale = uiScale;
        _uiCamera.setScale(1f/_uiScale);
    }

    public final void setUICanvasSize(float canvasWidth, float canvasHeight) {
        // Picks the smaller of the two window/canvas ratios so the whole canvas fits. For a
        // 1920x1080 window and a 960x640 canvas the ratios are 2 and 1.6875, so the scale is
        // 1.6875 and the UI camera covers about 1138x640 units.
        boolean fitToHeight = _director.getWindowWidth() / canvasWidth < _director.getWindowHeight() / canvasHeight;
        if (fitToHeight) {
            setUIScale(_director.getWindowWidth() / canvasWidth);
        }else {
            setUIScale(_director.getWindowHeight() / canvasHeight);
        }

    }

    public SceneCamera getSceneCamera() {
        return _sceneCamera;
    }

    public SceneCamera getUiCamera() {
        return _uiCamera;
    }

    /**
     * Scene the game starts with.
     */
    static public Scene firstScene() {
        return new LoaderScene();
    }

    /**
     * Returns false if there is no persistent data or the map string cannot be parsed; otherwise
     * it starts a game on the parsed map and switches scenes.
     */
    public boolean openDeepLinkMap(final String fileString) {
        final PersistentData persistentData = _director.getPersistentData();
        if (persistentData == null) {
            Logger.logWarning("Persistent data is null");
            return false;
        }
        TileMap newMap;
        try {
           newMap = TileMap.generateFromFileString(fileString);
        } catch (Exception e) {
            Logger.log("Not proper map in url");
            return false;
        }
        // Keeps the current player count, or uses 2 if no players exist yet.
        persistentData.newGame(persistentData.players!=null?persistentData.players.length:2, newMap);
        persistentData.editorCourse = persistentData.course;
        persistentData.course.name = newMap.getName();
        persistentData.course.userGenerated = true;
        persistentData.playerCourses.add(persistentData.course);
        _director.setScene(new GameScene(), SceneDirector.FadeType.BLACK);
        return true;
    }

    // Called after ads have finished showing
    public void adFinished(String rewardItemKey,boolean gotReward) {
        // Override if you want ads
    }
}
