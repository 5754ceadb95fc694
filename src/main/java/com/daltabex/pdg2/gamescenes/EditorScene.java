/*
 * Runs a tile-map course editor. init picks or creates the course and hole map, then builds the
 * renderer, scroller, draw controller, grid and HUD. inputEvent, keyDown and keyTyped then switch
 * tools, resize, rename, re-par, paste, share and test-play the hole. Placed objects live in
 * _objectDictionary keyed by tile, with the basket and start tracked separately, and finalizeMap
 * copies them back into the TileMap only when both exist. Course and hole state is shared with
 * PersistentData through editorCourse, editorMap and currentHoleIndex, which init reads again when
 * a test round returns here.
 */
package com.daltabex.pdg2.gamescenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.MapObject;
import com.daltabex.pdg2.map.MapRenderer;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.map.TileType;
import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.ColorLayer;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.ParallaxBackground;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.typeobjects.Hole;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.AchievementManager;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.IControl;
import com.daltabex.pdg2.utils.MapDrawController;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.utils.ScrollController;
import com.daltabex.pdg2.utils.ScrollList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;
import java.util.Set;

/**
 * Serves as the contact listener of its own Box2D World, whose four callbacks are empty, and as
 * the scroll listener that moves the camera. It is also a ScrollList listener whose callbacks do
 * nothing.
 */
public class EditorScene extends MenuBase implements ScrollController.Listener,ContactListener, ScrollList.Listener{

    Body body;
    /**
     * Screen pixels per map pixel. init replaces the default 2 with the window-to-canvas width
     * ratio times 0.666, and the scroller's content size is the map size in pixels times this
     * value.
     */
    private float _pixelScale = 2.0f;
    /**
     * _previousTool is what setPreviousEditorTool restores, for example when Space is released or
     * the last submenu closes.
     */
    private EditorTool _currentTool               = EditorTool.MOVE;
    private EditorTool _previousTool              = EditorTool.MOVE;
    private float      _gravity                   = -9.8f;
    private ScrollController _scroller;
    private ColorLayer _blackScreen;
    private MapRenderer _mapRenderer;
    private Label _nameLabel;
    private MapDrawController _mapDrawController;
    private HashMap<String, TileType> _tileTypeDictionary;

    private ArrayList<Course> _courses = new ArrayList<Course>();
    private ArrayList<Hole> _levels = new ArrayList<Hole>();

    private ScrollList _courseScrollList;
    private ScrollList _selectedLevelsScrollList;
    private ScrollList _allLevelsScrollList;

    private Course _selectedCourse;
    private ArrayList<PhysicsSprite> _verticalLines = new ArrayList<PhysicsSprite>();
    private ArrayList<PhysicsSprite> _horizontalLines = new ArrayList<PhysicsSprite>();

    /**
     * The loading thread writes this flag and inputEvent reads it on the render thread, hence
     * volatile. Until it is true, every HUD event after the base-class handling is ignored.
     */
    private volatile boolean _loadingReady = false;
    private Thread _loadingThread;

    private ParallaxBackground _bg;

    private TileMap _levelMap;
    private boolean _resetMap = false;
    /**
     * One entry per occupied tile. The key's equals and hashCode compare tile x and y, so a fresh
     * MapCoordinates finds an existing entry. This map, not the TileMap's own list, holds the
     * edited objects until finalizeMap writes them back.
     */
    private HashMap<MapCoordinates, MapObjectData> _objectDictionary = new HashMap<MapCoordinates, MapObjectData>();
    /**
     * Tile of the single basket, or null when none is placed. finalizeMap refuses to finish while
     * this or _platformPosition is null.
     */
    private MapCoordinates _basketPosition;
    private MapCoordinates _platformPosition;

    private PhysicsSprite _infoPopup;
    private PhysicsSprite _infoPopupWithConfirm;
    private PhysicsSprite _deleteHolePopup;


    private boolean _newCourse;

    public EditorScene() {
        super();
        _bg = new ParallaxBackground();
    }

    public float getPixelScale()
    {
        return _pixelScale;
    }

    @Override
    public void init() {

        // Example: a 1920-wide window on a 960-wide canvas gives ratio 2 and pixel scale 1.332.
        // The camera scale then multiplies that by the pixels-to-meters factor of 10.
        float sizeRatio = _director.getWindowWidth() / _director.getCanvasWidth();
        _pixelScale = sizeRatio * 0.666f;

        _pixelsToMetersScale = 10f;
        _world = new World(new Vector2(0, _gravity), true);
        _world.setContactListener(this);
        _sceneCamera.setPosition(0, 0);
        _sceneCamera.scale(_pixelScale * _pixelsToMetersScale);

        final PersistentData pd = _director.getPersistentData();
        _selectedCourse = pd.editorCourse;
        // pd.editorMap is when you make a change to an circuit, do not load the circuit from the list but the new circuit because the changes

        if ( pd.editorMap == null) {
            // editorMap is null when the editor is opened from the menu. A selected course then
            // loads its stored hole; no course means a brand-new one is created.
            if (_selectedCourse != null) {
                // Clamps the stored hole index to the course and writes it back. For example,
                // index 4 on a 3-hole course becomes 2.
                int holeIndex = pd.currentHoleIndex = Math.min(pd.currentHoleIndex, _selectedCourse.getHoleCount() - 1);
                pd.loadHoleMap(_selectedCourse.getHole(holeIndex));
                _levelMap = _selectedCourse.getHole(holeIndex).map;
                _newCourse = false;
            } else {
                // no selected course create new course
                _selectedCourse = new Course();
                _newCourse = true;
                _selectedCourse.userGenerated = true;
                _selectedCourse.name = generateRandomCourseName();
                // A copy of the "empty" map is edited, so the template itself stays unchanged. The
                // single new hole takes its par and the course name, and savePlayerCourse adds the
                // course to the player's list right away.
                _levelMap = _director.getDataManager().getMap("empty").copy();

                Hole[] holes = new Hole[1];
                holes[0] = new Hole();
                holes[0].par = _levelMap.getDefaultPar();
                holes[0].map = _levelMap;
                holes[0].name = _selectedCourse.name;
                _selectedCourse.setHoles(holes);

                savePlayerCourse();
            }
        } else {
            // Back from a test-play: edit the hole's own map, and find its index again (the round moved it).
            _levelMap = pd.editorMap;
            // Finds the hole holding this exact map object by reference (==), since the map
            // instance is shared with its hole. If none matches, currentHoleIndex keeps its old
            // value.
            for (int i = 0; i < _selectedCourse.getHoleCount(); i++)
                if (_selectedCourse.getHole(i).map == _levelMap)
                    pd.currentHoleIndex = i;
        }

        if (_selectedCourse.name ==null || _selectedCourse.name.length() <= 0){
            _selectedCourse.name = generateRandomCourseName();
        }

        // Fills _objectDictionary and the scene with one sprite per stored object. addMapObject
        // also records the basket and start tiles that finalizeMap checks.
        for (MapObject mapObject : _levelMap.getMapObjects()) {
            addMapObject(mapObject);
        }
        _tileTypeDictionary = _director.getDataManager().getTileTypeDictionary();
        _mapRenderer = new MapRenderer(_levelMap, 1f / _pixelsToMetersScale);
        addObject(_mapRenderer);

        // The scroll area is the map size in pixels times the pixel scale. For example, 20 tiles
        // of 32 pixels at scale 1.332 give about 852 units of width.
        _scroller = new ScrollController(_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, _levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale, 0, 0);
        _scroller.listener = this;
        addObject(_scroller);

        _mapDrawController = new MapDrawController();
        // Drawing starts off. firstUpdate selects the move tool, and setEditorTool turns on
        // touches for whichever of the scroller or draw controller the chosen tool needs.
        _mapDrawController.touchDownEnabled = false;
        addObject(_mapDrawController);
        addObject(_bg);

        // Show the different buttons and options
        _menuRoot = _director.getCCBReader().readFileAsScene("objects/EditorHud.ccb", true);

        _firstMenuName = "editor";

        // Create grid lines on the map
        setupGrid();

        String nameString = _levelMap.getName();
        if (nameString == null || nameString.length() == 0){
            nameString = "Untitled";
            _levelMap.setName(nameString);
        }

        // All tool buttons are reset to their up sprites, then the move button shows down to match
        // the move tool that firstUpdate selects.
        bringAllButtonsUp();
        Button b = (Button)_menuRoot.getChildByName("moveToolButton");
        b.setNormalSprite(_director.getAtlasManager().findRegion("move_down"));

        createHoleButtonLabels();

        // Scale the "test" text button
        Label testLabel = (Label)_menuRoot.getChildByName("testLabel");
        Button testButton = (Button)_menuRoot.getChildByName("testButton");
        testLabel.setAsButtonLabel(testButton);
        testButton.contentSelectedOffsetY = -7;

        // Only as many hole buttons as there are holes stay active. The current hole's button is
        // disabled, and button numbers are one more than the 0-based hole index.
        showHoleButtons(_selectedCourse.getHoleCount());
        disableClickedHoleButton(pd.currentHoleIndex + 1);

        // The base init runs after the HUD is built, and the test label is fitted to its button
        // only after that.
        super.init();

        testLabel.scaleToFitButton(testButton);
    }

