/*
 * Runs the main menu scene: init builds a decorative backdrop (a tile map, a parallax layer, two
 * character sprites and a Box2D world whose contact callbacks do nothing), loads the menu layout
 * from CCB files and starts one-time data loading on a background thread. That thread posts the
 * bag-slot setup to the render thread and then sets _loadingReady; until that flag is set,
 * inputEvent ignores input. After that, inputEvent dispatches button names to submenus, popups, ad
 * requests and scene changes, and adFinished applies the rewards of finished ads. Courses come
 * from a ScrollList of prebuilt polaroid sprites. Disc cards are pulled on demand through the
 * ContentProvider methods, which recycle sprites through a cache and a pool, and player state in
 * PersistentData is usually saved right after it changes.
 */
package com.daltabex.pdg2.gamescenes;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.MapRenderer;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.nativemanagers.INativeCallManager;
import com.daltabex.pdg2.objects.ColorLayer;
import com.daltabex.pdg2.objects.DailyQuest;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.ParallaxBackground;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionDelay;
import com.daltabex.pdg2.objects.actions.ActionEase;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionRepeat;
import com.daltabex.pdg2.objects.actions.ActionScaleTo;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.AchievementManager;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.IControl;
import com.daltabex.pdg2.utils.MapSnapshotCreator;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.utils.ScrollList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Class for menu
 */

public class MenuScene extends MenuBase implements ContactListener, ScrollList.Listener, ScrollList.ContentProvider
{
    private ParallaxBackground _bg;
    private TileMap _bgMap;
    /**
     * Player count for the next game, set by the start1P to start4P buttons and read by play and
     * by openClipboardMap; it stays 1 if no start button was pressed.
     */
    private int _players = 1;
    private float _gravity = -9.8f;
    /**
     * Screen-to-canvas ratio halved. For example, a 1920 wide window over a 960 wide canvas gives
     * 1.0, and the camera is then scaled by 1.0 times 10.
     */
    private float _pixelScale;
    /**
     * Last map parsed from the clipboard by keyDown; openClipboardMap starts a game with it only
     * when it is non-null.
     */
    private TileMap _clipboardMap;
    /**
     * Built-in courses only, sorted by index, so position n here is position n in the course
     * scroll list; player courses follow after them in that list.
     */
    private ArrayList<Course> _courses = new ArrayList<Course>();
    private Course _selectedCourse;
    private DiscInstance _selectedDisc;
    /**
     * Card sprite of the currently selected disc; addDisc turns on its check mark when the disc
     * goes into the bag.
     */
    private PhysicsSprite _selectedDiscCard;
    /**
     * Disc whose repair button was pressed last; adFinished restores its health when the
     * "RepairDisc" ad completes.
     */
    private DiscInstance _discToRepair;
    private ScrollList _courseScrollList;
    private ScrollList _discScrollList;
    private boolean _courseListLoaded;
    private boolean _discListLoaded;
    /**
     * Written at the end of the loading runnable and read by inputEvent, which drops every input
     * until it is true.
     */
    private volatile boolean _loadingReady = false;
    private PhysicsSprite _noFreeSlotPopup;
    private PhysicsSprite _addDiscPopup;
    private ColorLayer _blackScreen;
    private PhysicsSprite _likePopup;
    private PhysicsSprite _rewardPopup;
    private DailyQuest _dq;
    private PhysicsSprite _dailyQuestPopup;
    /**
     * One-based player number (1 to 4) whose character the left and right arrows change.
     */
    private int _characterToChange=1;
    /**
     * Maps a disc list index to the card sprite now built for it; getItem fills it, itemHidden and
     * refreshDiscCardList empty it.
     */
    private HashMap<Integer, PhysicsSprite> _discCardCache = new HashMap<Integer, PhysicsSprite>();
    /**
     * Pool of card sprites that are not shown; getItem takes from it before reading a new card
     * file, and hidden or refreshed cards are put back.
     */
    private HashSet<PhysicsSprite> _usedSprites = new HashSet<PhysicsSprite>();
    private Thread _loadingThread;

    public MenuScene()
    {
    }