    private void scaleDeailMenuLabel(String label, float width){
        Label l = (Label)_menuRoot.getChildByName(label);
        l.scaleToMaxWidth(width);
    }

    /**
     * Picks one word from each list with an unseeded Random, so two calls can return the same
     * name. For example, indices 2 and 4 give "Rocky Garden".
     */
    private String generateRandomCourseName(){
        String[] firstParts = {"Dragon", "Dark", "Rocky", "Cold", "Happy", "Rabbit", "Sad", "Lucky", "Miserable", "Candy", "Gold", "Moose", "Duck", "Unlucky", "Shiny"};
        String[] endParts = {"Canyon", "Lake", "Park", "Mountain", "Garden", "Village", "Island", "Cliff", "Field", "Cape", "Gulf", "Sandpit", "Hill", "Fjord"};
        Random random = new Random();
        int randNumber1 = random.nextInt(firstParts.length);
        int randNumber2 = random.nextInt(endParts.length);
        return firstParts[randNumber1] + " " + endParts[randNumber2];
    }

    private void prepareMenuElements(final EditorScene thisScene){
    }

    /**
     * Draws height+1 horizontal and width+1 vertical lines so both outer edges get a line. A 10x8
     * map gets 9 horizontal and 11 vertical lines.
     */
    private void setupGrid() {
        // Draw horizontal lines. Notice the "+1". That is to make the vertical lines match with all the cornes. you need to add i+1. If you only have i, the corners don't connect with the horizontal lines

        for (int i = 0; i < _levelMap.getHeight() + 1; i++) {
            drawHorizontalLine(i);
        }

        // Draw vertical lines. Notice the "+1". That is to make the vertical lines match with all the cornes. you need to add i+1. If you only have i, the corners don't connect with the horizontal lines.
        for (int i = 0; i < _levelMap.getWidth() + 1; i++) {
            drawVerticalLine(i);
        }
    }

    /**
     * Each line is a stretched one-pixel white sprite anchored at its lower-left corner. It sits
     * at tile row y converted to meters by dividing by _pixelsToMetersScale, half transparent at
     * z-order 109, and is kept in _horizontalLines so updateLineScales can refit it.
     */
    private void drawHorizontalLine(int y) {
        PhysicsSprite line = new PhysicsSprite(_director.getAtlasManager().findRegion("white_pixel"));
        line.setScale(_levelMap.getWidth() * _levelMap.getTileWidth(), 1);
        line.setAnchorPoint(0, 0);
        line.setPosition(0, (y * _levelMap.getTileHeight()) / _pixelsToMetersScale);
        line.setZOrder(109);
        line.setColor(1, 1, 1, 0.5f);
        addObject(line);
        _horizontalLines.add(line);
    }

    /**
     * Works like drawHorizontalLine, but at tile column x, stretched over the map height, and kept
     * in _verticalLines.
     */
    private void drawVerticalLine(int x) {
        PhysicsSprite line = new PhysicsSprite(_director.getAtlasManager().findRegion("white_pixel"));
        line.setScale(1, _levelMap.getHeight() * _levelMap.getTileHeight());
        line.setAnchorPoint(0, 0);
        line.setPosition((x * _levelMap.getTileWidth()) / _pixelsToMetersScale, 0);
        line.setZOrder(109);
        line.setColor(1, 1, 1, 0.5f);
        addObject(line);
        _verticalLines.add(line);
    }

    /**
     * Rescales every grid line to the current map size in meters, with a thickness of
     * 1/_pixelsToMetersScale. It runs after a line is added on growth, so old and new lines end up
     * the same length.
     */
    private void updateLineScales() {
        for (PhysicsSprite l : _verticalLines)
            l.setScale(1 / _pixelsToMetersScale, _levelMap.getHeight() * _levelMap.getTileHeight() / _pixelsToMetersScale);
        for (PhysicsSprite l : _horizontalLines)
            l.setScale((_levelMap.getWidth() * _levelMap.getTileWidth()) / _pixelsToMetersScale, 1 / _pixelsToMetersScale);
    }

    @Override
    protected void firstUpdate() {
        super.firstUpdate();

        final EditorScene scene = this;
        // prepareMenuElements runs on a separate thread. The volatile flag it sets last is what
        // lets inputEvent start handling buttons.
        _loadingThread = new Thread()
        {
            @Override
            public void run() {
                prepareMenuElements(scene);
                Logger.log("End editor loading thread");
                _loadingReady = true;
            }
        };

        _loadingThread.start();
        // Since current and previous both start as MOVE, selecting MOVE here leaves MOVE as the
        // previous tool too.
        setEditorTool(EditorTool.MOVE);
    }