    @Override
    public void init()
    {
        // UI scale is reset first, because the popup positions below multiply window size by
        // _uiCamera.getScale().
        setUIScale(1.0f);
        // The second argument asks for the file as a whole scene; every later getChildByName
        // lookup walks this root.
        _menuRoot = _director.getCCBReader().readFileAsScene("objects/Mainmenu.ccb",true);
        _director.getPersistentData().mainMenuVisitedCount++;

        // Registered here and unregistered in finish, so the atlas regions used by buttons and
        // cards stay valid only while this scene lives.
        _director.getAtlasManager().registerAtlas("gameart");
        // Gravity points down the y axis at 9.8; this scene registers itself as contact listener,
        // but all four contact callbacks are empty.
        _world = new World(new Vector2(0,_gravity),true);
        _world.setContactListener(this);

        // Window width over canvas width, halved; the camera scale then multiplies this by the 10
        // pixels per meter set on the next line.
        _pixelScale = ((float)_director.getWindowWidth()/(float)_director.getCanvasWidth()) * 0.5f;
        _pixelsToMetersScale = 10.0f;
        _sceneCamera.setPosition(0, 0);
        _sceneCamera.scale(_pixelScale*_pixelsToMetersScale);

        // The background map is decoded from an inline encoded string instead of a map file, and
        // its objects are added to this scene before the renderer is created.
        _bgMap = TileMap.generateFromFileString("kGomZFqI4Q8JBJwHxMGfDtjIg6PThCDEB0AwOAgDBMBgCBiDAQAAAAAkywA");

        _bgMap.addMapObjectsToScene(this);
        _bg = new ParallaxBackground();
        addObject(_bg);

        PhysicsSprite jeremy = _director.getCCBReader().readFile("objects/Jeremy.ccb");
        jeremy.useWorldCamera = true;
        // Positions are given in tile units converted to world meters. With 64 pixel tiles, x is
        // 3.5 times 64 divided by 10, which is 22.4.
        jeremy.setPosition(3.5f * _bgMap.getTileWidth()/ _pixelsToMetersScale, 3.7f * _bgMap.getTileHeight() / _pixelsToMetersScale);
        jeremy.setZOrder(Constants.ZINDEX_CHARACTER);
        addObject(jeremy);

        PhysicsSprite chicken = _director.getCCBReader().readFile("objects/Chicken.ccb");
        chicken.useWorldCamera = true;
        chicken.setPosition(4.5f * _bgMap.getTileWidth()/_pixelsToMetersScale, 3.8f * _bgMap.getTileHeight() / _pixelsToMetersScale);
        chicken.setZOrder(Constants.ZINDEX_CHARACTER);
        addObject(chicken);

        // The renderer uses the inverse of the pixels-to-meters scale, so map tiles line up with
        // the sprites placed above.
        MapRenderer mapRenderer = new MapRenderer(_bgMap, 1.0f/_pixelsToMetersScale);
        mapRenderer.setZOrder(Constants.ZINDEX_MAP);
        addObject(mapRenderer);
        // Creates the Box2D chain shapes of the map, so the world built above has static collision
        // geometry.
        mapRenderer.createChainShapes();

        // The logo scales back and forth between two eased scale targets, 3 seconds each way, and
        // ActionRepeat loops this for as long as the scene lives.
        _menuRoot.getChildByName("main").getChildByName("logo").runAction(new ActionRepeat(new ActionSequence(new ActionEase(new ActionScaleTo(1.05f,0.95f,3.0f), ActionEase.EaseType.InOut), new ActionEase(new ActionScaleTo(0.95f,1.05f,3.0f), ActionEase.EaseType.InOut))));
        _menuRoot.getChildByName("main").getChildByName("logo").setFilterMode(Texture.TextureFilter.Linear);

        Button discButton = (Button)_menuRoot.getChildByName("main").getChildByName("getDiscButton");
        Label discLabel = (Label)_menuRoot.getChildByName("main").getChildByName("getDiscText");
        // Links each label to its button, so the label follows the button's pressed state; the
        // label is fitted to the button only after super.init.
        discLabel.setAsButtonLabel(discButton);
        discButton.contentSelectedOffsetY = -7.0f;
        Button addButton = (Button)_menuRoot.getChildByName("bag").getChildByName("addButton");
        Label addLabel = (Label)_menuRoot.getChildByName("bag").getChildByName("addText");
        addLabel.setAsButtonLabel(addButton);
        addButton.contentSelectedOffsetY = -7.0f;

        _firstMenuName = "main";

        // On Android the character selection button takes the achievements button's place, and the
        // achievements button is deactivated.
        if(_director.getNativeCallManager().getBuildTarget()== INativeCallManager.BuildTarget.Android){
            PhysicsSprite achButton =  _menuRoot.getChildByName("achievementsButton");
            PhysicsSprite charButton =  _menuRoot.getChildByName("characterSelectionButton");
            charButton.setPosition(achButton.getX(),achButton.getY());
            achButton.setActive(false);
        }


        final PersistentData pd = _director.getPersistentData();
        // menuLoadingDone is kept in PersistentData, so course data is loaded only on the first
        // menu visit, on this thread, before the loading thread starts.
        if(!pd.menuLoadingDone) {
            _director.getDataManager().loadCourseData("data/defaultCourses.txt");
        }

        // A background thread does the one-time heavy loading, while menu sprites are changed only
        // inside the runnable posted back to the render thread.
        _loadingThread = new Thread()
        {
            @Override
            public void run()
            {
                // Pre-load stuff
                if(!pd.menuLoadingDone){
                    // Together with the disc, audio and persistent-data loading below, this runs
                    // only once across menu visits; menuLoadingDone is set last, after all of
                    // them.
                    _director.getDataManager().getMap(null);
                    _director.getDataManager().loadDiscData("data/discs.xml");
                    _director.getAudioManager().loadEvents();
                    _director.getPersistentData().initializeData();
                    pd.menuLoadingDone = true;
                }

                // The menu's sprites are changed on the render thread, never while it draws them.
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        // A pending deep-link map starts a game at once, but only if the bag holds
                        // a disc; otherwise selectBagDisc shows the add-disc popup and the deep
                        // link stays pending.
                        if(pd.deepLinkMap!=null && selectBagDisc()){
                            try {
                                TileMap map = TileMap.generateFromFileString(pd.deepLinkMap);
                                // Keeps the player count of the last game, or 2 when no players
                                // array exists yet.
                                pd.newGame(pd.players!=null?pd.players.length:2, map);
                                pd.deepLinkMap = null;
                                // The deep-linked course is marked as user generated and stored
                                // with the player's courses, so it later shows up in the course
                                // list with an edit button.
                                pd.editorCourse = pd.course;
                                pd.course.name = map.getName();
                                pd.course.userGenerated = true;
                                pd.playerCourses.add(pd.course);
                                _director.setScene(new GameScene(), SceneDirector.FadeType.BLACK);
                            } catch (Exception e) {
                                Logger.log("Not proper link map in clipboard");
                            }
                        }

                        // The daily quest is fetched here because the showDailyQuest input needs
                        // _dq, and inputs are accepted only after _loadingReady is set below.
                        _dq = pd.getDailyQuest(6);

                        // Select first disc in the disc list as the disc that is currently displayed
                        _selectedDisc = _director.getDataManager().getDiscList().get(0);
                        // Walks every bag slot (slot i maps to sprites named slot(i+1)...). It
                        // clears broken discs, then lays out filled and empty unlocked slots;
                        // locked slots keep their layout from the CCB file.
                        for(int i=0;i<pd.playerBag.length;i++) {

                            // If disc is broken, remove from bag
                            if (_director.getDataManager().getDisc(pd.playerBag[i]) != null && _director.getDataManager().getDisc(pd.playerBag[i]).health <= 0)
                                pd.playerBag[i] = 0;

                            // Filled unlocked slot: show the mini disc in the disc's color, its
                            // type name and an active remove button, and hide any ad icon.
                            if (pd.playerBag[i]!=0 && pd.unlockedBagSlots[i]) {
                                String miniDiscName = "slot"+(i+1)+"Disc";
                                PhysicsSprite miniDisc = _menuRoot.getChildByName("bag").getChildByName(miniDiscName);
                                miniDisc.setActive(true);
                                DiscInstance disc = _director.getDataManager().getDisc(pd.playerBag[i]);
                                Color color = disc.getColor();
                                miniDisc.setColor(color.r,color.g,color.b,color.a);
                                Label discName = (Label)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"DiscName");
                                discName.setText(_director.getDataManager().getDisc(pd.playerBag[i]).type.name);
                                _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Button").setActive(true);
                                _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Text").setActive(true);
                                PhysicsSprite adIcon = _menuRoot.getChildByName("bag").getChildByName("slot" + (i + 1) + "AdIcon");
                                if(adIcon!=null)
                                    adIcon.setActive(false);
                                Label label = ((Label)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Text"));
                                // The localization key is cleared before setText, so the text set
                                // here stands instead of the label's own key.
                                label.setLocalizationKey(null);
                                label.setText(_director.getLocalizationManager().getString("remove"));
                                _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Disc").visible = true;
                                Button button = (Button)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Button");

                                // Button states should probably by checked in menu to ensure that right ones are displayed
                                button.setNormalSprite(_director.getAtlasManager().findRegion("RemoveUp"));
                                button.setSelectedSprite(_director.getAtlasManager().findRegion("RemoveDown"));
                            } else {

                                // Empty unlocked slot: hide the ad icon, the mini disc, the button
                                // and the text, but give the button its remove sprites for when
                                // addDisc fills the slot.
                                if (pd.playerBag[i]==0 && pd.unlockedBagSlots[i]) {

                                    PhysicsSprite adIcon = _menuRoot.getChildByName("bag").getChildByName("slot" + (i + 1) + "AdIcon");
                                    if(adIcon!=null)
                                        adIcon.setActive(false);
                                    Label label = ((Label)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Text"));
                                    label.setLocalizationKey(null);
                                    label.setText(_director.getLocalizationManager().getString("remove"));
                                    _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Disc").visible = true;
                                    _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Disc").setActive(false);
                                    _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Button").setActive(false);
                                    _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Text").setActive(false);
                                    Button button = (Button)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Button");
                                    // Button states should probably by checked in menu to ensure that right ones are displayed
                                    button.setActive(false);
                                    button.setNormalSprite(_director.getAtlasManager().findRegion("RemoveUp"));
                                    button.setSelectedSprite(_director.getAtlasManager().findRegion("RemoveDown"));
                                }
                            }
                        }

                        Logger.log("End menu loading thread");
                        // Set last, after the slots are laid out, so inputEvent cannot act on bag
                        // state that is only half built.
                        _loadingReady = true;
                    }
                });
            }
        };
        _loadingThread.start();

        // The like popup appears only on the second menu visit of an even-numbered session. Half
        // of the time (or when the other page is already liked) it offers the other page first; if
        // both pages are liked, no popup appears.
        if(_director.getPersistentData().mainMenuVisitedCount ==2  && _director.getPersistentData().sessionNumber%2==0) {
            double d = Math.random();
            if (!_director.getPersistentData().likedUsOnFacebook && d < 0.5) {
                showLikePopup();
            } else {
                if (!_director.getPersistentData().likedProdigyOnFacebook) {
                    showLikeProdigyPopup();
                } else {
                    if (!_director.getPersistentData().likedUsOnFacebook)
                        showLikePopup();
                }
            }
        }

        _director.getAudioManager().playMusic("saga_musix_daydreams");
        setSoundButtonStates();
        // The daily quest popup is built once here but kept inactive; showDailyQuest fills its
        // text and activates it, and closeDailyQuestPopup hides it.
        _dailyQuestPopup = _director.getCCBReader().readFileAsScene("objects/DailyQuestPopup.ccb",true);
        _dailyQuestPopup.useWorldCamera = false;
        _dailyQuestPopup.setZOrder(Constants.ZINDEX_POPUP);
        _dailyQuestPopup.setActive(false);
        addObject(_dailyQuestPopup);

        super.init();
        // Must be called after super.init (which calls menu setActive)
        discLabel.scaleToFitButton(discButton,45);
        addLabel.scaleToFitButton(addButton);
    }

    /**
     * Builds the full-window dimming layer lazily. Every popup path checks it for null first, and
     * since it swallows touches, the menu under a popup cannot be pressed.
     */
    private void initBlackScreen(){
        _blackScreen = new ColorLayer(new Color(0,0,0,1),_director.getWindowWidth(), _director.getWindowHeight());
        _blackScreen.useWorldCamera = false;
        _blackScreen.setAnchorPoint(0,0);
        _blackScreen.setZOrder(111);
        _blackScreen.setActive(false);
        _blackScreen.setSwallowsTouches(true);
        addObject(_blackScreen);
    }

    /**
     * Dims the screen and adds the like popup centred in UI coordinates; a new popup sprite is
     * read from file on every call.
     */
    private void showLikePopup(){
        if(_blackScreen==null)
            initBlackScreen();
        _blackScreen.runAction(new ActionFadeTo(0.7f,0.2f));
        _blackScreen.setActive(true);
        _likePopup = _director.getCCBReader().readFile("objects/FacebookPopup.ccb");
        _likePopup.useWorldCamera = false;
        _likePopup.setPosition(_director.getWindowWidth() / 2.0f * _uiCamera.getScale(), _director.getWindowHeight() / 2.0f * _uiCamera.getScale());
        _likePopup.setZOrder(Constants.ZINDEX_POPUP);
        addObject(_likePopup);

        Label likeTitle = ((Label)_likePopup.getChildByName("likeTItle"));
        // Title and description are shrunk to their parent's width minus 50 and 40 pixels, so
        // longer localized texts fit inside the frame.
        likeTitle.scaleToMaxWidth(likeTitle.getParent().getWidth()-50);
        Label likeText = ((Label)_likePopup.getChildByName("likeDescription"));
        likeText.scaleToMaxWidth(likeText.getParent().getWidth() - 40);
    }

    /**
     * Same as showLikePopup, but for the other page's popup file; it is stored in _likePopup too,
     * so closeLikePopup closes it.
     */
    private void showLikeProdigyPopup(){
        if(_blackScreen==null)
            initBlackScreen();
        _blackScreen.runAction(new ActionFadeTo(0.7f,0.2f));
        _blackScreen.setActive(true);
        _likePopup = _director.getCCBReader().readFile("objects/FacebookProdigyPopup.ccb");
        _likePopup.useWorldCamera = false;
        _likePopup.setPosition(_director.getWindowWidth() / 2.0f * _uiCamera.getScale(), _director.getWindowHeight() / 2.0f * _uiCamera.getScale());
        _likePopup.setZOrder(Constants.ZINDEX_POPUP);
        addObject(_likePopup);

        Label likeTitle = ((Label)_likePopup.getChildByName("likeTItle"));
        likeTitle.scaleToMaxWidth(likeTitle.getParent().getWidth()-50);
        Label likeText = ((Label)_likePopup.getChildByName("likeDescription"));
        likeText.scaleToMaxWidth(likeText.getParent().getWidth() - 40);
    }

    /**
     * Shows the disc stored in lastWonDiscIndex, so callers must set that index before calling:
     * its name, stamp image and color.
     */
    private void showRewardPopup(){
        if(_blackScreen==null)
            initBlackScreen();
        _blackScreen.runAction(new ActionFadeTo(0.7f,0.2f));
        _blackScreen.setActive(true);
        _rewardPopup = _director.getCCBReader().readFile("objects/RewardPopup.ccb");
        _rewardPopup.useWorldCamera = false;
        _rewardPopup.setPosition(_director.getWindowWidth() / 2.0f * _uiCamera.getScale(), _director.getWindowHeight() / 2.0f * _uiCamera.getScale());
        _rewardPopup.setZOrder(Constants.ZINDEX_POPUP);
        addObject(_rewardPopup);

        Label likeTitle = ((Label)_rewardPopup.getChildByName("likeTItle"));
        likeTitle.scaleToMaxWidth(likeTitle.getParent().getWidth()-50);
        Label name = ((Label)_rewardPopup.getChildByName("rewardName"));
        DiscInstance lastWonDisc = _director.getDataManager().getDisc(_director.getPersistentData().lastWonDiscIndex);
        name.setText(lastWonDisc.name);
        _rewardPopup.getChildByName("discImage").setRegion( _director.getAtlasManager().findRegion(lastWonDisc.stampImage));
        _rewardPopup.getChildByName("discBase").setColor(lastWonDisc.getColor());
    }

    /**
     * Marks the page as liked and saves before opening it, so the popup is not offered again. The
     * app scheme URI is tried first, and the browser URL only when openURI returns false.
     */
    private void likeOnFacebook(String whoToLike){
        String facebookAppURL; // Use fb:// to open application
        String facebookBrowserURL; // Use https:// to open browser
        if(whoToLike.equals("prodigy")) {
            facebookAppURL = "fb://profile/1000000000000002";
            facebookBrowserURL = "https://partner-page.example/";
            _director.getPersistentData().likedProdigyOnFacebook = true;
            _director.getPersistentData().saveGameFile();
        } else {
            facebookAppURL = "fb://profile/1000000000000001";
            facebookBrowserURL = "https://community-page.example/groups/1000000000000001/";
            _director.getPersistentData().likedUsOnFacebook = true;
            _director.getPersistentData().saveGameFile();
        }
        boolean pageWasOpened = Gdx.net.openURI(facebookAppURL);
        if(!pageWasOpened){
            Gdx.net.openURI(facebookBrowserURL);
        }
        closeLikePopup();
        // After a one second delay, so the like popup has faded, a random disc is granted, saved,
        // the cards are refreshed, the collection achievement is updated and the reward popup is
        // shown.
        _menuRoot.runAction(new ActionSequence(new ActionDelay(1.0f),new ActionCall(_menuRoot){
            @Override
            public void call(PhysicsSprite s) {
                int rewardDiscId = _director.getDataManager().getRandomDisc().id;
                _director.getPersistentData().lastWonDiscIndex = rewardDiscId;
                if(_director.getPersistentData().ownedDiscs.contains(rewardDiscId))
                    _director.getPersistentData().ownedDiscs.remove(rewardDiscId);
                _director.getPersistentData().ownedDiscs.add(rewardDiscId);
                _director.getPersistentData().saveGameFile();
                refreshDiscCardList();
                _director.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.DISCS_COLLECTED, _director.getPersistentData().ownedDiscs.size());
                showRewardPopup();
            }
        }));

    }

    /**
     * Hides the like popup and fades the dimming layer out; the layer is deactivated only when the
     * fade ends, so it keeps swallowing touches until then.
     */
    private void closeLikePopup(){
        if(_likePopup!=null) {
            _likePopup.setActive(false);
            _blackScreen.runAction(new ActionSequence(new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
                @Override
                public void call(PhysicsSprite target) {
                    _blackScreen.setActive(false);
                }
            }));
        }
    }

    /**
     * Same fade-out as closeLikePopup, for the reward popup; it does nothing while no reward popup
     * was ever shown.
     */
    private void closeRewardPopup(){
        if(_rewardPopup!=null) {
            _rewardPopup.setActive(false);
            _blackScreen.runAction(new ActionSequence(new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
                @Override
                public void call(PhysicsSprite target) {
                    _blackScreen.setActive(false);
                }
            }));
        }
    }


    /**
     * Same fade-out, for the popup that addDisc shows when every unlocked slot is full.
     */
    private void closeNoFreeSlotPopup(){
        if(_noFreeSlotPopup!=null) {
            _noFreeSlotPopup.setActive(false);
            _blackScreen.runAction(new ActionSequence(new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
                @Override
                public void call(PhysicsSprite target) {
                    _blackScreen.setActive(false);
                }
            }));
        }
    }

    /**
     * Same fade-out, for the popup that selectBagDisc shows when the bag is empty.
     */
    private void closeAddDiscPopup(){
        if(_addDiscPopup!=null) {
            _addDiscPopup.setActive(false);
            _blackScreen.runAction(new ActionSequence(new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
                @Override
                public void call(PhysicsSprite target) {
                    _blackScreen.setActive(false);
                }
            }));
        }
    }

    /**
     * Same fade-out, for the daily quest popup. That popup is created in init, so this method
     * never skips it.
     */
    private void closeDailyQuestPopup(){
        if(_dailyQuestPopup!=null) {
            _dailyQuestPopup.setActive(false);
            _blackScreen.runAction(new ActionSequence(new ActionFadeTo(0, 0.2f), new ActionCall(_blackScreen) {
                @Override
                public void call(PhysicsSprite target) {
                    _blackScreen.setActive(false);
                }
            }));
        }
    }

    @Override
    public void update(float dt)
    {
        super.update(dt);
    }

    @Override
    protected void firstUpdate() {
        super.firstUpdate();
    }

    /**
     * Builds the course list only once per scene. It holds the sorted built-in courses, then the
     * named player courses, then a final "new course" card.
     */
    private void prepareCourseScrollList(MenuScene thisScene){
        if(!_courseListLoaded) {

            ArrayList<PhysicsSprite> courses = new ArrayList<PhysicsSprite>();

            // Sorting course list
            _courses.addAll(_director.getDataManager().getCourseDictionary().values());
            // Orders by ascending index; equal indexes compare as 0, so the relative order of ties
            // is left to the sort.
            Collections.sort(_courses, new Comparator<Course>() {
                @Override
                public int compare(Course a, Course b) {
                    return a.index > b.index ? 1 : a.index < b.index ? -1 : 0;
                }
            });

            // One snapshot creator is shared by all polaroids so each course map is rendered into
            // a 208 by 169 region.
            MapSnapshotCreator creator = new MapSnapshotCreator(_director.getAtlasManager(), _director.getCCBReader());
            for (Course course : _courses) {
                courses.add(createPolaroid(course, creator));
            }
            /// Create scroll list sprite for player courses also
            for (Course course : _director.getPersistentData().playerCourses) {

                if (course.name != null && course.getHole(0)!=null && course.getHole(0)!=null)
                    courses.add(createPolaroid(course, creator));
            }

            // Add item for creating a new course
            PhysicsSprite sprite = _director.getCCBReader().readFile("objects/CourseNewPolaroid.ccb");
            sprite.setFilterMode(Texture.TextureFilter.Linear);
            // The "new course" card is the last item, so any index past all courses means no
            // course is selected (see itemSelected).
            courses.add(sprite);

            int courseIndex = 0;

            _courseScrollList = (ScrollList)_menuRoot.getChildByName("level").getChildByName("levelScrolllist");
            _courseScrollList.listener = thisScene;
            _courseScrollList.distanceBetweenItems = 230;
            // Items are visible up to half the window width minus 20. With a 1280 wide window that
            // is 620, and fading starts at 540.
            _courseScrollList.distanceItemVisible =_director.getWindowWidth()*0.5f-20;
            _courseScrollList.fadingMaxDistance = _courseScrollList.distanceItemVisible;
            _courseScrollList.fadingMinDistance = _courseScrollList.distanceItemVisible-80;
            _courseScrollList.setItems(courses);
            _courseScrollList.setCurrentItem(courseIndex);
            // The first built-in course starts selected, matching setCurrentItem(0) above.
            _selectedCourse = _courses.get(courseIndex);
            _courseListLoaded = true;
        }
    }

    /**
     * Builds one course card. Without an image it shows name, high score and a map snapshot; with
     * an image it is just that atlas region.
     */
    private PhysicsSprite createPolaroid(Course course, MapSnapshotCreator creator){
        // If course does not have image select snapshot
        PhysicsSprite sprite;
        if(course.imageName==null) {
            sprite = _director.getCCBReader().readFile("objects/CoursePolaroid.ccb");
            Label courseName = ((Label)sprite.getChildByName("courseName"));
            courseName.setLocalizationKey(null);
            courseName.setText(course.name);
            Label highscore = ((Label)sprite.getChildByName("highscore"));
            highscore.setLocalizationKey(null);

            // Scores at or above 1000 show "N/A". Otherwise a positive score gets a plus sign: 2
            // shows ": +2", 0 shows ": 0", -3 shows ": -3".
            if(course.highScore<1000) {
                String highscoreText = _director.getLocalizationManager().getString("highscore");
                if(course.highScore<=0){
                    highscoreText+=": ";
                } else {
                    highscoreText+=": +";
                }
                highscore.setText(highscoreText+Math.round(course.highScore));
            } else {
                highscore.setText(_director.getLocalizationManager().getString("highscore")+": N/A");
            }
            // Built-in courses load their first hole's map by file name, while user-generated
            // courses use the map held in the hole itself.
            TileMap map = _director.getDataManager().getMap(course.getHole(0).mapFileName);
            if(course.userGenerated)
                map = course.getHole(0).map;
            // Create snapshot of map
            sprite.getChildByName("polaroid").setZOrder(1);
            PhysicsSprite snapshot = sprite.getChildByName("image");
            // If the snapshot cannot be made, the image child keeps its region from the CCB file.
            TextureRegion region = creator.createSnapshot(map,208,169,true);
            if(region!=null)
                snapshot.setRegion(region);
            snapshot.setZOrder(0);
            snapshot.setPosition(0,22);
            sprite.addChild(snapshot);

            // Built-in cards hide the edit button. User cards keep it but disabled until
            // itemSelected enables it on the centred card.
            if(!course.userGenerated){
                Button editButton = (Button)sprite.getChildByName("editButton");
                editButton.setActive(false);
            } else {
                Button editButton = (Button)sprite.getChildByName("editButton");
                editButton.setEnabled(false);
            }
        }else{
            sprite = new PhysicsSprite(_director.getAtlasManager().findRegion(course.imageName));
        }
        sprite.setFilterMode(Texture.TextureFilter.Linear);
        return sprite;
    }

    /**
     * Configures the disc list once per scene, with this scene as listener and provider, so cards
     * are made on demand by getItem.
     */
    private void prepareDiscScrollList(MenuScene thisScene){
        if(!_discListLoaded) {
            _discScrollList = (ScrollList) _menuRoot.getChildByName("bag").getChildByName("discScrolllist");
            _discScrollList.listener = thisScene;
            _discScrollList.distanceBetweenItems = 100;
            _discScrollList.itemScaleFactor = 0.8f;
            // Unlike the course list, this distance is scaled by the UI camera and widened by 20,
            // so cards fade out just beyond the screen edge.
            _discScrollList.distanceItemVisible = _director.getWindowWidth()*_uiCamera.getScale() * 0.5f + 20;
            _discScrollList.fadingMaxDistance = _discScrollList.distanceItemVisible;
            _discScrollList.fadingMinDistance = _discScrollList.distanceItemVisible - 50;
            _discScrollList.setProvider(thisScene);
            _discScrollList.setCurrentItem(0,true);

            // Pre-reads up to 7 card sprites into the pool, so the first scroll through the bag
            // does not read the card file again and again.
            float cacheCards = Math.min(_director.getDataManager().getDiscList().size(), 7);
            for(int i=0;i<cacheCards;i++){
                PhysicsSprite cardSprite = _director.getCCBReader().readFile("objects/DiscCard2.ccb");
                _usedSprites.add(cardSprite);
            }

            _discListLoaded = true;
        }
    }

    @Override
    public void finish()
    {
        // Pairs with registerAtlas in init.
        _director.getAtlasManager().unregisterAtlas("gameart");
    }

    /**
     * Handles every button name from the menu layout; super.inputEvent runs first, even while
     * input is ignored below.
     */
    @Override
    public void inputEvent(String input, IControl button)
    {
        super.inputEvent(input, button);
        final PersistentData pd = _director.getPersistentData();

        // Ignore all events while loading is not done or when menu is moving
        if(!_loadingReady || _menuMoving)
            return;

        // Every accepted input plays the button sound and logs an analytics event carrying the
        // button name.
        _director.getAudioManager().playAudioEvent("buttonDown");
        Logger.log("Button selected: "+input);
        _director.getAnalyticsManager().logEvent("mainmenu:button:"+input);
        // Each start button stores the player count, builds the course list if needed and opens
        // the level menu.
        if(input.equals("start1P")){
            _players = 1;
            prepareCourseScrollList(this);
            enterMenu("level");
        }else if(input.equals("start2P")){
            _players = 2;
            prepareCourseScrollList(this);
            enterMenu("level");
        }else if(input.equals("start3P")){
            _players = 3;
            prepareCourseScrollList(this);
            enterMenu("level");
        }else if(input.equals("start4P")){
            _players = 4;
            prepareCourseScrollList(this);
            enterMenu("level");
        }else if(input.equals("openSettings")){
            enterMenu("settings");
        }else if(input.equals("openFacebook")){
            // Opens the page in its app through the app scheme, and falls back to the browser URL
            // when openURI reports failure.
            String facebookAppURL = "fb://profile/1000000000000001";
            String facebookBrowserURL = "https://community-page.example/groups/1000000000000001/";
            boolean pageWasOpened = Gdx.net.openURI(facebookAppURL);
            if(!pageWasOpened){
                Gdx.net.openURI(facebookBrowserURL);
            }
        }else if(input.equals("openStore")){
            enterMenu("iap");
        }else if(input.equals("back")){
            enterPreviousMenu();
        }else if(input.equals("backFromCharacterSelection")){
            // Before leaving character selection, any slot showing a locked character is reset to
            // its default character.
            dontUseLockedCharacters();
            enterPreviousMenu();
        }else if(input.equals("likeOnFacebook")){
            likeOnFacebook("us");
        }else if(input.equals("likeProdigyOnFacebook")){
            likeOnFacebook("prodigy");
        }else if(input.equals("closePopup")){
            closeLikePopup();
            closeRewardPopup();
            closeDailyQuestPopup();

            closeNoFreeSlotPopup();
            closeAddDiscPopup();
        }else if(input.equals("play")){
            if(_selectedCourse!=null){
                // Make sure user is not using characters he has not unlocked
                dontUseLockedCharacters();
                if(!selectBagDisc())
                    return;

                // Initialize persistent data for this new game, remove editor data
                _director.getPersistentData().newGame(_players, _selectedCourse);
                // Editor fields are cleared so the game scene treats this as a normal course, not
                // an editor test run.
                _director.getPersistentData().editorCourse = null;
                _director.getPersistentData().editorMap = null;
                enterScene(new GameScene(), SceneDirector.FadeType.BLACK);
            }else{
                Logger.log("No course selected");
            }
        }else if(input.equals("openBag")){
            prepareDiscScrollList(this);
            enterMenu("bag");
        }else if(input.equals("openMapEditor")){
            if(_selectedCourse==null){
                Logger.log("No course selected");
            }else{
                // The editor gets the selected course, no prebuilt map and hole 0 as its starting
                // point.
                _director.getPersistentData().editorCourse = _selectedCourse;
                _director.getPersistentData().editorMap = null;
                _director.getPersistentData().currentHoleIndex = 0;
                enterScene(new EditorScene(), SceneDirector.FadeType.BLACK);
            }
        }else if(input.equals("addNewCourse")){
            // A null editor course, with no map, hands the editor nothing to start from.
            _director.getPersistentData().editorCourse = null;
            _director.getPersistentData().editorMap = null;
            _director.getPersistentData().currentHoleIndex = 0;
            enterScene(new EditorScene(), SceneDirector.FadeType.BLACK);
        }else if(input.equals("toggleSfx")){
            // The on and off buttons swap, so only the one matching the new state is active and
            // visible, and then the mute flag is flipped.
            boolean sfxMute = _director.getAudioManager().getEffectMute();
            if(!sfxMute){
                Button sfxOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOnButton");
                sfxOnButton.setActive(false);
                sfxOnButton.visible = false;
                Button sfxOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOffButton");
                sfxOffButton.setActive(true);
                sfxOffButton.visible = true;
                _director.getAudioManager().setEffectMute(true);
            } else {

                Button sfxOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOnButton");
                sfxOnButton.setActive(true);
                sfxOnButton.visible = true;
                Button sfxOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOffButton");
                sfxOffButton.setActive(false);
                sfxOffButton.visible = false;
                _director.getAudioManager().setEffectMute(false);
            }
        }else if(input.equals("toggleMusic")){


            boolean musicMute = _director.getAudioManager().getMusicMute();
            if(!musicMute){
                Button musicOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOnButton");
                musicOnButton.setActive(false);
                musicOnButton.visible = false;
                Button musicOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOffButton");
                musicOffButton.setActive(true);
                musicOffButton.visible = true;
                _director.getAudioManager().setMusicMute(true);
            } else {

                Button musicOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOnButton");
                musicOnButton.setActive(true);
                musicOnButton.visible = true;
                Button musicOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOffButton");
                musicOffButton.setActive(false);
                musicOffButton.visible = false;
                _director.getAudioManager().setMusicMute(false);
            }
        }else if(input.equals("openAchievements")){
            _director.getSocialManager().openAchievementWindow();
        }else if(input.equals("openCharacterSelection")){
            enterMenu("characterSelection");
            hideExtraArrows(1);
            // Initialize characters to proper sprites
            _characterToChange = 1;
            // Each of the four character images shows the region named by that player's selected
            // character string.
            PhysicsSprite character1P = _menuRoot.getChildByName("character1P");
            character1P.setRegion(_director.getAtlasManager().findRegion(pd.selectedCharacters[0]));
            PhysicsSprite character2P = _menuRoot.getChildByName("character2P");
            character2P.setRegion(_director.getAtlasManager().findRegion(pd.selectedCharacters[1]));
            PhysicsSprite character3P = _menuRoot.getChildByName("character3P");
            character3P.setRegion(_director.getAtlasManager().findRegion(pd.selectedCharacters[2]));
            PhysicsSprite character4P = _menuRoot.getChildByName("character4P");
            character4P.setRegion(_director.getAtlasManager().findRegion(pd.selectedCharacters[3]));

            //Initialize names
            setPlayerNames();
            showOrHideUnlockButtons();
        }else if(input.equals("choose1P")){
            _characterToChange = 1;
            hideExtraArrows(1);
        }else if(input.equals("choose2P")){
            _characterToChange = 2;
            hideExtraArrows(2);
        }else if(input.equals("choose3P")){
            _characterToChange = 3;
            hideExtraArrows(3);
        }else if(input.equals("choose4P")){
            _characterToChange = 4;
            hideExtraArrows(4);
        }
        else if(input.equals("changeCharacterLeft")){
            Logger.log("Change character left");
            if(_characterToChange==1){
                findNextCharacterSprite(1,-1);
            }else if(_characterToChange==2){
                findNextCharacterSprite(2,-1);
            }else if(_characterToChange==3){
                findNextCharacterSprite(3,-1);
            }else if(_characterToChange==4){
                findNextCharacterSprite(4,-1);
            }
            setPlayerNames();
            showOrHideUnlockButtons();
        }
        else if(input.equals("changeCharacterRight")){
            Logger.log("Change character right");
            if(_characterToChange==1){
                findNextCharacterSprite(1,1);
            }else if(_characterToChange==2){
                findNextCharacterSprite(2,1);
            }else if(_characterToChange==3){
                findNextCharacterSprite(3,1);
            }else if(_characterToChange==4){
                findNextCharacterSprite(4,1);
            }
            setPlayerNames();
            showOrHideUnlockButtons();
        }
        else if(input.equals("showDailyQuest")){
            if(_blackScreen==null){
                initBlackScreen();
            }
            // The three branches cover every quest state. The reward is given only once, because
            // rewardCollected is set before giveRandomDisc saves the file.
            if(_dq.isCompleted() && !_dq.isRewardCollected()){
                Label title = (Label)_dailyQuestPopup.getChildByName("dailyQuestTitle");
                title.setText(_director.getLocalizationManager().getString("daily_quest_done"));
                title.scaleToMaxWidth(title.getParent().getWidth() - 50);
                _dq.setRewardCollected(true);
                giveRandomDisc();
                Label description = (Label)_dailyQuestPopup.getChildByName("questDescription");
                DiscInstance lastWonDisc = _director.getDataManager().getDisc(_director.getPersistentData().lastWonDiscIndex);
                description.setText(_director.getLocalizationManager().getString("reward") + ": "+ lastWonDisc.name);
            } else if(!_dq.isCompleted()) {
                Label title = (Label)_dailyQuestPopup.getChildByName("dailyQuestTitle");
                title.setText(_director.getLocalizationManager().getString("daily_quest"));
                title.scaleToMaxWidth(title.getParent().getWidth() - 50);
                Label description = (Label)_dailyQuestPopup.getChildByName("questDescription");
                description.setText(_dq.getDescription());
            } else if(_dq.isCompleted() && _dq.isRewardCollected()) {
                Label title = (Label)_dailyQuestPopup.getChildByName("dailyQuestTitle");
                title.setText(_director.getLocalizationManager().getString("no_quest_available"));
                title.scaleToMaxWidth(title.getParent().getWidth() - 50);
                Label description = (Label)_dailyQuestPopup.getChildByName("questDescription");
                description.setText(_director.getLocalizationManager().getString("new_quest_tomorro"));
            }
            // The popup is dimmed less (0.5) than the other popups (0.7).
            _blackScreen.runAction(new ActionFadeTo(0.5f, 0.2f));
            _blackScreen.setActive(true);
            _dailyQuestPopup.setActive(true);
        }
        else if(input.equals("addDisc")){
            Button addButton = (Button)_menuRoot.getChildByName("bag").getChildByName("addButton");
            // The add button is disabled first. It stays disabled when the disc is already in the
            // bag or has just been added, and is enabled again only when no slot is free.
            addButton.setEnabled(false);
            boolean sameDiscTwice = false;
            for(int j=0;j<pd.playerBag.length;j++){
                if (pd.playerBag[j] == _selectedDisc.id) {
                    sameDiscTwice = true;
                }
            }
            if(!sameDiscTwice) {
                // Show disc in first free unlocked slot
                boolean emptySlotFound = false;
                // Fills the first slot that is both empty and unlocked. For example, with bag
                // [5,0,0,0] and slot 2 unlocked, the disc goes to slot 2.
                for(int i=0;i<pd.playerBag.length;i++) {
                    if (pd.playerBag[i]==0 && pd.unlockedBagSlots[i]) {
                        String miniDiscName = "slot"+(i+1)+"Disc";
                        PhysicsSprite miniDisc = _menuRoot.getChildByName("bag").getChildByName(miniDiscName);
                        miniDisc.setActive(true);
                        Color color = _selectedDisc.getColor();
                        miniDisc.setColor(color.r,color.g,color.b,color.a);
                        emptySlotFound = true;
                        Label discName = (Label)_menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"DiscName");
                        discName.setText(_selectedDisc.type.name);
                        _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Button").setActive(true);
                        _menuRoot.getChildByName("bag").getChildByName("slot"+(i+1)+"Text").setActive(true);

                        _selectedDiscCard.getChildByName("checkMark").setActive(true);
                        // The bag stores disc ids, with 0 for an empty slot, and is saved right
                        // away.
                        pd.playerBag[i]=_selectedDisc.id;
                        pd.saveGameFile();
                        break;
                    }
                }
                if(!emptySlotFound){
                    if(_blackScreen==null)
                        initBlackScreen();
                    _blackScreen.runAction(new ActionFadeTo(0.7f,0.2f));
                    _blackScreen.setActive(true);
                    _noFreeSlotPopup = _director.getCCBReader().readFile("objects/NoFreeSlotPopup.ccb");
                    _noFreeSlotPopup.useWorldCamera = false;
                    _noFreeSlotPopup.setPosition(_director.getWindowWidth() / 2.0f * _uiCamera.getScale(), _director.getWindowHeight() / 2.0f * _uiCamera.getScale());
                    _noFreeSlotPopup.setZOrder(Constants.ZINDEX_POPUP);
                    addObject(_noFreeSlotPopup);
                    addButton.setEnabled(true);
                }
            }
        }else if(input.equals("bagSlot1Pressed")){
            removeDisc(1);
        }else if(input.equals("bagSlot2Pressed")){
            removeDisc(2);
        }else if(input.equals("bagSlot3Pressed")){
            // Slots 3 and 4 can be locked: pressing a locked one requests an ad, and adFinished
            // unlocks the slot when the ad completes.
            if(!pd.unlockedBagSlots[2]){
                // Open reward here
                _director.getAdManager().showAd("UnlockSlot3");
            } else {
                removeDisc(3);
            }
        }else if(input.equals("bagSlot4Pressed")){
            if(!pd.unlockedBagSlots[3]){
                // Open reward here
                _director.getAdManager().showAd("UnlockSlot4");
            } else {
                removeDisc(4);
            }
        }else if(input.equals("watchAd")){
            // Run ad here
            _director.getAdManager().showAd("IAPShopRandomDisc");
        }else if(input.equals("unlock1P")){
            _director.getAdManager().showAd("Character1P");
        }else if(input.equals("unlock2P")){
            _director.getAdManager().showAd("Character2P");
        }else if(input.equals("unlock3P")){
            _director.getAdManager().showAd("Character3P");
        }else if(input.equals("unlock4P")){
            _director.getAdManager().showAd("Character4P");
        }
    }

    /**
     * Grants a random disc: stores its id in lastWonDiscIndex for the reward text, records it as
     * owned, saves, updates the collection achievement and rebuilds the disc cards.
     */
    private void giveRandomDisc(){
        int rewardDiscId = _director.getDataManager().getRandomDisc().id;
        _director.getPersistentData().lastWonDiscIndex = rewardDiscId;
        if(_director.getPersistentData().ownedDiscs.contains(rewardDiscId))
            _director.getPersistentData().ownedDiscs.remove(rewardDiscId);
        _director.getPersistentData().ownedDiscs.add(rewardDiscId);
        _director.getPersistentData().saveGameFile();
        _director.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.DISCS_COLLECTED, _director.getPersistentData().ownedDiscs.size());
        refreshDiscCardList();
    }

    /**
     * Called when an ad ends; nothing is granted unless finished is true. The reward key is the
     * one passed to showAd.
     */
    @Override
    public void adFinished(String rewardItemKey, boolean finished) {
        if(finished){
            final PersistentData pd = _director.getPersistentData();
            if(rewardItemKey.equals("UnlockSlot3")){
                // show slot 3 as opened
                openBagSlot(3);
            }
            else if(rewardItemKey.equals("UnlockSlot4")){
                // show slot 4 as opened
                openBagSlot(4);
            }
            else if(rewardItemKey.equals("Character1P")){
                // Find first available slot in unlocked characters and move selected character there
                openNewCharacter(0);
            }
            else if(rewardItemKey.equals("Character2P")){
                // Find first available slot in unlocked characters and move selected character there
                openNewCharacter(1);
            }else if(rewardItemKey.equals("Character3P")){
                // Find first available slot in unlocked characters and move selected character there
                openNewCharacter(2);
            }else if(rewardItemKey.equals("Character4P")){
                // Find first available slot in unlocked characters and move selected character there
                openNewCharacter(3);
            } else if(rewardItemKey.equals("IAPShopRandomDisc")) {
                // Show disc wow-screen
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        refreshDiscCardList();
                        showRewardPopup();
                    }
                });
            }
            else if(rewardItemKey.equals("RepairDisc")) {
                if(_discToRepair==null){
                    Logger.logWarning("#Warning: No disc to repair");
                }
                // Health is restored and saved at once, while the card refresh is deferred to the
                // render thread.
                _discToRepair.setFullHealth();
                pd.saveGameFile();
                // Refresh disc repair state
                final int scrollIndex = _discScrollList.getCurrentItem();
                Gdx.app.postRunnable(new Runnable() {
                    @Override
                    public void run() {
                        refreshDiscCardList();
                        _discScrollList.setCurrentItem(scrollIndex,true);
                    }
                });
            }
        }
    }

    /**
     * Replaces each selected character that is not in unlockedCharacters with the slot's default:
     * slot 0 catrina, 1 jeremy, 2 seppo, 3 will.
     */
    private void dontUseLockedCharacters(){
        final PersistentData pd = _director.getPersistentData();
        for(int i=0;i<pd.selectedCharacters.length;i++){
            boolean characterUnlocked = false;
            for(int j=0;j<pd.unlockedCharacters.length;j++){
                if(pd.selectedCharacters[i].equals(pd.unlockedCharacters[j])){
                    characterUnlocked = true;
                    break;
                }
            }
            if(!characterUnlocked){
                // Change to original names as base
                String name = "catrina_whole";
                if(i==1)
                    name = "jeremy_whole";
                else if(i==2)
                    name = "seppo_whole";
                else if(i==3)
                    name = "will_whole";
                pd.selectedCharacters[i] = name;
            }
        }
    }

    /**
     * Unlocks the character shown for player slot fromSlot by writing it into the first empty
     * string entry of unlockedCharacters; with no empty entry nothing is added, but the file is
     * still saved.
     */
    private void openNewCharacter(int fromSlot){
        final PersistentData pd = _director.getPersistentData();
        for(int i=0;i<pd.unlockedCharacters.length;i++){
            if(pd.unlockedCharacters[i].equals("")){
                pd.unlockedCharacters[i]=pd.selectedCharacters[fromSlot];
                break;
            }
        }
        _director.getPersistentData().saveGameFile();
        // Move locks out of screen
        showOrHideUnlockButtons();
        setPlayerNames();
    }

    /**
     * For each of the four players, a locked character is drawn black with its unlock button and
     * text shown; an unlocked one is drawn white, its button scaled to 0 and its text made
     * transparent.
     */
    private void showOrHideUnlockButtons(){
        final PersistentData pd = _director.getPersistentData();
        for(int j=0;j<4;j++){
            boolean characterUnlocked = false;
            for(int i=0;i<pd.unlockedCharacters.length;i++){
                if(pd.unlockedCharacters[i].equals(pd.selectedCharacters[j])){
                    characterUnlocked = true;
                    break;
                }
            }
            int buttonNumber = j+1;
            PhysicsSprite unlockButton =  _menuRoot.getChildByName("unlock"+buttonNumber+"P");
            PhysicsSprite characterImage =  _menuRoot.getChildByName("character"+buttonNumber+"P");
            Label unlockText = (Label)_menuRoot.getChildByName("unlockText"+buttonNumber+"P");
            if(characterUnlocked) {
                unlockButton.setScale(0);
                characterImage.setColor(Color.WHITE);
                unlockText.setColor(1,1,1,0);
            }else{
                unlockButton.setScale(1);
                characterImage.setColor(Color.BLACK);
                unlockText.setColor(1, 1, 1, 1);
            }
        }
    }

    /**
     * Maps each of the 13 character names to the entry of Constants.playerNames at the same
     * position as in findNextCharacterSprite. An unknown name leaves the label as it was, and
     * locked characters show "???".
     */
    private void setPlayerNames(){
        final PersistentData pd = _director.getPersistentData();
        for(int i=1;i<5;i++){
            Label name = (Label)_menuRoot.getChildByName("name"+i+"P");
            if(pd.selectedCharacters[i-1].equals("catrina_whole")){
                name.setText(Constants.playerNames[0]);
            } else if(pd.selectedCharacters[i-1].equals("jeremy_whole")){
                name.setText(Constants.playerNames[1]);
            } else if(pd.selectedCharacters[i-1].equals("seppo_whole")){
                name.setText(Constants.playerNames[2]);
            } else if(pd.selectedCharacters[i-1].equals("will_whole")){
                name.setText(Constants.playerNames[3]);
            } else if(pd.selectedCharacters[i-1].equals("chicken_whole")){
                name.setText(Constants.playerNames[4]);
            } else if(pd.selectedCharacters[i-1].equals("panda_whole")){
                name.setText(Constants.playerNames[5]);
            } else if(pd.selectedCharacters[i-1].equals("zombie_whole")){
                name.setText(Constants.playerNames[6]);
            } else if(pd.selectedCharacters[i-1].equals("astronaut_whole")){
                name.setText(Constants.playerNames[7]);
            } else if(pd.selectedCharacters[i-1].equals("cale_whole")){
                name.setText(Constants.playerNames[8]);
            } else if(pd.selectedCharacters[i-1].equals("manabu_whole")){
                name.setText(Constants.playerNames[9]);
            } else if(pd.selectedCharacters[i-1].equals("martin_whole")){
                name.setText(Constants.playerNames[10]);
            } else if(pd.selectedCharacters[i-1].equals("marvin_whole")){
                name.setText(Constants.playerNames[11]);
            } else if(pd.selectedCharacters[i-1].equals("paul_whole")){
                name.setText(Constants.playerNames[12]);
            }
            boolean characterUnlocked = false;
            for(int j=0;j<pd.unlockedCharacters.length;j++){
                if(pd.unlockedCharacters[j].equals(pd.selectedCharacters[i-1])){
                    characterUnlocked = true;
                    break;
                }
            }
            if(!characterUnlocked){
                name.setText("???");
            }
        }
    }

    /**
     * Steps one place through the fixed list of 13 characters and wraps at both ends. From index 0
     * going left, -1 becomes 13 - 1 = 12; from index 12 going right, 13 becomes 0.
     */
    private void findNextCharacterSprite(int playerNumber, int direction){
        PersistentData pd = _director.getPersistentData();
        String[] characterNames = {"catrina_whole","jeremy_whole","seppo_whole","will_whole","chicken_whole","panda_whole","zombie_whole","astronaut_whole","cale_whole","manabu_whole","martin_whole","marvin_whole","paul_whole"};
        int selectedCharacterIndex = 0;
        for(int i=0;i<characterNames.length;i++){
            // A name not in the list leaves the index at 0, so stepping starts from the first
            // character.
            if(characterNames[i].equals(pd.selectedCharacters[playerNumber-1]))
                selectedCharacterIndex = i;
        }
        int nextCharacter = selectedCharacterIndex+direction;
        if(nextCharacter<0){
            nextCharacter = characterNames.length+direction;
        } else if(nextCharacter>=characterNames.length){
            nextCharacter = 0;
        }
        PhysicsSprite characterImage = _menuRoot.getChildByName("character"+playerNumber+"P");
        characterImage.setRegion(_director.getAtlasManager().findRegion(characterNames[nextCharacter]));
        // The new choice is saved at once, even when that character is still locked;
        // dontUseLockedCharacters replaces it before a game starts.
        pd.selectedCharacters[playerNumber-1] = characterNames[nextCharacter];
        pd.saveGameFile();
    }

    /**
     * Shows the arrows only for the given player (1 to 4) by scaling the others to 0, and gives
     * that player the selected glow; any other value changes nothing.
     */
    private void hideExtraArrows(int characterIndex){
        Button arrowLeft1P = (Button)_menuRoot.getChildByName("arrowLeft1P");
        Button arrowRight1P = (Button)_menuRoot.getChildByName("arrowRight1P");
        Button arrowLeft2P = (Button)_menuRoot.getChildByName("arrowLeft2P");
        Button arrowRight2P = (Button)_menuRoot.getChildByName("arrowRight2P");
        Button arrowLeft3P = (Button)_menuRoot.getChildByName("arrowLeft3P");
        Button arrowRight3P = (Button)_menuRoot.getChildByName("arrowRight3P");
        Button arrowLeft4P = (Button)_menuRoot.getChildByName("arrowLeft4P");
        Button arrowRight4P = (Button)_menuRoot.getChildByName("arrowRight4P");
        PhysicsSprite glow1P = _menuRoot.getChildByName("glow1P");
        PhysicsSprite glow2P = _menuRoot.getChildByName("glow2P");
        PhysicsSprite glow3P = _menuRoot.getChildByName("glow3P");
        PhysicsSprite glow4P = _menuRoot.getChildByName("glow4P");

        if(characterIndex==1) {
            arrowLeft1P.setScale(1);
            arrowRight1P.setScale(1);
            arrowLeft2P.setScale(0);
            arrowRight2P.setScale(0);
            arrowLeft3P.setScale(0);
            arrowRight3P.setScale(0);
            arrowLeft4P.setScale(0);
            arrowRight4P.setScale(0);
            glow1P.setRegion(_director.getAtlasManager().findRegion("Selected_glow"));
            glow2P.setRegion(_director.getAtlasManager().findRegion("2P_glow"));
            glow3P.setRegion(_director.getAtlasManager().findRegion("3P_glow"));
            glow4P.setRegion(_director.getAtlasManager().findRegion("4P_glow"));
        } else if(characterIndex==2) {
            arrowLeft1P.setScale(0);
            arrowRight1P.setScale(0);
            arrowLeft2P.setScale(1);
            arrowRight2P.setScale(1);
            arrowLeft3P.setScale(0);
            arrowRight3P.setScale(0);
            arrowLeft4P.setScale(0);
            arrowRight4P.setScale(0);
            glow1P.setRegion(_director.getAtlasManager().findRegion("1P_glow"));
            glow2P.setRegion(_director.getAtlasManager().findRegion("Selected_glow"));
            glow3P.setRegion(_director.getAtlasManager().findRegion("3P_glow"));
            glow4P.setRegion(_director.getAtlasManager().findRegion("4P_glow"));
        } else if(characterIndex==3) {
            arrowLeft1P.setScale(0);
            arrowRight1P.setScale(0);
            arrowLeft2P.setScale(0);
            arrowRight2P.setScale(0);
            arrowLeft3P.setScale(1);
            arrowRight3P.setScale(1);
            arrowLeft4P.setScale(0);
            arrowRight4P.setScale(0);
            glow1P.setRegion(_director.getAtlasManager().findRegion("1P_glow"));
            glow2P.setRegion(_director.getAtlasManager().findRegion("2P_glow"));
            glow3P.setRegion(_director.getAtlasManager().findRegion("Selected_glow"));
            glow4P.setRegion(_director.getAtlasManager().findRegion("4P_glow"));
        } else if(characterIndex==4) {
            arrowLeft1P.setScale(0);
            arrowRight1P.setScale(0);
            arrowLeft2P.setScale(0);
            arrowRight2P.setScale(0);
            arrowLeft3P.setScale(0);
            arrowRight3P.setScale(0);
            arrowLeft4P.setScale(1);
            arrowRight4P.setScale(1);
            glow1P.setRegion(_director.getAtlasManager().findRegion("1P_glow"));
            glow2P.setRegion(_director.getAtlasManager().findRegion("2P_glow"));
            glow3P.setRegion(_director.getAtlasManager().findRegion("3P_glow"));
            glow4P.setRegion(_director.getAtlasManager().findRegion("Selected_glow"));
        }
    }

    /**
     * Unlocks bag slot slotId (one-based) after an ad: hides the ad icon and leaves the slot
     * empty, with its disc, button and text inactive until addDisc fills it.
     */
    private void openBagSlot(int slotId){
        final PersistentData pd = _director.getPersistentData();
        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"AdIcon").setActive(false);
        Label label = ((Label)_menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Text"));
        label.setLocalizationKey(null);
        label.setText(_director.getLocalizationManager().getString("remove"));
        label.setActive(false);

        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Disc").visible = true;
        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Disc").setActive(false);
        Button button = (Button)_menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Button");
        button.setActive(false);
        // Button states should probably by checked in menu to ensure that right ones are displayed
        button.setNormalSprite(_director.getAtlasManager().findRegion("RemoveUp"));
        button.setSelectedSprite(_director.getAtlasManager().findRegion("RemoveDown"));
        // The unlock flag is stored at index slotId - 1 and saved, so the slot stays open in later
        // sessions.
        pd.unlockedBagSlots[slotId-1] = true;
        pd.saveGameFile();
    }

    /**
     * Empties bag slot slotId (one-based), saves, then refreshes the cards so the removed disc
     * loses its check mark.
     */
    private void removeDisc(int slotId){
        final PersistentData pd = _director.getPersistentData();
        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Disc").setActive(false);
        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Button").setActive(false);
        _menuRoot.getChildByName("bag").getChildByName("slot"+slotId+"Text").setActive(false);
        pd.playerBag[slotId-1] = 0;
        pd.saveGameFile();

        refreshDiscCardList();

        Button addButton = (Button)_menuRoot.getChildByName("bag").getChildByName("addButton");
        // The add button ends disabled if the selected disc is still in another slot, and enabled
        // otherwise; the break stops the enabling at the first match.
        for(int j=0;j<pd.playerBag.length;j++) {
            if (pd.playerBag[j] == _selectedDisc.id) {
                addButton.setEnabled(false);
                break;
            } else {
                addButton.setEnabled(true);
            }
        }
        // A broken disc, with health 0 or less, can never be added, whatever the bag holds.
        if(_selectedDisc.health<=0){
            addButton.setEnabled(false);
        }
    }

    /**
     * Syncs the settings buttons with the stored mute flags at start-up, using the same on and off
     * swap as the toggle inputs.
     */
    private void setSoundButtonStates(){
        boolean sfxMute = _director.getAudioManager().getEffectMute();
        if(sfxMute){
            Button sfxOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOnButton");
            sfxOnButton.setActive(false);
            sfxOnButton.visible = false;
            Button sfxOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOffButton");
            sfxOffButton.setActive(true);
            sfxOffButton.visible = true;
        } else {

            Button sfxOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOnButton");
            sfxOnButton.setActive(true);
            sfxOnButton.visible = true;
            Button sfxOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("sfxOffButton");
            sfxOffButton.setActive(false);
            sfxOffButton.visible = false;
        }

        boolean musicMute = _director.getAudioManager().getMusicMute();
        if(musicMute){
            Button musicOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOnButton");
            musicOnButton.setActive(false);
            musicOnButton.visible = false;
            Button musicOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOffButton");
            musicOffButton.setActive(true);
            musicOffButton.visible = true;
        } else {

            Button musicOnButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOnButton");
            musicOnButton.setActive(true);
            musicOnButton.visible = true;
            Button musicOffButton = (Button)_menuRoot.getChildByName("settings").getChildByName("musicOffButton");
            musicOffButton.setActive(false);
            musicOffButton.visible = false;
        }

    }

    @Override
    public boolean keyDown(int key) {
        // The L key plays a map read from the clipboard
        if(key == Input.Keys.L){
            String clipboard = Gdx.app.getClipboard().getContents();
            if(clipboard!=null) {
                try {
                    _clipboardMap = TileMap.generateFromFileString(clipboard);
                } catch (Exception e) {
                    Logger.log("Not proper link map in clipboard");
                }
            }
            openClipboardMap();
        }
        // Returns false, so the key event is not marked as handled.
        return false;
    }

    @Override
    public boolean keyUp(int key) {
        return false;
    }

    @Override
    public boolean keyTyped(char character) {
        return false;
    }

    @Override
    public void beginContact(Contact contact) {

    }

    @Override
    public void endContact(Contact contact) {

    }

    @Override
    public void preSolve(Contact contact, Manifold oldManifold) {

    }

    @Override
    public void postSolve(Contact contact, ContactImpulse impulse) {

    }

    /**
     * Scroll list scrolled
     * @param position
     * @param sender
     */
    @Override
    public void scrollChanged(float position, ScrollList sender) {

    }

    /**
     * Course list: maps the centred index to a built-in or player course and enables the edit
     * button only on the centred user-course card. Disc list: picks the disc and updates the add
     * button.
     */
    @Override
    public void itemSelected(int index, PhysicsSprite item, ScrollList sender) {

        PersistentData pd = _director.getPersistentData();
        if(sender==_courseScrollList){
            Button playButton =  (Button)_menuRoot.getChildByName("level").getChildByName("playButton");
            // With 5 built-in and 2 player courses, indexes 0 to 4 are built-in, 5 and 6 are
            // player courses (5 - 5 = 0, 6 - 5 = 1), and 7 is the new-course card, which disables
            // play.
            if(index<_courses.size()+pd.playerCourses.size()){
                if(index>=_courses.size()){
                    _selectedCourse = pd.playerCourses.get(index-_courses.size());
                }else
                    _selectedCourse = _courses.get(index);
                playButton.setEnabled(true);
            }else{
                playButton.setEnabled(false);
                _selectedCourse = null;
            }
            if(_selectedCourse!=null && _selectedCourse.userGenerated) {
                Button editButton = (Button)item.getChildByName("editButton");
                if(editButton!=null)
                    editButton.setEnabled(true);
            }else{
                Button editButton = (Button)item.getChildByName("editButton");
                if(editButton!=null)
                    editButton.setEnabled(false);
            }
            // Edit buttons of every card other than the centred one are disabled, so only the
            // centred card can be edited.
            for(PhysicsSprite sprite : sender.getChildren()){
                if(sprite!=item){
                    Button editButton = (Button)sprite.getChildByName("editButton");
                    if(editButton!=null)
                        editButton.setEnabled(false);
                }
            }
        }else if(sender==_discScrollList){
            // The list index maps directly into getPlayerDiscInstances(), the same list that
            // itemCount and getItem use.
            _selectedDisc = _director.getPersistentData().getPlayerDiscInstances().get(index);
            _selectedDiscCard = item;

            // Disable adding when this disc is already in the bag
            Button addButton = (Button)_menuRoot.getChildByName("bag").getChildByName("addButton");
            // Same rule as in removeDisc: the add button is disabled when the disc is already in
            // the bag or is broken.
            for(int j=0;j<pd.playerBag.length;j++) {
                if (pd.playerBag[j] == _selectedDisc.id) {
                    addButton.setEnabled(false);
                    break;
                } else {
                    addButton.setEnabled(true);
                }
            }
            if(_selectedDisc.health<=0){
                addButton.setEnabled(false);
            }
            return;
        }
    }

    /**
     * Check that atleast one disc is selected: selects the first slot holding a disc for every
     * player (selectedDiscIndex stores the bag slot index, not the disc id). A game never starts
     * with an empty bag: false, and the "add disc" popup is shown instead, built on the render
     * thread, as the menu's loading thread asks too.
     */
    private boolean selectBagDisc(){
        final PersistentData pd = _director.getPersistentData();
        // Uses the first slot holding a disc id above 0. With bag [0,7,0,0], every player's
        // selectedDiscIndex becomes 1.
        for(int i=0;i<pd.playerBag.length;i++){
            if (pd.playerBag[i]>0) {
                for(int k=0;k<pd.selectedDiscIndex.length;k++){
                    pd.selectedDiscIndex[k] = i;
                }
                return true;
            }
        }
        Logger.log("No disc selected, cannot start game");
        Gdx.app.postRunnable(new Runnable() {
            @Override
            public void run() {
                if(_blackScreen==null)
                    initBlackScreen();
                _blackScreen.runAction(new ActionFadeTo(0.7f,0.2f));
                _blackScreen.setActive(true);
                _addDiscPopup = _director.getCCBReader().readFile("objects/AddDiscToBagPopUp.ccb");
                _addDiscPopup.useWorldCamera = false;
                _addDiscPopup.setPosition(_director.getWindowWidth() / 2.0f * _uiCamera.getScale(), _director.getWindowHeight() / 2.0f * _uiCamera.getScale());
                _addDiscPopup.setZOrder(Constants.ZINDEX_POPUP);
                addObject(_addDiscPopup);
            }
        });
        return false;
    }

    /**
     * Starts a game on the parsed clipboard map with the current _players count, clearing editor
     * data as the play input does.
     */
    private void openClipboardMap(){
        if(_clipboardMap !=null && selectBagDisc()) {
            _director.getPersistentData().newGame(_players, _clipboardMap);
            _director.getPersistentData().editorCourse = null;
            _director.getPersistentData().editorMap = null;
            enterScene(new GameScene(), SceneDirector.FadeType.BLACK);
        }
    }

    /**
     * The disc list length is read from the persistent data on every call, so newly owned discs
     * appear after a refresh.
     */
    @Override
    public int itemCount(ScrollList sender) {
        return _director.getPersistentData().getPlayerDiscInstances().size();
    }

    @Override
    public PhysicsSprite getItem(int index, ScrollList sender) {
        // Builds a card only when none is cached for this index; otherwise the cached sprite is
        // returned unchanged, without re-reading disc state.
        if(!_discCardCache.containsKey(index)) {
            final DiscInstance disc = _director.getPersistentData().getPlayerDiscInstances().get(index);
            PhysicsSprite cardSprite;

            if(_usedSprites.size()>0) {
                // Takes an arbitrary pooled sprite, as the pool is a set; every field set below is
                // overwritten, so no state from the sprite's previous disc is left.
                cardSprite = _usedSprites.iterator().next();
                _usedSprites.remove(cardSprite);
            } else {
                cardSprite = _director.getCCBReader().readFile("objects/DiscCard2.ccb");
            }

            PersistentData pd = _director.getPersistentData();

            // Check that this disc is already in bag
            boolean inBag = false;
            for(int i=0;i<pd.playerBag.length;i++) {
                if (pd.playerBag[i] == disc.id){
                    inBag = true;
                    break;
                }
            }
            cardSprite.getChildByName("checkMark").setActive(inBag);

            // Set card elements based on cached Disc object
            cardSprite.getChildByName("discImage").setRegion(_director.getAtlasManager().findRegion(disc.stampImage));
            cardSprite.getChildByName("discBase").setColor(disc.getColor());
            // Health of 0 or below shows the broken mark.
            if(disc.health<=0){
                cardSprite.getChildByName("brokenX").visible = true;
            } else {
                cardSprite.getChildByName("brokenX").visible = false;
            }
            // Health at or below 0.75 shows a repair button; its listener stores this disc so
            // adFinished can repair it after the "RepairDisc" ad.
            if(disc.health<=0.75f){
                Button repairButton = (Button)cardSprite.getChildByName("repairDiscButton");
                final MenuScene scene = this;
                repairButton.setListener(new IControl.Listener() {
                    @Override
                    public void select() {
                        scene._discToRepair = disc;
                        scene._director.getAdManager().showAd("RepairDisc");
                    }
                });
                repairButton.setEnabled(true);
                repairButton.visible = true;
            }else{
                Button repairButton =  (Button)cardSprite.getChildByName("repairDiscButton");
                repairButton.setEnabled(false);
                repairButton.visible = false;
            }

            float lift = disc.getValueFor(DiscInstance.AttributeName.LIFT);
            float drag = disc.getValueFor(DiscInstance.AttributeName.DRAG_COEFFICIENT);
            Label speedText =(Label) cardSprite.getChildByName("speedText");
            speedText.setLocalizationKey(null);
            // Speed is lift over the cube root of drag, times 30, truncated. Lift 1.0 and drag
            // 0.125 give 1.0 / 0.5 * 30 = 60.
            speedText.setText(""+(int)(lift/Math.cbrt(drag)*30));
            Label stabilityText =(Label) cardSprite.getChildByName("stabilityText");
            stabilityText.setLocalizationKey(null);
            // Stability is 5 over the square root of the wind multiplier, truncated: 1.0 gives 5,
            // and 0.25 gives 5 / 0.5 = 10.
            stabilityText.setText(""+(int)(5/Math.sqrt(disc.getValueFor(DiscInstance.AttributeName.WIND_MULTIPLIER))));
            Label bounceText =(Label) cardSprite.getChildByName("bounceText");
            bounceText.setLocalizationKey(null);
            // Bounce is bounciness times 10, truncated, so 0.45 shows 4.
            bounceText.setText(""+ (int)(disc.plastic.bounciness*10));
            Label healthText =(Label) cardSprite.getChildByName("healthText");
            healthText.setLocalizationKey(null);
            // Health is shown in durability points: health 0.5 with durability 80 shows "40/80".
            healthText.setText((int)(disc.health*disc.plastic.durability)+"/"+(int)disc.plastic.durability);
            Label nameText =(Label) cardSprite.getChildByName("nameText");
            nameText.setLocalizationKey(null);
            nameText.setText(disc.name);
            Label plasticText =(Label) cardSprite.getChildByName("plasticText");
            plasticText.setLocalizationKey(null);
            plasticText.setText(disc.plastic.name);

            // Set cached disc object to sprite so it can be used when selected
            cardSprite.userObject = disc;

            // Cached by list index, so itemGenerated reports true until itemHidden or
            // refreshDiscCardList drops the entry.
            _discCardCache.put(index, cardSprite);

            return cardSprite;
        }else{
            return _discCardCache.get(index);
        }
    }

    /**
     * Tells the list whether a card for this index already exists, so it can avoid asking getItem
     * again.
     */
    @Override
    public boolean itemGenerated(int index, ScrollList sender) {
        return _discCardCache.containsKey(index);
    }

    /**
     * A card scrolled out of view is removed from the cache and returned to the pool for reuse by
     * getItem.
     */
    @Override
    public void itemHidden(int index, PhysicsSprite item, ScrollList sender) {
        _discCardCache.remove(index);
        _usedSprites.add(item);
    }

    /**
     * Puts every cached card back into the pool and clears the cache. It then resets the provider
     * so the list asks for all cards again with current bag and health state, and announces the
     * current item again, as a new disc changes which disc stands at it. It does nothing before
     * the bag list is first prepared.
     */
    private void refreshDiscCardList(){
        if(_discScrollList!=null) {
            // Every cached card goes back to the pool before the cache is cleared, so no sprite is
            // lost and none stays tied to an old index.
            for(int index : _discCardCache.keySet()){
                _usedSprites.add(_discCardCache.get(index));
            }
            _discCardCache.clear();
            _discScrollList.removeChildren();
            _discScrollList.setProvider(this);
            _discScrollList.setCurrentItem(_discScrollList.getCurrentItem(),true);
        }
    }
}