    public HashMap<String, TileType> getTileTypeDictionary() {
        return _tileTypeDictionary;
    }

    @Override
    public void fixedUpdate(float deltaTime) {
        // Steps the scene's Box2D world by the fixed delta with 10 velocity and 4 position
        // iterations.
        _world.step(deltaTime, 10, 4);
    }

    @Override
    public void finish() {
    }

    @Override
    public boolean keyDown(int key) {
        // While the details panel is open the keys name the hole (keyTyped).
        if (_menuRoot.getChildByName("detailsPanel").visible)
            return false;

        // R test-plays the hole. Only when finalizeMap succeeds does it store the course and map
        // in PersistentData, start a one-hole game on this map, save and switch to GameScene. init
        // reads editorMap again on the way back.
        if (key == Input.Keys.R)
        {
            Logger.log(_levelMap.toString());
            if (finalizeMap()) {
                Logger.log(_levelMap.linkString());
                PersistentData pd = _director.getPersistentData();

                pd.editorCourse = _selectedCourse;
                pd.editorMap = _levelMap;
                pd.newGame(1, _levelMap);
                pd.saveGameFile();

                enterScene(new GameScene(), SceneDirector.FadeType.BLACK);
            }
        }
        else if (key == Input.Keys.D)
            setEditorTool(EditorTool.DRAW);
        else if (key == Input.Keys.E)
            setEditorTool(EditorTool.ERASE);
        // M and Space enable the move tool. You can play with the map with it
        else if (key == Input.Keys.M || key == Input.Keys.SPACE)
            setEditorTool(EditorTool.MOVE);
        else if (key == Input.Keys.V)
        {
            // V, C, B, N and X pick an object type for the object tool, and W picks the object
            // eraser. These are the same settings the item-list buttons make.
            System.out.println("Object (Rock Small) tool enabled!");
            _mapDrawController.selectedMapItem = MapObject.Type.ROCK_SMALL;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (key == Input.Keys.C) {
            System.out.println("Object (Rock Large) tool enabled!");
            _mapDrawController.selectedMapItem = MapObject.Type.ROCK_LARGE;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (key == Input.Keys.B)
        {
            System.out.println("Object (Basket) tool enabled!");
            _mapDrawController.selectedMapItem = MapObject.Type.BASKET;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (key == Input.Keys.N)
        {
            System.out.println("Object (Tree) tool enabled!");
            _mapDrawController.selectedMapItem = MapObject.Type.TREE;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (key == Input.Keys.X)
        {
            System.out.println("Object (Platform) tool enabled!");
            _mapDrawController.selectedMapItem = MapObject.Type.START_POSITION;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (key == Input.Keys.W)
        {
            System.out.println("Object eraser tool enabled!");
            setEditorTool(EditorTool.OBJECT_ERASE);
        }
        else if (key == Input.Keys.I)
            changeMapSize(0, 1);
        else if (key == Input.Keys.J)
            changeMapSize(-1, 0);
        else if (key == Input.Keys.K)
            changeMapSize(0, -1);
        else if (key == Input.Keys.L)
            changeMapSize(1, 0);
        else if (key == Input.Keys.P)
        {
            // P pastes a map, and a null clipboard ends the handling here. Otherwise the text
            // after the last slash is parsed, so both a shared link and a bare map string work.
            String clipboard = Gdx.app.getClipboard().getContents();
            if (clipboard == null)
                return false;

            // Keep only the last part of a link
            String[] urlParts = clipboard.split("\\/");
            // Example: "a/b/xyz" splits into three parts and keeps "xyz". Text with no slash gives
            // one part and is used whole.
            if (urlParts.length >= 2)
                clipboard = urlParts[urlParts.length - 1];

            if (clipboard != null) {
                TileMap cpMap = null;
                try
                {
                    // A parse failure is only logged. cpMap stays null, so the current map is
                    // kept.
                    cpMap = TileMap.generateFromFileString(clipboard);
                }
                catch (Exception e)
                {
                    Logger.log("Not proper link map in clipboard");
                }
                if (cpMap != null)
                {
                    PersistentData pd = _director.getPersistentData();
                    // The pasted map replaces the current hole's map, file name, name and par. The
                    // renderer, scroller size and object sprites are then rebuilt from it, exactly
                    // as the "paste" button does in inputEvent.
                    Hole hole = _selectedCourse.getHoles()[pd.currentHoleIndex];
                    hole.map = cpMap;
                    hole.mapFileName = cpMap.getNameKey();
                    hole.name = cpMap.getName();
                    hole.par = cpMap.getDefaultPar();
                    _levelMap = cpMap;
                    _mapDrawController.setMap(_levelMap);
                    removeObject(_mapRenderer);
                    _mapRenderer = new MapRenderer(_levelMap, 1f / _pixelsToMetersScale);
                    addObject(_mapRenderer);
                    _scroller.resetSize(_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, _levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale);

                    // Old sprites are removed before the pasted map's objects are added. Otherwise
                    // addMapObject would mix both maps' entries and their basket and start tiles.
                    removeAllMapObjects();
                    for (MapObject mapObject : _levelMap.getMapObjects()) {
                        addMapObject(mapObject);
                    }
                }
            }
        }
        else if (key == Input.Keys.Z)
            _scroller.testMode = !_scroller.testMode;

        return false;
    }

    @Override
    public boolean keyUp(int key) {
        // While the details panel is open, keys are left to keyTyped for naming the hole.
        if (_menuRoot.getChildByName("detailsPanel").visible)
            return false;

        // Releasing Space restores the tool that Space down replaced. For example, DRAW, then
        // Space down gives MOVE, then Space up gives DRAW again.
        if (key == Input.Keys.SPACE)
            setPreviousEditorTool();

        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        // While the details panel is open, typed keys join the hole's map name (Backspace removes one).
        if (!_menuRoot.getChildByName("detailsPanel").visible || (character < ' ' && character != '\b'))
            return false;
        // Control characters other than Backspace are ignored. Backspace drops the last character,
        // and Math.max keeps an empty name empty: "Lake" becomes "Lak" and "" stays "".
        String name = _levelMap.getName();
        _levelMap.setName(character == '\b' ? name.substring(0, Math.max(0, name.length() - 1)) : name + character);
        Label nameLabel = (Label)_menuRoot.getChildByName("levelName");
        // Clearing the localization key makes the label show the raw text instead of a translated
        // string. The same step comes before each setText of map data in this class.
        nameLabel.setLocalizationKey(null);
        nameLabel.setText(_levelMap.getName());
        return true;
    }

    private void initBlackScreen()
    {
        // A full-window black layer in UI space above the map (z-order 111) that swallows touches
        // while a popup is open. It starts inactive, and each popup fades it to 0.7 alpha.
        _blackScreen = new ColorLayer(Color.BLACK, _director.getWindowWidth(), _director.getWindowHeight());
        _blackScreen.useWorldCamera = false;
        _blackScreen.setAnchorPoint(0, 0);
        _blackScreen.setZOrder(111);
        _blackScreen.setActive(false);
        _blackScreen.setSwallowsTouches(true);
        addObject(_blackScreen);
    }

    /**
     * The one-argument form passes true, so the current tool is recorded as previous before
     * switching.
     */
    private void setEditorTool(EditorTool tool)
    {
        setEditorTool(tool, true);
    }

    private void setEditorTool(EditorTool tool, boolean setPrevious)
    {
        // Each tool decides which component receives touches. MOVE gives them to the scroller, the
        // other tools give them to the draw controller with their mode flags set, and NONE turns
        // both off.
        switch (tool)
        {
            case MOVE:
                System.out.println("Move tool enabled!");
                _scroller.touchDownEnabled = true;
                _mapDrawController.touchDownEnabled = false;
                break;
            case DRAW:
                System.out.println("Draw tool enabled!");
                _scroller.touchDownEnabled = false;
                _mapDrawController.touchDownEnabled = true;
                _mapDrawController.eraserToolEnabled = false;
                _mapDrawController.drawToolEnabled = true;
                _mapDrawController.itemToolEnabled = false;
                _mapDrawController.itemEraserToolEnabled = false;
                break;
            case ERASE:
                System.out.println("Eraser tool enabled!");
                _scroller.touchDownEnabled = false;
                _mapDrawController.touchDownEnabled = true;
                _mapDrawController.eraserToolEnabled = true;
                _mapDrawController.drawToolEnabled = false;
                _mapDrawController.itemToolEnabled = false;
                // ERASE sets both eraserToolEnabled and itemEraserToolEnabled, while OBJECT_ERASE
                // sets only the latter.
                _mapDrawController.itemEraserToolEnabled = true;
                break;
            case OBJECT:
                _scroller.touchDownEnabled = false;
                _mapDrawController.touchDownEnabled = true;
                _mapDrawController.eraserToolEnabled = false;
                _mapDrawController.drawToolEnabled = false;
                _mapDrawController.itemToolEnabled = true;
                _mapDrawController.itemEraserToolEnabled = false;
                break;
            case OBJECT_ERASE:
                _scroller.touchDownEnabled = false;
                _mapDrawController.touchDownEnabled = true;
                _mapDrawController.eraserToolEnabled = false;
                _mapDrawController.drawToolEnabled = false;
                _mapDrawController.itemToolEnabled = false;
                _mapDrawController.itemEraserToolEnabled = true;
                break;
            default:
                _scroller.touchDownEnabled = false;
                _mapDrawController.touchDownEnabled = false;
                break;
        }

        // With setPrevious true, the old current tool becomes previous. For example, going from
        // DRAW to MOVE leaves previous as DRAW.
        if (setPrevious)
            _previousTool = _currentTool;
        _currentTool = tool;
    }

    private void setPreviousEditorTool()
    {
        // Goes through the recording overload, so the two tools swap. Current MOVE with previous
        // DRAW becomes current DRAW with previous MOVE.
        setEditorTool(_previousTool);
    }

    @Override
    public void scrollChanged(float x, float y) {
        // The camera follows the scroll offset times its own scale, and the background moves by
        // the negated offset.
        _sceneCamera.setPosition(_sceneCamera.getScale() * x, _sceneCamera.getScale() * y);
        _bg.setPosition(-x, -y);
    }

    /**
     * Resets the five tool buttons to their up sprites. Callers then set one button to down to
     * show the active tool.
     */
    private void bringAllButtonsUp(){
        Button b = (Button)_menuRoot.getChildByName("moveToolButton");
        b.setNormalSprite(_director.getAtlasManager().findRegion("move_up"));
        Button b2 = (Button)_menuRoot.getChildByName("drawToolButton");
        b2.setNormalSprite(_director.getAtlasManager().findRegion("draw_up"));
        Button b3 = (Button)_menuRoot.getChildByName("eraserToolButton");
        b3.setNormalSprite(_director.getAtlasManager().findRegion("erase_up"));
        Button b4 = (Button)_menuRoot.getChildByName("itemToolButton");
        b4.setNormalSprite(_director.getAtlasManager().findRegion("Edit_up"));
        Button b5 = (Button)_menuRoot.getChildByName("detailsToolButton");
        b5.setNormalSprite(_director.getAtlasManager().findRegion("DetailsUp"));
    }

    /**
     * Closes the item list and the details panel before selecting the move tool, so no panel stays
     * open over the map.
     */
    private void useMoveTool(){
        _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
        _menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible = false;
        setEditorTool(EditorTool.MOVE);
        bringAllButtonsUp();
        Button b = (Button)_menuRoot.getChildByName("moveToolButton");
        b.setNormalSprite(_director.getAtlasManager().findRegion("move_down"));
    }

    @Override
    public void inputEvent(String input, IControl button){
        // The base class handles the event first. If a menu is moving or the loading thread has
        // not finished, nothing more happens, not even the button sound.
        super.inputEvent(input,button);
        if (_menuMoving)
            return;
        if(!_loadingReady)
            return;

        _director.getAudioManager().playAudioEvent("buttonDown");

        Logger.log("Editor button selected: " + input);

        final PersistentData pd = _director.getPersistentData();

        if (input.equals("useMoveTool"))
        {
            useMoveTool();

        }
        else if (input.equals("useDrawTool")){
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible = false;
            setEditorTool(EditorTool.DRAW);
            bringAllButtonsUp();
            Button b = (Button)_menuRoot.getChildByName("drawToolButton");
            b.setNormalSprite(_director.getAtlasManager().findRegion("draw_down"));
        }
        else if (input.equals("useEraserTool"))
        {
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible = false;
            setEditorTool(EditorTool.ERASE);
            bringAllButtonsUp();
            Button b = (Button)_menuRoot.getChildByName("eraserToolButton");
            b.setNormalSprite(_director.getAtlasManager().findRegion("erase_down"));
        }
        else if (input.equals("back")) {
            // Leaving saves only if finalizeMap succeeds. Otherwise a confirm popup offers
            // "exitAnyway" or "dontExit".
            if (finalizeMap()) {
                pd.saveGameFile();
                enterScene(new MenuScene(), SceneDirector.FadeType.BLACK);
            } else {
                if (_blackScreen == null)
                    initBlackScreen();

                _blackScreen.runAction(new ActionFadeTo(0.7f, 0.2f));
                _blackScreen.setActive(true);

                _infoPopupWithConfirm = _director.getCCBReader().readFile("objects/EditorInfoPopupWithConfirm.ccb");
                _infoPopupWithConfirm.useWorldCamera = false;
                _infoPopupWithConfirm.setPosition(_director.getWindowWidth() / 2f * _uiCamera.getScale(), _director.getWindowHeight() / 2f * _uiCamera.getScale());
                _infoPopupWithConfirm.setZOrder(Constants.ZINDEX_POPUP);
                addObject(_infoPopupWithConfirm);
            }
        }
        else if (input.equals("exitAnyway")) {
            // Leaving without saving drops what was not saved: the courses are read back from the
            // save file (a load counts a session, so the session number is kept).
            int sessionNumber = pd.sessionNumber;
            pd.loadGameFile();
            pd.sessionNumber = sessionNumber;
            enterScene(new MenuScene(), SceneDirector.FadeType.BLACK);
        }
        else if (input.equals("dontExit")) {
            closePopUp();
        }
        else if (input.equals("useItemTool"))
        {
             // The item-tool button toggles the item list, and its button is shown pressed even
             // when the toggle closes the list.
             _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = !_menuRoot.getChildByName("editor").getChildByName("itemlist").visible;
             _menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible = false;
            bringAllButtonsUp();
            Button b = (Button)_menuRoot.getChildByName("itemToolButton");
            b.setNormalSprite(_director.getAtlasManager().findRegion("Edit_down"));
        }
        else if (input.equals("openDetails"))
        {
            // The details panel is filled with the current size, par and name on each press,
            // whether it is opening or closing. The paste button is enabled only when the
            // clipboard parses as a map.
            drawMapSizeText();
            Label parNumber = (Label)_menuRoot.getChildByName("parNumber");
            parNumber.setLocalizationKey(null);
            parNumber.setText(Integer.toString(_levelMap.getDefaultPar()));
            Label levelName = (Label)_menuRoot.getChildByName("levelName");
            levelName.setLocalizationKey(null);
            levelName.setText(_levelMap.getName());

            // Paste button
            Button pasteButton = (Button)_menuRoot.getChildByName("pasteButton");
            pasteButton.setEnabled(isClipboardOkMap());

            // Delete button
            Label deleteText = (Label)_menuRoot.getChildByName("deleteHoleLabel");
            // With one hole left, the delete button is labeled as deleting the course, which
            // matches what the "deleteAnyway" branch does in that case.
            if(_selectedCourse.getHoleCount() <= 1){
                deleteText.setText(_director.getLocalizationManager().getString("delete_course"));
            } else {
                deleteText.setText(_director.getLocalizationManager().getString("delete_hole"));
            }

            _menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible = !_menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible;
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;

            // Scale down some labels
            deleteText.scaleToMaxWidth(180);

            scaleDeailMenuLabel("deleteHoleLabel", 180);

            // The details button looks pressed only while the panel is visible after the toggle.
            if (_menuRoot.getChildByName("editor").getChildByName("detailsPanel").visible){
                bringAllButtonsUp();
                Button b = (Button)_menuRoot.getChildByName("detailsToolButton");
                b.setNormalSprite(_director.getAtlasManager().findRegion("DetailsDown"));
            } else {
                bringAllButtonsUp();
            }

            scaleDeailMenuLabel("detailName", 180);
            scaleDeailMenuLabel("detailSize", 180);
            scaleDeailMenuLabel("deleteHoleLabel", 180);
            scaleDeailMenuLabel("levelName", 180);

            scaleDeailMenuLabel("shareMapLabel", 148);
            scaleDeailMenuLabel("pasteMapLabel", 148);
        }
        else if (input.equals("useItemRockTool"))
        {
            // Each item button closes the list, sets the object type and selects the object tool.
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _mapDrawController.selectedMapItem = MapObject.Type.ROCK_SMALL;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (input.equals("useItemTreeTool"))
        {
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _mapDrawController.selectedMapItem = MapObject.Type.TREE;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (input.equals("useItemBasketTool"))
        {
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _mapDrawController.selectedMapItem = MapObject.Type.BASKET;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (input.equals("useItemStartTool"))
        {
            _menuRoot.getChildByName("editor").getChildByName("itemlist").visible = false;
            _mapDrawController.selectedMapItem = MapObject.Type.START_POSITION;
            setEditorTool(EditorTool.OBJECT);
        }
        else if (input.equals("loadLevel"))
        {
            Logger.log(_levelMap.toString());
            // Follows the same test-play path as the R key. A map without a start or basket shows
            // the info popup here instead of doing nothing.
            if (finalizeMap()) {
                Logger.log(_levelMap.linkString());
                pd.editorCourse = _selectedCourse;
                pd.editorMap = _levelMap;
                pd.newGame(1, _levelMap);
                pd.saveGameFile();

                enterScene(new GameScene(), SceneDirector.FadeType.BLACK);
            } else {
                if (_blackScreen == null)
                    initBlackScreen();

                _blackScreen.runAction(new ActionFadeTo(0.7f, 0.2f));
                _blackScreen.setActive(true);

                _infoPopup = _director.getCCBReader().readFile("objects/EditorInfoPopup.ccb");
                _infoPopup.useWorldCamera = false;
                _infoPopup.setPosition(_director.getWindowWidth() / 2f * _uiCamera.getScale(), _director.getWindowHeight() / 2f * _uiCamera.getScale());
                _infoPopup.setZOrder(Constants.ZINDEX_POPUP);
                addObject(_infoPopup);
            }
        }
        else if (input.equals("decreasePar"))
        {
            // decreasePar stops at 1: par 1 drops to 0 and is set back to 1. The hole's par is
            // kept equal to the map's default par.
            _levelMap.setDefaultPar(_levelMap.getDefaultPar() - 1);
            if (_levelMap.getDefaultPar() < 1)
                _levelMap.setDefaultPar(1);
            _selectedCourse.getHole(pd.currentHoleIndex).par = _levelMap.getDefaultPar();
            Label parText = (Label)_menuRoot.getChildByName("editor").getChildByName("detailsPanel").getChildByName("parNumber");
            parText.setLocalizationKey(null);
            parText.setText(Integer.toString(_levelMap.getDefaultPar()));
        }
        else if (input.equals("increasePar"))
        {
            // Raises par by one with no upper limit, and copies the new value to the hole and the
            // label.
            _levelMap.setDefaultPar(_levelMap.getDefaultPar() + 1);
            _selectedCourse.getHole(pd.currentHoleIndex).par = _levelMap.getDefaultPar();
            Label parText = (Label)_menuRoot.getChildByName("editor").getChildByName("detailsPanel").getChildByName("parNumber");
            parText.setLocalizationKey(null);
            parText.setText(Integer.toString(_levelMap.getDefaultPar()));
        }
        else if (input.equals("decreaseSizeX")){
            changeMapSize(-1, 0);
            drawMapSizeText();
        }
        else if (input.equals("increaseSizeX")){
            // Growing adds a vertical grid line at the column index equal to the new width, which
            // is the new right edge. All lines are then refitted to the wider map.
            changeMapSize(1, 0);
            drawMapSizeText();
            // Draw the vertical lines when increasing the size
            drawVerticalLine(_levelMap.getWidth());
            updateLineScales();

        }
        else if (input.equals("decreaseSizeY")){
            changeMapSize(0, -1);
            drawMapSizeText();
        }
        else if (input.equals("increaseSizeY")){
            changeMapSize(0, 1);
            drawMapSizeText();
            // Draw the horizontal lines when increasing the size
            drawHorizontalLine(_levelMap.getHeight());
            updateLineScales();
        }
        else if (input.equals("closePopup"))
            closePopUp();
        else if (input.equals("editCourse"))
        {
            enterMenu("courseEdit");
        }
        else if (input.equals("selectCourse"))
        {
            enterMenu("courseSelect");
        }
        else if (input.equals("exitEditor"))
        {
            // Unlike "back", this saves without calling finalizeMap, so objects placed since the
            // last finalize are not written to the map first.
            pd.saveGameFile();
            enterScene(new MenuScene(), SceneDirector.FadeType.BLACK);
        }
        // Bring up the on-screen keyboard
        else if (input.equals("holeName")){
            // OnScreen keyboard
            Gdx.input.setOnscreenKeyboardVisible(true);
        }
        // Add new hole and create empty map for it
        else if (input.equals("addNewHole")){
            // Make a new, temporary hole array
            Hole[] holes = new Hole[_selectedCourse.getHoleCount() + 1];

            // Copy old array to a new temporary one(except last element)
            for (int j = 0; j < holes.length - 1; j++){
                // Holes are copied by reference, so only the array grows. The new hole gets its
                // own copy of the "empty" map.
                holes[j] = _selectedCourse.getHole(j);
            }

            // Create the last element
            holes[holes.length-1] = new Hole();

            // Set the default par
            holes[holes.length-1].par = _director.getDataManager().getMap("empty").getDefaultPar();

            // Give it a new, empty map
            holes[holes.length-1].map = _director.getDataManager().getMap("empty").copy();

            // Set the name
            holes[holes.length-1].name = _selectedCourse.name;

            // Store the new hole array in the course
            _selectedCourse.setHoles(holes);

            // Draw the hole buttons
            showHoleButtons(_selectedCourse.getHoleCount());

            // The new hole is not opened. The move tool closes the panels, and showHoleButtons
            // hides the add button once there are 6 holes.
            useMoveTool();
        }
        // Move to the pressed hole
        else if (input.equals("moveToHole1")){
            // Hole buttons map to 0-based hole indexes 0 to 5, and each passes its 1-based button
            // number to disableClickedHoleButton.
            changeToHole(0);
            disableClickedHoleButton(1);
        }
        else if (input.equals("moveToHole2")){
            changeToHole(1);
            disableClickedHoleButton(2);
        }
        else if (input.equals("moveToHole3")){
            changeToHole(2);
            disableClickedHoleButton(3);
        }
        else if (input.equals("moveToHole4")){
            changeToHole(3);
            disableClickedHoleButton(4);
        }
        else if (input.equals("moveToHole5")){
            changeToHole(4);
            disableClickedHoleButton(5);
        }
        else if (input.equals("moveToHole6")){
            changeToHole(5);
            disableClickedHoleButton(6);
        }
        else if (input.equals("deleteHole")){

            // Only opens the delete confirm popup. The actual removal happens on "deleteAnyway".
            if (_blackScreen == null)
                initBlackScreen();

            _blackScreen.runAction(new ActionFadeTo(0.7f, 0.2f));
            _blackScreen.setActive(true);

            _deleteHolePopup = _director.getCCBReader().readFile("objects/EditorDeletePopup.ccb");
            _deleteHolePopup.useWorldCamera = false;
            _deleteHolePopup.setPosition(_director.getWindowWidth() / 2f * _uiCamera.getScale(), _director.getWindowHeight() / 2f * _uiCamera.getScale());
            _deleteHolePopup.setZOrder(Constants.ZINDEX_POPUP);
            addObject(_deleteHolePopup);

        }
        else if (input.equals("deleteAnyway")){
            closePopUp();
            // Deleting the last hole removes the whole course from the player's list, saves and
            // leaves the editor.
            if(_selectedCourse.getHoleCount() <= 1){
                // If player course contains selected course, remove it
                if (pd.playerCourses.contains(_selectedCourse)){
                    pd.playerCourses.remove(_selectedCourse);
                }

                pd.saveGameFile();
                enterScene(new MenuScene(), SceneDirector.FadeType.BLACK);
            } else {
                // Remove hole from selected course
                Hole[] holes = new Hole[_selectedCourse.getHoleCount() - 1];
                // Copies every hole except the current one. For example, holes 0, 1, 2 with
                // current hole 1 give 0, 2, and then the first hole is opened.
                int ind = 0;
                for (int j = 0; j < holes.length + 1; j++){
                    if (j != pd.currentHoleIndex) {
                        holes[ind] = _selectedCourse.getHole(j);
                        ind++;
                    }
                }
                _selectedCourse.setHoles(holes);

                // Draw the correct amount og hole buttons
                showHoleButtons(_selectedCourse.getHoleCount());

                // Change to hole 1
                changeToHole(0);

                // Disable the clicked hole button
                disableClickedHoleButton(1);

                useMoveTool();
            }
        }
        else if (input.equals("share"))
        {
            if (finalizeMap()) {
                // Sharing needs a finalized map. The shared text is a link prefix plus linkString,
                // which paste cuts back to the part after the last slash.
                _director.getNativeCallManager().share("pdg://map/" + _levelMap.linkString());
                _director.getPersistentData().stats.addHolesShared(1);
            }

        }
        else if (input.equals("paste"))
        {
            // Same as the P key path, but a null clipboard returns from inputEvent.
            String clipboard = Gdx.app.getClipboard().getContents();
            if (clipboard == null)
                return;
            // Keep only the last part of a link
            String[] urlParts = clipboard.split("\\/");
            if (urlParts.length >= 2)
                clipboard = urlParts[urlParts.length - 1];
            TileMap cpMap = null;
            if (clipboard != null) {
                try
                {
                    cpMap = TileMap.generateFromFileString(clipboard);
                }
                catch (Exception e)
                {
                    Logger.log("Not proper link map in clipboard");
                }
                if (cpMap != null)
                {
                    Hole hole = _selectedCourse.getHoles()[pd.currentHoleIndex];

                    hole.map = cpMap;
                    hole.mapFileName = cpMap.getNameKey();
                    hole.name = cpMap.getName();
                    hole.par = cpMap.getDefaultPar();
                    _levelMap = cpMap;
                    _mapDrawController.setMap(_levelMap);
                    removeObject(_mapRenderer);
                    _mapRenderer = new MapRenderer(_levelMap, 1f / _pixelsToMetersScale);
                    addObject(_mapRenderer);
                    _scroller.resetSize(_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, _levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale);

                    removeAllMapObjects();
                    for (MapObject mapObject : _levelMap.getMapObjects()) {
                        addMapObject(mapObject);
                    }
                }
            }
        }
    }

    /**
     * Appends the course and sets the courses-created achievement value to the list size, so the
     * value follows the number of player courses.
     */
    private void savePlayerCourse(){
        final PersistentData pd = _director.getPersistentData();

        pd.playerCourses.add(_selectedCourse);

        _director.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.COURSES_CREATED, pd.playerCourses.size());
    }

    /**
     * Removes the first course with the same index and appends this one at the end, so its
     * position in the list changes.
     */
    private void updatePlayerCourse(){
        final PersistentData pd = _director.getPersistentData();

        // Remove the old course from player courses
        for (int i = 0; i < pd.playerCourses.size(); i++){
            if (pd.playerCourses.get(i).index == _selectedCourse.index){
                pd.playerCourses.remove(i);
                break;
            }
        }

        // Re-add the new one
        savePlayerCourse();
    }

    /**
     * index is 1-based. Every button from hole1Button to hole6Button is enabled except the one
     * matching index; for example, 3 disables only hole3Button.
     */
    private void disableClickedHoleButton(int index){
        for (int i = 1; i < 7; i++){
            if (i == index){
                Button button = (Button)_menuRoot.getChildByName("hole" + i + "Button");
                button.setEnabled(false);
            } else {
                Button button = (Button)_menuRoot.getChildByName("hole" + i + "Button");
                button.setEnabled(true);
            }
        }
    }

    private void changeToHole(int index){
        // Before switching, the current hole's map receives the placed objects. If the start or
        // basket is missing, finalizeMap returns false without writing, and the switch still goes
        // ahead.
        finalizeMap();
        PersistentData pd = _director.getPersistentData();
        pd.currentHoleIndex = index;
        pd.loadHoleMap(_selectedCourse.getHole(pd.currentHoleIndex));
        _levelMap = _selectedCourse.getHole(pd.currentHoleIndex).map;
        // The controller, renderer and scroll size are all pointed at the new map, and object
        // sprites are rebuilt from its stored objects.
        _mapDrawController.setMap(_levelMap);
        removeObject(_mapRenderer);
        _mapRenderer = new MapRenderer(_levelMap, 1f / _pixelsToMetersScale);
        addObject(_mapRenderer);
        _scroller.resetSize(_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, _levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale);

        removeAllMapObjects();
        for (MapObject mapObject : _levelMap.getMapObjects()) {
            addMapObject(mapObject);
        }
    }

    private void createHoleButtonLabels(){
        for (int i = 1; i <= 6; i++){
            Button b = (Button)_menuRoot.getChildByName("hole" + i + "Button");

            // Adds a white 25-point number label centered on each of the six hole buttons.
            Label l = new Label(_director.getFontManager().getTtfFont(_director.getLocalizationManager().getFontName(), 25, Color.WHITE));
            l.setLocalizationKey(null);
            l.setText("" + i);

            b.addChild(l);
            l.setPosition(b.getWidth() * 0.5f, b.getHeight() * 0.5f);
        }
    }

    /**
     * Buttons 1 to holeCount stay active and the rest are hidden. The add-hole button and its
     * label move to the first hidden button's spot; for example, 3 holes puts them at button 4,
     * with the label 30 units to the right.
     */
    private void showHoleButtons(int holeCount){
        Vector2 firstHiddenButtonPos = null;
        for (int i = 1; i <= 6; i++){
            if (i < holeCount + 1){
                _menuRoot.getChildByName("hole" + i + "Button").setActive(true);
            } else {
                PhysicsSprite button = _menuRoot.getChildByName("hole" + i + "Button");
                if (firstHiddenButtonPos == null){
                    firstHiddenButtonPos = new Vector2(button.getX(), button.getY());
                }
                button.setActive(false);
            }
        }
        // Hide/show the new hole button and label
        if (holeCount >= 6){
            // With 6 holes no button is hidden and firstHiddenButtonPos stays null, so the add
            // button and its label are hidden instead of moved.
            _menuRoot.getChildByName("addNewHoleButton").setActive(false);
            _menuRoot.getChildByName("addNewHoleLabel").setActive(false);
        } else {
            _menuRoot.getChildByName("addNewHoleButton").setActive(true);
            _menuRoot.getChildByName("addNewHoleLabel").setActive(true);

            // Move the new hole button and it's label to the first hidden hole button
            _menuRoot.getChildByName("addNewHoleButton").setPosition(firstHiddenButtonPos.x, firstHiddenButtonPos.y);
            _menuRoot.getChildByName("addNewHoleLabel").setPosition(firstHiddenButtonPos.x + 30, firstHiddenButtonPos.y);
        }

    }

    private void closePopUp(){
        // Fades the black layer to 0 over 0.2 seconds and then deactivates it. This relies on
        // initBlackScreen having run, which each branch that opens a popup does first. Every popup
        // created so far is deactivated, whichever one is open.
        _blackScreen.runAction(new ActionSequence(new AnimationAction[]{new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
            @Override
            public void call(PhysicsSprite target) {
                _blackScreen.setActive(false);
            }
        }}));

        if (_infoPopup != null)
            _infoPopup.setActive(false);
        if (_infoPopupWithConfirm != null)
            _infoPopupWithConfirm.setActive(false);
        if (_deleteHolePopup != null)
            _deleteHolePopup.setActive(false);
    }

    private void drawMapSizeText(){
        // Shows the size as width x height, for example "20 x 10".
        Label sizeText = (Label)_menuRoot.getChildByName("editor").getChildByName("detailsPanel").getChildByName("sizeNumber");
        sizeText.setLocalizationKey(null);
        sizeText.setText(Integer.toString(_levelMap.getWidth()) + " x " + Integer.toString(_levelMap.getHeight()));
   }

    @Override
    protected void enterMenu(String menuName) {
        super.enterMenu(menuName);
        // Entering a submenu records the active tool and switches to NONE, so map touches stop.
        // enterPreviousMenu restores the tool once the menu stack is back to one entry.
        if (_currentTool != EditorTool.NONE)
            setEditorTool(EditorTool.NONE);
    }

    @Override
    protected void enterPreviousMenu() {
        super.enterPreviousMenu();
        if (_menuStack.size() == 1) {
            setPreviousEditorTool();
        }
    }

    private void changeMapSize(int changeX, int changeY) {
        int newWidth = _levelMap.getWidth() + changeX;
        int newHeight = _levelMap.getHeight() + changeY;
        // Width must stay within 8 to 255 and height within 6 to 63. For example, shrinking width
        // 8 by 1 gives 7, which is only logged.
        if (newWidth >= 8 && newWidth <= 255 && newHeight >= 6 && newHeight <= 63)
        {
            // Objects that fall outside the new bounds come back from resize and are dropped from
            // the dictionary here too, so their sprites leave the scene. The map first takes the
            // objects placed since the last finalize.
            finalizeMap();
            // resize returns the objects that no longer fit. Each one's sprite and dictionary
            // entry are removed, which also clears the basket or start tile if one of those was
            // dropped.
            Set<MapObject> removedItems = _levelMap.resize(newWidth, newHeight);
            for (MapObject o : removedItems)
                removeMapObject(o.tileX, o.tileY);
            _scroller.resetSize(_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, _levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale);
            // Only a shrink redraws the map details along the right and top edges.
            if (changeX < 0 || changeY < 0)
                _mapDrawController.redrawMapDetailsOnRightAndTopEdges();
        }
        else
            Logger.log("Cannot change map size to " + newWidth + ", " + newHeight);
    }

    public TileMap getLevelMap() {
        return _levelMap;
    }

    @Override
    public void beginContact(Contact contact)
    {

    }

    @Override
    public void endContact(Contact contact)
    {

    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold)
    {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse)
    {

    }

    /**
     * Public form taking tile x and y, wrapped into a dictionary key.
     */
    public void removeMapObject(int x, int y)
    {
        removeMapObject(new MapCoordinates(x, y));
    }

    private void removeMapObject(MapCoordinates c)
    {
        // A null key arrives when addMapObject passes an unset basket or start tile. Tiles with no
        // entry are ignored.
        if (c == null || !_objectDictionary.containsKey(c))
            return;

        MapObjectData data = _objectDictionary.get(c);
        // Removing the basket or start clears its tracked tile, so finalizeMap fails until one is
        // placed again.
        if (data.object.type == MapObject.Type.BASKET)
            _basketPosition = null;
        else if (data.object.type == MapObject.Type.START_POSITION)
            _platformPosition = null;
        removeObject(data.sprite);
        _objectDictionary.remove(c);
    }

    private void removeAllMapObjects()
    {
        // Removes each sprite and clears the tracked tiles while iterating, then empties the
        // dictionary in one step after the loop.
        for (MapCoordinates c : _objectDictionary.keySet()) {
            MapObjectData data = _objectDictionary.get(c);
            if (data.object.type == MapObject.Type.BASKET)
                _basketPosition = null;
            else if (data.object.type == MapObject.Type.START_POSITION)
                _platformPosition = null;
            removeObject(data.sprite);
        }
        _objectDictionary.clear();
    }

    public void addMapObject(MapObject o)
    {
        // A new object replaces any object on the same tile. A basket or start also removes the
        // previous one elsewhere, so the dictionary holds at most one of each.
        MapCoordinates c = new MapCoordinates(o.tileX, o.tileY);
        if (_objectDictionary.containsKey(c))
        {
            removeMapObject(c);
        }
        if (o.type == MapObject.Type.BASKET) {
            removeMapObject(_basketPosition);
            _basketPosition = c;
        }
        else if (o.type == MapObject.Type.START_POSITION) {
            removeMapObject(_platformPosition);
            _platformPosition = c;
        }
        // The map creates the sprite in this scene. The pair is stored so that a later removal can
        // take the sprite out as well.
        PhysicsSprite s = _levelMap.addMapObjectToScene(o, this);
        _objectDictionary.put(c, new MapObjectData(o, s));
    }

    private boolean finalizeMap()
    {
        // A start and a basket are both required. Without them the map's object list is left
        // untouched and false is returned, which blocks testing, sharing and saving on back.
        if (_platformPosition == null)
        {
            Logger.logWarning("#Warning: map does not have start position");
            return false;
        }
        if (_basketPosition == null)
        {
            Logger.logWarning("#Warning: map does not have basket position");
            return false;
        }
        // Rebuilds the map's object list from the dictionary, so objects removed since the last
        // call disappear. The new order follows HashMap iteration.
        _levelMap.getMapObjects().clear();
        for (MapCoordinates c : _objectDictionary.keySet()) {
            MapObject o = _objectDictionary.get(c).object;
            Logger.log(o.fileName() + " " + o.tileX + " " + o.tileY);
            _levelMap.addMapObject(o);
        }
        Logger.log("Mapsize: " + _levelMap.getWidth() + "x" + _levelMap.getHeight());

        return true;
    }

    @Override
    public void scrollChanged(float offset, ScrollList sender) {

    }

    @Override
    public void zoomStarted() {
    }

    @Override
    public void zoomEnded() {
    }

    @Override
    public void itemSelected(int index, PhysicsSprite item, ScrollList sender) {

    }

    /**
     * Returns true only when the clipboard has text and the part after its last slash parses as a
     * map. A null clipboard gives false, and a parse failure is logged and gives false.
     */
    private boolean isClipboardOkMap(){
        boolean foundCorrectClipboard = false;
        String clipboard = Gdx.app.getClipboard().getContents();
        // Keep only the last part of a link
        if (clipboard != null) {
            String[] urlParts = clipboard.split("\\/");
            if (urlParts.length >= 2)
                clipboard = urlParts[urlParts.length - 1];

            if (clipboard != null) {
                try
                {
                    TileMap.generateFromFileString(clipboard);
                }
                catch (Exception e)
                {
                    Logger.log("Not proper link map in clipboard");
                    return false;
                }
            }
            foundCorrectClipboard = true;
        }
        return foundCorrectClipboard;

    }

    /**
     * NONE is used while a submenu is open, and setEditorTool's default branch turns off touches
     * for both the scroller and the draw controller.
     */
    private enum EditorTool
    {
        NONE,
        MOVE,
        DRAW,
        ERASE,
        OBJECT,
        OBJECT_ERASE
    }

    /**
     * Pairs a placed map object with its sprite so that removal can drop both.
     */
    private class MapObjectData
    {
        public MapObjectData(MapObject object, PhysicsSprite sprite)
        {
            this.object = object;
            this.sprite = sprite;
        }

        public MapObject object;
        public PhysicsSprite sprite;
    }

    /**
     * Tile position used as the dictionary key. equals and hashCode must agree, or lookups with
     * new instances would miss existing entries.
     */
    private class MapCoordinates
    {
        public int x;
        public int y;

        public MapCoordinates(int x, int y)
        {
            this.x = x;
            this.y = y;
        }

        @Override
        public boolean equals(Object otherObject) {
            if (this == otherObject) return true;
            if (!(otherObject instanceof MapCoordinates)) return false;
            MapCoordinates otherCoordinates = (MapCoordinates)otherObject;
            return this.x == otherCoordinates.x && this.y == otherCoordinates.y;
        }

        @Override
        public int hashCode() {
            // y*10000+x gives (3,5) the hash 50003. Each pair with x below 10000 gets its own
            // hash, which covers the 255-tile width limit of changeMapSize.
            return y * 10000 + x;
        }
    }
}
