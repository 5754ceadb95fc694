/*
 * Runs one hole of a disc golf round: it builds a Box2D world and scene objects from the current
 * tile map, places every player at the map's spawn point and passes the turn between players as
 * discs are thrown, come to rest, go out of bounds, lodge in trees or drop into the basket.
 * Contact callbacks and controller listener methods feed that turn logic, which shares state
 * through _currentPlayerIndex, the per-player arrays and the _discStopped and _discOutOfBounds
 * flags. Delayed steps are queued with timedAction and fired from update. Once every player has
 * finished, endRound fills the scoreboard from the persistent scores, and nextRound raises the
 * hole index and loads a fresh scene. The same scene also drives the wind, the HUD, the disc
 * choice cards and the pause, tutorial, quest and exit popups.
 */
package com.daltabex.pdg2.gamescenes;

import com.badlogic.gdx.Input;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.ContactListener;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;
import com.badlogic.gdx.physics.box2d.RayCastCallback;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.MapRenderer;
import com.daltabex.pdg2.map.Tile;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.CharacterController;
import com.daltabex.pdg2.objects.ColorLayer;
import com.daltabex.pdg2.objects.DailyQuest;
import com.daltabex.pdg2.objects.FrameAnimation;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.ParallaxBackground;
import com.daltabex.pdg2.objects.PhysicsDebugRenderer;
import com.daltabex.pdg2.objects.PhysicsDisc;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionDelay;
import com.daltabex.pdg2.objects.actions.ActionEase;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionMoveBy;
import com.daltabex.pdg2.objects.actions.ActionScaleTo;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.AchievementManager;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.IControl;
import com.daltabex.pdg2.utils.MapSnapshotCreator;
import com.daltabex.pdg2.utils.ObjectFollower;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.utils.ScrollController;
import com.daltabex.pdg2.utils.ScrollList;
import com.daltabex.pdg2.visualeffects.WindParticles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Random;

/**
 * Registers itself as listener for the scroll controller, object follower, character controllers,
 * disc list and Box2D contacts, so input, camera and physics events for the hole all arrive at
 * this one object. Per-player state lives in parallel arrays indexed by _currentPlayerIndex, and
 * only one delayed step can be queued at a time through the _actionTimer and _nextAction pair.
 */
public class GameScene extends PhysicsScene implements ScrollController.Listener, CharacterController.Listener, ContactListener, WeatherController, GameStateController, ObjectFollower.Listener, ScrollList.Listener {

	/**
	 * Gravity in metres per second squared, handed to the Box2D World in init; negative y pulls
	 * downward.
	 */
	private float _gravity = -9.8f;
	/**
	 * Ratio of window width to canvas width, overwritten in init before anything reads it; it
	 * feeds the camera scale, the scroll area and the particle positions.
	 */
	private float _pixelScale = 3;
	private TileMap _levelMap;
	private PhysicsDebugRenderer _debugRenderer;
	/**
	 * The character sprites and their controllers are parallel arrays with one slot per player,
	 * indexed by the same 0-based player index used for _discs, _playerPositions, _finishedPlayers
	 * and the persistent score rows.
	 */
	private PhysicsSprite[] _character;
	private CharacterController[] _characterController;
	/**
	 * Each slot holds the disc the player last threw while it is still on the field, or null
	 * before the first throw and once the disc is removed. gotoNextPlayer takes a non-null slot as
	 * the sign to start that player's next throw from where the disc came to rest.
	 */
	private PhysicsDisc[] _discs;
	/**
	 * Copies of each player's standing position, used as the throw spot when that player has no
	 * disc on the field, for example after an out-of-bounds throw removed it.
	 */
	private Vector2[] _playerPositions;
	/**
	 * True once a player has holed out or given up; gotoNextPlayer skips these slots, and when
	 * every slot is true the round ends.
	 */
	private boolean[] _finishedPlayers;
	/**
	 * Guards discOutOfBounds and discInTree against handling one disc twice. update clears it on
	 * the next frame, so it only blocks repeat calls made within the same frame.
	 */
	private boolean _discOutOfBounds = false;
	/**
	 * False only while a thrown disc is in play: discThrown clears it, while discStopped,
	 * discOutOfBounds and discInTree set it, so the end of each throw is acted on once.
	 */
	private boolean _discStopped = true;
	/**
	 * Set to -1 near the end of init to mean no active player; the first gotoNextPlayer step then
	 * lands on 0, and code guarded by >= 0 skips per-player work until then.
	 */
	private int _currentPlayerIndex = 0;
	/**
	 * Countdown in seconds and the step to run when it reaches zero, both written by timedAction
	 * and read in update. A new timedAction replaces whatever was pending.
	 */
	private float _actionTimer = 0;
	private TimedAction _nextAction;
	private ParallaxBackground _bg = new ParallaxBackground();
	private Label _infoLabel;
	private Label _parLabel;
	private PhysicsSprite _hud;
	private PhysicsSprite _scoreBoard;
	private PhysicsSprite _goal;
	private ColorLayer _blackScreen;
	private ScrollController _scrollController;
	private ObjectFollower _objectFollower;
	private PhysicsSprite _exitGamePopup;
	private PhysicsSprite _tutorial;
	private PhysicsSprite _pauseMenuPopup;
	private DiscInstance _selectedDisc;

	/**
	 * Two particle layers at different z orders with different speed ranges, both kept in step
	 * with the camera by followChanged.
	 */
	private WindParticles _windParticles[];

	/**
	 * _wind is drawn once per scene by randomizeWind and returned through getWind; _maxWind is
	 * returned through getMaxWind.
	 */
	private Vector2 _wind, _maxWind;
	/**
	 * Limits for the random wind: the horizontal part falls in [-13, 13) and the vertical part in
	 * [-2, 2).
	 */
	private float _maxWindHorizontal = 13;
	private float _maxWindVertical = 2;

	private Random _random;

	/**
	 * Result slot for _positionCallback; throwPositionFromDisc replaces it with a zero vector
	 * before each cast, so its y stays 0 when the ray hits nothing solid.
	 */
	private Vector2 _rayCastEnd;

	/**
	 * Cleared by zoomStarted and set again by zoomEnded, so aiming can be blocked while a zoom
	 * gesture runs.
	 */
	public boolean throwingAllowed = true;

	public float getPixelScale()
	{
		return _pixelScale;
	}


	/**
	 * Box2D reports ray hits in no fixed order. Returning the hit's own fraction clips the ray at
	 * that point, so after the cast _rayCastEnd holds the closest solid hit. Fixtures in filter
	 * category 4 and all sensors return -1 instead, so the ray passes through them unchanged.
	 * Category 4 is the filter a disc gets after dropping into the hole, so a scored disc never
	 * counts as ground.
	 */
	private RayCastCallback _positionCallback = new RayCastCallback() {
		@Override
		public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
			if((fixture.getFilterData().categoryBits != Constants.CATEGORY_DISC) && !fixture.isSensor()) {
				_rayCastEnd.set(point);

			} else {
				fraction = -1f;
			}
			return fraction;
		}
	};

	/**
	 * Builds the hole in a fixed order: world and camera first, then the map objects, which must
	 * be in _objects before the basket and spawn search; setupHUD before randomizeWind and the
	 * next-hole snapshot, since both use _hud or _scoreBoard; and randomizeWind before
	 * initFlagAnimation, which reads _wind. The turn cycle then starts from the tutorial's close
	 * button or from a two-second timed action.
	 */
	@Override
	public void init() 
	{
		// Example: a window 1920 wide over a canvas 640 wide gives 3.
		_pixelScale = _director.getWindowWidth() / _director.getCanvasWidth();


		PersistentData pd = _director.getPersistentData();

		pd.saveGameFile();

		// The quest is picked by the day of the year from the device calendar, 1 to 366.
		_dq = pd.getDailyQuest(Calendar.getInstance().get(Calendar.DAY_OF_YEAR));

		// If any of course, players or scores is missing, a two-player game on the map named
		// testlevel is started so the scene can still run.
		if(pd.course == null || pd.players == null || pd.scores == null){
			// fall back to a test game
			pd.newGame(2, _director.getDataManager().getMap("testlevel"));
		}



		_discs = new PhysicsDisc[pd.players.length];
		_finishedPlayers = new boolean[pd.players.length];
		_playerPositions = new Vector2[pd.players.length];
		_characterController = new CharacterController[pd.players.length];
		_character = new PhysicsSprite[pd.players.length];

		// Starts from bag slot 0, since the player index is still 0 here, and steps forward until
		// a slot resolves to a known disc. If none does, the index runs past the end of playerBag
		// and the array access throws.
		_selectedDisc = _director.getDataManager().getDisc(pd.playerBag[_currentPlayerIndex]);
		int index = 0;
		while(_selectedDisc == null){
			index += 1;
			_selectedDisc = _director.getDataManager().getDisc(pd.playerBag[_currentPlayerIndex+index]);
		}

		_director.getAtlasManager().registerAtlas("gameart");
		// Ten pixels per metre; the map renderer, object follower, tile lookups and particle
		// positions all use this value.
		_pixelsToMetersScale = 10;
		// The second argument lets resting bodies go to sleep in Box2D.
		_world = new World(new Vector2(0.0f, _gravity), true);
		_world.setContactListener(this);

		_sceneCamera.setPosition(0,0);
		// Camera scale is metres per screen pixel: at a pixel scale of 3 it is 1 / (3 * 10) =
		// 1/30, so a 1920-pixel window shows 64 metres.
		_sceneCamera.setScale(1 / (_pixelScale * _pixelsToMetersScale));


		_debugRenderer = new PhysicsDebugRenderer();
		_debugRenderer.world = _world;
		_debugRenderer.active = false;
		addObject(_debugRenderer);


		_levelMap = pd.getCurrentMap();
		// Adds map objects such as the basket and the platform to _objects; the goal and spawn
		// search below depends on that.
		_levelMap.addMapObjectsToScene(this);

		// The renderer draws tile pixels in metres, one tenth of a unit per pixel.
		MapRenderer mapRenderer = new MapRenderer(_levelMap, 1f / _pixelsToMetersScale);
		addObject(mapRenderer);
		mapRenderer.createChainShapes();

		// Scroll area in screen pixels: tiles times tile width times pixel scale. Example: 100
		// tiles of 16 pixels at scale 3 gives 4800.
		_scrollController = new ScrollController(
				_levelMap.getWidth() * _levelMap.getTileWidth() * _pixelScale, // scroll area width
				_levelMap.getHeight() * _levelMap.getTileHeight() * _pixelScale, // scroll area height
				0, // horizontal offset
				0 // vertical offset
		);
		_scrollController.listener = this;
		addObject(_scrollController);

		//Object follower
		_objectFollower = new ObjectFollower(
				_levelMap.getWidth() * _levelMap.getTileWidth() / _pixelsToMetersScale,
				_levelMap.getHeight() * _levelMap.getTileHeight() / _pixelsToMetersScale);
		// The follower was given the map size in metres: 100 tiles of 16 pixels is 1600 / 10 = 160
		// metres wide.
		_objectFollower.listener = this;
		_objectFollower.followBoxWidth = 0.4f;
		_objectFollower.followBoxHeight = 0.4f;
		addObject(_objectFollower);

		addObject(_bg);

		// Add characters
		for(int i = 0; i < _character.length; i++){
			// Each character is loaded from its own file and starts hidden with its controller
			// disabled; gotoNextPlayer shows and enables only the player whose turn it is.
			// playerNumber is 1-based.
			_character[i] = _director.getCCBReader().readFile(pd.players[i].characterFileName);

			_characterController[i] = new CharacterController(_character[i]);
			_characterController[i].enabled = false;
			_characterController[i].playerNumber = i+1;
			_characterController[i].gender = pd.players[i].gender;
			_character[i].setActive(false);
			addObject(_characterController[i]);
		}

		// find goal and start position on the map
		Vector2 startPosition = new Vector2(20,40);
		// Scans the scene for the basket, which becomes _goal, and the platform, whose spawn child
		// gives the start point; the default (20, 40) stays only if no platform is found. If
		// several match, the last one found wins. The basket's doors get their own collision
		// category and mask.
		for(ISceneObject o: _objects){
			if(o instanceof PhysicsSprite){
				PhysicsSprite s = (PhysicsSprite) o;
				if(s.name.equals("basket")){
					_goal = s;
					PhysicsSprite doors = s.getChildByName("doors");
					doors.setBodyFilterData(Constants.CATEGORY_DOORS, Constants.MASK_DOORS); // set doors collision filter
				} else if(s.name.equals("platform")) {
					PhysicsSprite spawn = s.getChildByName("spawn");
					startPosition = spawn.getWorldPosition();
				}
			}
		}

		// Must run before randomizeWind and the snapshot code below, which read _hud and
		// _scoreBoard.
		setupHUD();		

		// scoreboard and next map
		MapSnapshotCreator creator = new MapSnapshotCreator(_director.getAtlasManager(), _director.getCCBReader());
		// A 208 by 169 snapshot of the next hole's map goes into the scoreboard thumbnail only
		// when a next hole exists and its map loads. Example: with 5 holes at index 3, nextHole is
		// 4 and 4 <= 4 passes; at index 4 it fails, and the podium board used on the last hole
		// gets no snapshot.
		int nextHole = pd.currentHoleIndex+1;
		if(nextHole <= pd.course.getHoleCount() - 1){
			TileMap map = _director.getDataManager().getMap(pd.course.getHole(nextHole).mapFileName);
			if(map != null){
				PhysicsSprite snapshot = _scoreBoard.getChildByName("image");
				snapshot.setRegion(creator.createSnapshot(map, 208, 169, true));
				snapshot.setZOrder(-1);
				_scoreBoard.getChildByName("levelThumbnail").addChild(snapshot);
			}
		}


		// Every player starts from the same spawn point.
		for(int i = 0; i < pd.players.length; i++)
			setPlayerPos(startPosition, i);

		_random = new Random();
		randomizeWind();

		// Particles
		_windParticles = new WindParticles[2];
		_windParticles[0] = new WindParticles(20, _director.getWindowWidth(), _director.getWindowHeight(), 1.2f, 1.8f);
		_windParticles[0].setZOrder(Constants.ZINDEX_WIND_PARTICLES_TOP);
		addObject(_windParticles[0]);

		_windParticles[1] = new WindParticles(20, _director.getWindowWidth(), _director.getWindowHeight(), 0.7f, 0.9f);
		_windParticles[1].setZOrder(Constants.ZINDEX_WIND_PARTICLES_BOTTOM);
		addObject(_windParticles[1]);

		// centre the camera on the goal
		_currentPlayerIndex = -1;
		// Centres the view on the goal: half the window in metres is taken off the goal position,
		// floored and clamped to the map. With scale 1/30 and a 1920 window, half is 32 metres, so
		// a goal at x 100 puts the camera at 68. followChanged takes pixel units, hence the
		// division by scale.
		float scale = _sceneCamera.getScale();
		float cameraX = MathUtils.floor(_goal.getX() - _director.getWindowWidth() * scale * 0.5f);
		float cameraY = MathUtils.floor(_goal.getY() - _director.getWindowHeight() * scale * 0.5f);
		cameraX = _objectFollower.clampX(cameraX);
		cameraY = _objectFollower.clampY(cameraY);
		followChanged(cameraX / scale, cameraY / scale);
		Logger.log("Camera: "+cameraX+", " +cameraY + " Goal: " + _goal.getX() + ", " + _goal.getY());
		// Scrolling stays off until nextPlayer turns it on for the first turn.
		_scrollController.setActive(false);
		
		// The tutorial appears only on the first hole of a course not started from the editor, and
		// its closeTutorial button starts the turn cycle; otherwise the first turn begins after
		// two seconds.
		if(pd.currentHoleIndex == 0 && _director.getPersistentData().editorCourse == null) {
			
			// Tutorial! 
			_tutorial = _director.getCCBReader().readFileAsScene("objects/TutorialPopup.ccb",true);
			_tutorial.useWorldCamera = false;
			_tutorial.setZOrder(Constants.ZINDEX_POPUP);
			addObject(_tutorial);
			Label textLabel = (Label) _tutorial.getChildByName("likeDescription");
			// Keeps the text 30 units, and the title 50 units, narrower than the popup.
			textLabel.scaleToMaxWidth(textLabel.getParent().getWidth() - 30);
			Label topicLabel = (Label) _tutorial.getChildByName("likeTItle");
			topicLabel.scaleToMaxWidth(topicLabel.getParent().getWidth() - 50);
			
			_blackScreen.runAction(new ActionFadeTo(0.5f, 0.2f));
			_blackScreen.setActive(true);
		} else {
			gotoNextPlayer(2f);
		}
		
		// The quest and pause popups are built once, hidden, and shown later by inputEvent.
		_dailyQuestPopup = _director.getCCBReader().readFileAsScene("objects/DailyQuestPopup.ccb",true);
		_dailyQuestPopup.useWorldCamera = false;
		_dailyQuestPopup.setZOrder(Constants.ZINDEX_POPUP);
		_dailyQuestPopup.setActive(false);		
		addObject(_dailyQuestPopup);
		
		_pauseMenuPopup = _director.getCCBReader().readFileAsScene("objects/PausePopup.ccb", true);
		_pauseMenuPopup.useWorldCamera = false;
		_pauseMenuPopup.setZOrder(Constants.ZINDEX_POPUP);
		_pauseMenuPopup.setActive(false);		
		addObject(_pauseMenuPopup);

		initFlagAnimation();
		
		initDiscAnimation();

		// User-made courses report only the hole index; built-in courses also report the course
		// name key.
		if(pd.course.userGenerated){
			_director.getAnalyticsManager().logEvent("game:starthole:usergenerated:" + pd.currentHoleIndex);
		} else {
			_director.getAnalyticsManager().logEvent("game:starthole:" + pd.course.nameKey + ":" + pd.currentHoleIndex);
		}
		
	}


	private FrameAnimation _discAnimation;
	/**
	 * Builds a looping seven-frame spin animation from regions discAnim0 to discAnim6 at 0.1 s per
	 * frame. Its frame sprite is parked at (-100, -100) and added to the scene; update copies the
	 * current frame onto the flying disc and sets the playback speed.
	 */
	private void initDiscAnimation()
	{
		String frames[] = new String[7];
		for(int i = 0; i < frames.length; i++){
			frames[i] = "discAnim"+i;
		}
		float timeBetweenFrames = 0.1f;
		boolean looping = true;
		Vector2 anchorPoint = new Vector2(0.5f, 0.5f);

		_discAnimation = new FrameAnimation(frames, timeBetweenFrames, looping, false, anchorPoint, _director);

		Vector2 discPosition = new Vector2(-100,-100);
		_discAnimation.getCurrentFrame().setPosition(discPosition.x, discPosition.y);
		_discAnimation.getCurrentFrame().useWorldCamera = true;
		_discAnimation.getCurrentFrame().setZOrder(11);
		_discAnimation.getCurrentFrame().setAnchorPoint(anchorPoint.x, anchorPoint.y);
		addObject(_discAnimation.getCurrentFrame());

	}

	// animation
	private FrameAnimation _flagAnimation;
	/**
	 * Builds the eight-frame flag animation at the basket's flag child, mirrored when the wind
	 * blows left. Frame time is |0.7 / wind.x| capped at 0.25 s: wind 7 gives 0.1 s, wind 2 gives
	 * 0.35 and is capped. A wind of exactly 0 divides to infinity, which the cap also turns into
	 * 0.25. fixedUpdate advances it.
	 */
	private void initFlagAnimation()
	{
		String frames[] = new String[8];
		for(int i = 0; i < frames.length; i++){
			frames[i] = "flag"+i;
		}
		boolean flip = false;
		if(_wind.x < 0) flip = true;
		float timeBetweenFrames = Math.abs(0.7f / _wind.x);
		if(timeBetweenFrames > 0.25f) timeBetweenFrames = 0.25f;
		boolean looping = true;
		Vector2 anchorPoint = new Vector2(0, 0.5f);

		_flagAnimation = new FrameAnimation(frames, timeBetweenFrames, looping, flip, anchorPoint, _director);

		// Stays at the origin if the scene holds no basket with a flag child.
		Vector2 flagPosition = new Vector2(0,0);
		for(ISceneObject o: _objects){
			if(o instanceof PhysicsSprite){
				PhysicsSprite s = (PhysicsSprite) o;
				if(s.name.equals("basket")){
					PhysicsSprite flag = s.getChildByName("flag");
					flagPosition = flag.getWorldPosition();
				}
			}
		}

		_flagAnimation.getCurrentFrame().setPosition(flagPosition.x, flagPosition.y);
		_flagAnimation.getCurrentFrame().useWorldCamera = true;
		_flagAnimation.getCurrentFrame().setZOrder(14);
		_flagAnimation.getCurrentFrame().setAnchorPoint(anchorPoint.x, anchorPoint.y);
		addObject(_flagAnimation.getCurrentFrame());
		
	}

	/**
	 * Draws both wind parts uniformly: horizontal = -13 + r * 26. Example: r = 0.8 gives 7.8,
	 * which lights windRight1 (above 0) and windRight2 (above about 4.33) but not windRight3
	 * (above about 8.66). The method only switches arrows on and hides none; _hud must exist
	 * before it runs.
	 */
	private void randomizeWind() {
		float rand1 = _random.nextFloat();
		float rand2 = _random.nextFloat();
		float horizontal = -_maxWindHorizontal + rand1 * 2 * _maxWindHorizontal;
		float vertical = -_maxWindVertical + rand2 * 2 * _maxWindVertical;
		_maxWind = new Vector2(_maxWindVertical, _maxWindHorizontal);
		_wind = new Vector2(horizontal, vertical);
		
		if(_wind.x > 0){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windRight1");
			wind.visible = true;
		}
		
		if(_wind.x > _maxWindHorizontal * 0.333f){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windRight2");
			wind.visible = true;
		}

		if(_wind.x > _maxWindHorizontal * 0.666f){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windRight3");
			wind.visible = true;
		}
		
		if(_wind.x < 0){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windLeft1");
			wind.visible = true;
		}
		
		if(_wind.x < _maxWindHorizontal * -0.333f){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windLeft2");
			wind.visible = true;
		}

		if(_wind.x < _maxWindHorizontal * -0.666f){
			PhysicsSprite wind = _hud.getChildByName("windContainer").getChildByName("windLeft3");
			wind.visible = true;
		}

		Logger.log("Wind: " + _wind.x +", " +_wind.y);
	}

	/**
	 * Set once the disc cards are built, so prepareDiscScrollList builds them at most once per
	 * scene.
	 */
	private boolean _discListLoaded;
	private PhysicsSprite _discCards[];
	private PhysicsSprite _dailyQuestPopup;
	
	private DailyQuest _dq;
	private float elapsedTime;
	
	Body body;

	/**
	 * Builds one card per bag slot that is unlocked and holds a non-zero disc id, lays them out in
	 * a centred row and routes taps to discSelected. The stats are derived: speed = lift /
	 * cbrt(drag) * 30, so lift 1 with drag 0.008 gives 1 / 0.2 * 30 = 150; stability = 5 /
	 * sqrt(wind multiplier), so 0.25 gives 10; bounce is bounciness * 10; health shows health *
	 * durability over durability.
	 */
	private void prepareDiscScrollList(GameScene thisScene) {

		if(!_discListLoaded) {
			ArrayList<PhysicsSprite> _discCardList = new ArrayList<PhysicsSprite>();

			PersistentData pd = _director.getPersistentData();

			PhysicsSprite card;

			int cardIndex = 0;
			for(int i = 0, len = pd.playerBag.length; i < len; i++){
				if(pd.unlockedBagSlots[i] && pd.playerBag[i] != 0){
					int playerIndex = Math.max(_currentPlayerIndex, 0);

					DiscInstance disc = _director.getDataManager().getDisc(pd.playerBag[i]);

					// create card
					card = _director.getCCBReader().readFile("objects/DiscCard2.ccb");

					PhysicsSprite discImg = card.getChildByName("discImage");
					discImg.setRegion(_director.getAtlasManager().findRegion(disc.stampImage));
					card.getChildByName("discBase").setColor(disc.getColor());
					card.getChildByName("checkMark").setActive(false);

					Label speed = (Label) card.getChildByName("speedText");
					speed.setLocalizationKey(null);
					speed.setText(""+(int)(disc.getValueFor(DiscInstance.AttributeName.LIFT) / Math.cbrt(disc.getValueFor(DiscInstance.AttributeName.DRAG_COEFFICIENT)) * 30));

					Label stability = (Label) card.getChildByName("stabilityText");
					stability.setLocalizationKey(null);
					stability.setText(""+(int)(5 / Math.sqrt(disc.getValueFor(DiscInstance.AttributeName.WIND_MULTIPLIER))) );

					Label bounciness = (Label) card.getChildByName("bounceText");
					bounciness.setLocalizationKey(null);
					bounciness.setText(""+ (int)(disc.plastic.bounciness * 10) );

					Label health = (Label) card.getChildByName("healthText");
					health.setLocalizationKey(null);
					health.setText((int)(disc.health * disc.plastic.durability) + "/" + (int) (disc.plastic.durability) );

					Label discName = ((Label) card.getChildByName("nameText"));
					discName.setLocalizationKey(null);
					discName.setText(disc.name);

					Label plastic = ((Label) card.getChildByName("plasticText"));
					plastic.setLocalizationKey(null);
					plastic.setText(disc.plastic.name);

					PhysicsSprite repairButton = card.getChildByName("repairDiscButton");
					repairButton.setActive(false);


					// The card keeps its bag slot index, not its place in the row; discSelected
					// compares that slot against the index it receives.
					card.userObject = new Integer(i);

					_discCardList.add(card);

					cardIndex += 1;
				}
			}

			_discCards = new PhysicsSprite[_discCardList.size()];
			int index = 0;
			for(PhysicsSprite sprite : _discCardList){
				// Cards sit 23 percent of the window width apart, centred: x = W/2 - (n - 1) *
				// step / 2 + i * step. Example: W 1000 with three cards gives a step of 230 and x
				// at 270, 500 and 730, all at 55 percent of the height.
				float xAdd = _director.getWindowWidth() * 0.23f * _uiCamera.getScale();
				sprite.setPosition(_director.getWindowWidth() * 0.5f * _uiCamera.getScale() - ((_discCards.length-1) * xAdd) * 0.5f + index * xAdd, _director.getWindowHeight() * 0.55f * _uiCamera.getScale());

				_discCardBase.addChild(sprite);
				_discCards[index] = sprite;

				// An invisible button covering the card, drawn above its contents, selects the
				// card's slot with animation.
				Button btn = new Button();
				btn.setAnchorPoint(0.0f, 0.0f);
				btn.setButtonSize((int)sprite.getWidth(), (int)sprite.getHeight());
				btn.zOrder = 100;

				btn.setListener(new IControl.Listener() {
					@Override
					public void select() {
						thisScene.discSelected((int)sprite.userObject,true);
					}
				});
				sprite.addChild(btn);

				index+=1;
			}


			// Applies the stored choice of the current player, or of player 0 before the first
			// turn, without animation so the right card starts full size.
			int playerIndex = _currentPlayerIndex >= 0 ? _currentPlayerIndex : 0;
			discSelected(pd.selectedDiscIndex[playerIndex], false);

			_discListLoaded = true;
		}
	}

	private Label _discLabel1;
	private Label _discLabel2;

	private PhysicsSprite _discCardBase;


	private Label _selectedDiscLabel;

	/**
	 * Loads the HUD and builds its labels, the scoreboard, the black overlay and the disc card
	 * holder. Positions are in UI units taken from the window size times the UI camera scale, so
	 * the labels anchor to the top-right corner.
	 */
	protected void setupHUD(){

		//Hud stuff
		PersistentData pd = _director.getPersistentData();

		setUIScale(1);
		_hud = _director.getCCBReader().readFileAsScene("objects/Hud.ccb", true);
		_hud.useWorldCamera = false;
		_hud.setZOrder(Constants.ZINDEX_HUD);
		addObject(_hud);

		_infoLabel = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, new Color(0x7697e1ff)));
		_infoLabel.setAnchorPoint(1, 1);
		// 20 units in from the top-right corner; the par label below sits 18 in and 75 down.
		_infoLabel.setPosition(_director.getWindowWidth() * _uiCamera.getScale() - 20, _director.getWindowHeight() * _uiCamera.getScale() - 20);
		_infoLabel.setScale(1);
		_infoLabel.setText("Player 1, Throw 1");
		_infoLabel.setZOrder(Constants.ZINDEX_HUD);
		_hud.addChild(_infoLabel);


		_parLabel = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, new Color(0x4765aaff)));
		_parLabel.setAnchorPoint(1, 1);
		_parLabel.setPosition(_director.getWindowWidth() * _uiCamera.getScale() - 18, _director.getWindowHeight() * _uiCamera.getScale() - 75);
		_parLabel.setScale(1);
		_parLabel.setText("Par " + pd.course.getHole(pd.currentHoleIndex).par);
		_parLabel.setZOrder(Constants.ZINDEX_HUD);
		_hud.addChild(_parLabel);

		// nextPlayer keeps this player and throw label updated, but it starts hidden.
		_infoLabel.visible = false;

		PhysicsSprite bagButton = _hud.getChildByName("bagButton");

		Vector2 buttonPos = bagButton.getWorldPosition();

		_discLabel1 = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, new Color(0x7697e1ff)));
		_discLabel2 = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, new Color(0x7697e1ff)));

		_discLabel1.setAnchorPoint(1, 0.5f);
		// Both disc labels sit 13 units left of the bag button, 30 and 53 units above its
		// position; setSelectedDiscName fills them with the two words of the disc name.
		_discLabel1.setPosition(buttonPos.x - bagButton.getWidth() - 13, buttonPos.y + 30);
		_discLabel1.setScale(1);
		_discLabel1.setText("");
		_discLabel1.setZOrder(Constants.ZINDEX_HUD);
		Label discName = (Label) _hud.getChildByName("discType");
		discName.setText("");

		_discLabel2.setAnchorPoint(1, 0.5f);
		_discLabel2.setPosition(buttonPos.x - bagButton.getWidth() - 13, buttonPos.y + 53);
		_discLabel2.setScale(1);
		_discLabel2.setText("");
		_discLabel2.setZOrder(Constants.ZINDEX_HUD);

		discName = (Label) _hud.getChildByName("discName");
		discName.setText("");

		setSelectedDiscName(_selectedDisc);

		boolean lastScoreBoard = false;

		// The last hole gets the podium scoreboard, which endRound and the closePopup branch
		// recognise by its podium child.
		if(pd.currentHoleIndex < pd.course.getHoleCount() - 1){
			_scoreBoard = _director.getCCBReader().readFileAsScene("objects/ScoreBoard.ccb", true);
		} else {
			_scoreBoard = _director.getCCBReader().readFileAsScene("objects/ScoreBoardPodium.ccb", true);
			lastScoreBoard = true;
		}
		_scoreBoard.useWorldCamera = false;
		_scoreBoard.setZOrder(Constants.ZINDEX_HUD);
		addObject(_scoreBoard);
		_scoreBoard.visible = false;

		if(lastScoreBoard){
			Label menuButtonLabel = (Label)_scoreBoard.getChildByName("menuText");
			Button menuButton = (Button)_scoreBoard.getChildByName("menuButton");

			Label getDiscButtonLabel = (Label)_scoreBoard.getChildByName("getDiscText");
			Button getDiscButton = (Button)_scoreBoard.getChildByName("getDiscButton");

			menuButtonLabel.setAsButtonLabel(menuButton);
			menuButtonLabel.scaleToFitButton(menuButton);
			menuButton.contentSelectedOffsetY = -7;

			getDiscButtonLabel.setAsButtonLabel(getDiscButton);
			getDiscButtonLabel.scaleToFitButton(getDiscButton, 45);
			getDiscButton.contentSelectedOffsetY = -7;
		}

		
		// Black layer
		_blackScreen = new ColorLayer(Color.BLACK, _director.getWindowWidth(), _director.getWindowHeight());
		// Full-window overlay shown behind popups, disc cards and the scoreboard. It starts
		// transparent and inactive, and because it swallows touches it blocks input to what lies
		// under it while shown.
		_blackScreen.useWorldCamera = false;
		_blackScreen.setAnchorPoint(0,0);
		_blackScreen.setZOrder(149);
		_blackScreen.setAlpha(0);
		_blackScreen.setActive(false);
		_blackScreen.setSwallowsTouches(true);
		addObject(_blackScreen);

		// create behaviour for disc card selection
		_discCardBase = new PhysicsSprite();
		_discCardBase.useWorldCamera = false;
		_hud.addChild(_discCardBase);
		_discCardBase.setActive(false);

		_selectedDiscLabel = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE));
		_selectedDiscLabel.setAnchorPoint(0.5f,1);
		_selectedDiscLabel.setText(_director.getLocalizationManager().getString("selected"));
		_discCardBase.addChild(_selectedDiscLabel);

		// A full-overlay button closes the card selection when the player taps outside the cards;
		// while the cards are hidden it does nothing.
		Button screenButton = new Button();
		screenButton.setAnchorPoint(0.0f, 0.0f);
		screenButton.setButtonSize((int)_blackScreen.getWidth(), (int)_blackScreen.getHeight());
		final GameScene scene = this;
		final PhysicsSprite cardBase = _discCardBase;
		screenButton.setListener(new IControl.Listener() {
			@Override
			public void select() {
				if(cardBase.isActive()){
					scene.chooseDisc();
				}
			}
		});
		_blackScreen.addChild(screenButton);
	}

	/**
	 * Steps physics with 10 velocity and 4 position iterations. The flag animates on physics
	 * ticks, while the disc spin animates in update.
	 */
	@Override
	public void fixedUpdate(float dt) 
	{
		_world.step(dt, 10, 4);
		_flagAnimation.update(dt);
	}


	/**
	 * Runs the pending timed action, clears the per-frame out-of-bounds guard, flashes the quest
	 * button while a reward waits and sets the disc spin speed.
	 */
	@Override
	public void update(float dt)
	{
		elapsedTime += dt;
		
		// Fires once, on the frame the countdown crosses zero. Only GOTO_NEXT_PLAYER and NEXT_TURN
		// have a branch; any other value runs out the timer and does nothing.
		if(_actionTimer > 0){
			_actionTimer -= dt;
			if(_actionTimer <= 0){
				if(_nextAction == TimedAction.GOTO_NEXT_PLAYER){
					gotoNextPlayer();
				} else if(_nextAction == TimedAction.NEXT_TURN){
					nextPlayer();
				}
			}
		}

		if(_discOutOfBounds){
			_discOutOfBounds = false;
		}

		
		if(_dq.isCompleted() && !_dq.isRewardCollected()) {
			if( ((int)elapsedTime) % 2 == 0){ // alternate the quest button image every second
				_hud.getChildByName("dailyQuestButton").setRegion(_director.getAtlasManager().findRegion("DailyQuest2Up"));
			} else {
				_hud.getChildByName("dailyQuestButton").setRegion(_director.getAtlasManager().findRegion("DailyQuest1Up"));
			}
		}

		
		
		_discAnimation.update(dt);
		// Spin frame time is 1 / vx squared: 2 m/s gives 0.25 s and 10 m/s gives 0.01 s. Below
		// 0.001 m/s the float division 1f / 0 gives positive infinity, so the frame no longer
		// advances and the disc stops spinning.
		if(_currentPlayerIndex >= 0 && _discs[_currentPlayerIndex] != null) {
			_discs[_currentPlayerIndex].setRegion(_discAnimation.getCurrentFrame());
			if(Math.abs(_discs[_currentPlayerIndex].getBody().getLinearVelocity().x) < 0.001f)
				_discAnimation.setTimeBetweenFrames(1f / 0);
			else
				_discAnimation.setTimeBetweenFrames(1f / (Math.abs(_discs[_currentPlayerIndex].getBody().getLinearVelocity().x) * Math.abs(_discs[_currentPlayerIndex].getBody().getLinearVelocity().x)) );
		}
	}


	@Override
	public void finish()
	{
		//unregister the atlas
		_director.getAtlasManager().unregisterAtlas("gameart");
	}

	/**
	 * Keyboard shortcuts: S toggles the physics debug overlay, R reloads the hole, F ends the
	 * round at once, E opens the editor on this map, keeping an existing editor course or else the
	 * current one, and Z toggles the scroll controller's test mode. The method returns false for
	 * every key.
	 */
	@Override
	public boolean keyDown(int keycode)
	{
		if(keycode == Input.Keys.S){
			_debugRenderer.active = !_debugRenderer.active;
		}
		else if(keycode == Input.Keys.R){
			_director.setScene(new GameScene(), SceneDirector.FadeType.BLACK);
		}
		else if(keycode == Input.Keys.F) {
			//end the round
			endRound();
		} else if(keycode == Input.Keys.E) {
			//start the editor
			_director.getPersistentData().editorMap = _levelMap;
			if(_director.getPersistentData().editorCourse == null) _director.getPersistentData().editorCourse = _director.getPersistentData().course;
			_director.setScene(new EditorScene(), SceneDirector.FadeType.BLACK);
		} else if(keycode == Input.Keys.Z) {
			_scrollController.testMode =(_scrollController.testMode) ? false : true;
		}
		return false;
	}

	@Override
	public boolean keyUp(int keycode)
	{
		return false;
	}

	@Override
	public boolean keyTyped(char character)
	{
		return false;
	}

	@Override
	public void scrollChanged(float x, float y) 
	{
		followChanged(x, y);		
	}

	/**
	 * x and y are screen pixels; multiplying by the camera scale gives metres. Example: at scale
	 * 1/30, x 3000 puts the camera at 100 metres. The background and both particle layers take the
	 * negated pixel offset.
	 */
	@Override
	public void followChanged(float x, float y) 
	{
		_sceneCamera.setPosition(_sceneCamera.getScale() * x, _sceneCamera.getScale() * y);

		_bg.setPosition(-x,-y);
		for(WindParticles wp: _windParticles){
			wp.setCameraPos(-x,-y);
		}
	}

	/**
	 * Dispatches button commands by their string name after the base class has seen them; each tap
	 * plays the button sound first.
	 */
	@Override
	public void inputEvent(String input, IControl button) 
	{	
		super.inputEvent(input, button);
		Logger.log("Button selected: " + input);	
		_director.getAudioManager().playAudioEvent("buttonDown");
		
		if(input.equals("nextRound")){
			nextRound();
		}
		else if(input.equals("openPauseMenu")){
			// The overlay goes back to 149 because chooseDisc and endRound lower it to 109.
			_blackScreen.setZOrder(149);
			_blackScreen.runAction(new ActionFadeTo(0.5f, 0.2f));
			_blackScreen.setActive(true);
			_pauseMenuPopup.setActive(true);
		}
		else if(input.equals("restartRound"))
		{
			_director.setScene(new GameScene(), SceneDirector.FadeType.BLACK);
		}
		else if(input.equals("back"))
		{
			// During an editor test, back returns straight to the editor; otherwise it swaps the
			// pause popup for a newly loaded exit confirmation centred in UI units.
			if(_director.getPersistentData().editorCourse != null) {
				_director.setScene(new EditorScene(), SceneDirector.FadeType.BLACK);
			} else {
				_blackScreen.setZOrder(149);
				_blackScreen.runAction(new ActionFadeTo(0.5f, 0.2f));
				_blackScreen.setActive(true);
				_pauseMenuPopup.setActive(false);
				_exitGamePopup = _director.getCCBReader().readFile("objects/ExitGamePopup.ccb");
				_exitGamePopup.useWorldCamera = false;
				_exitGamePopup.setPosition((_director.getWindowWidth() / 2f) * _uiCamera.getScale(), (_director.getWindowHeight() / 2f) * _uiCamera.getScale());		
				_exitGamePopup.setZOrder(Constants.ZINDEX_POPUP);		
				addObject(_exitGamePopup);
			}
		}
		else if(input.equals("quitGame")) 
		{
			if(_director.getPersistentData().editorCourse != null) {
				_director.setScene(new EditorScene(), SceneDirector.FadeType.BLACK);
			} else {
				// Progress is saved before the menu loads; editor tests skip the save.
				_director.getPersistentData().saveGameFile();
				//quit the game here
				_director.setScene(new MenuScene(), SceneDirector.FadeType.BLACK);
			}
		}
		else if(input.equals("chooseDisc"))
		{
			// The cards are built on first use only, then chooseDisc toggles them open or closed.
			prepareDiscScrollList(this);
			chooseDisc();
		} else if(input.equals("closeTutorial")){
			// Closing the tutorial starts the first turn one second later and fades the overlay
			// out, deactivating it once the fade ends.
			gotoNextPlayer(1f);
			_blackScreen.runAction(new ActionSequence(
					new ActionFadeTo(0.5f, 0f, 0.2f),
					new ActionCall(_blackScreen){
						@Override
						public void call(PhysicsSprite target) 
						{
							_blackScreen.setActive(false);
						}
					})
				);
			_tutorial.setActive(false);
		}

		else if(input.equals("showDailyQuest")) {
			// changes depending on quest
			if(_dq.isCompleted() && !_dq.isRewardCollected()) {
				// Marking the reward collected first sends the next tap to the third branch;
				// giveRandomDisc then sets lastWonDiscIndex, which the popup reads.
				_dq.setRewardCollected(true);
				giveRandomDisc();
				DiscInstance lastWonDisc = _director.getDataManager().getDisc(_director.getPersistentData().lastWonDiscIndex);
				showRewardPopup(_director.getLocalizationManager().getString("daily_quest_done"), _dq.getDescription(), _director.getLocalizationManager().getString("reward")+": "+lastWonDisc.name, true);
			} else if(!_dq.isCompleted()) {
				showRewardPopup(_director.getLocalizationManager().getString("daily_quest"), _dq.getDescription(), "", false);
			} else if(_dq.isCompleted() && _dq.isRewardCollected()){
				showRewardPopup(_director.getLocalizationManager().getString("no_quest_available"), _director.getLocalizationManager().getString("new_quest_tomorro"), "", false);
			}
			
		}
		
		else if(input.equals("closePopup"))
		{
			// keep the black screen behind the final score board
			if(_scoreBoard.getChildByName("podium") != null && _scoreBoard.visible){
				_blackScreen.setZOrder(109);
			} else {
				_blackScreen.runAction(new ActionSequence(
					new ActionFadeTo(0.5f, 0f, 0.2f),
					new ActionCall(_blackScreen){
						@Override
						public void call(PhysicsSprite target) 
						{
							_blackScreen.setActive(false);
						}
					})
				);
			}
			// All three popups are hidden whichever was open; _exitGamePopup stays null until back
			// first creates it.
			if(_dailyQuestPopup != null) {
				_dailyQuestPopup.setActive(false);
			}
			if(_exitGamePopup != null) {
				_exitGamePopup.setActive(false);
			}
			if(_pauseMenuPopup != null) {
				_pauseMenuPopup.setActive(false);
			}
		}
		
		else if(input.equals("watchAd")) {
			_director.getAdManager().showAd("IAPShopRandomDisc");
		}
		
			
	}
	
	/**
	 * Reacts only to a fully watched ad with the matching key, then shows the disc stored as
	 * lastWonDiscIndex.
	 */
	@Override
	public void adFinished(String rewardItemKey, boolean finished) {
		if(finished && rewardItemKey.equals("IAPShopRandomDisc")) {
			showRewardPopup("Your Prize!", _director.getDataManager().getDisc(_director.getPersistentData().lastWonDiscIndex).name, "", true);
		}
		
	}
	
	/**
	 * Picks a random disc, records its id as lastWonDiscIndex for the reward popups, adds it to
	 * the owned list, saves, and reports the owned count to the achievement manager.
	 */
	private void giveRandomDisc() {
		int rewardDiscId = _director.getDataManager().getRandomDisc().id;
		_director.getPersistentData().lastWonDiscIndex = rewardDiscId;
		
		if(_director.getPersistentData().ownedDiscs.contains(rewardDiscId)){
			_director.getPersistentData().ownedDiscs.remove(rewardDiscId);
		}
		_director.getPersistentData().ownedDiscs.add(rewardDiscId);
		_director.getPersistentData().saveGameFile();
		
		_director.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.DISCS_COLLECTED, _director.getPersistentData().ownedDiscs.size());
		
	}
	
	
	
	/**
	 * Fills and shows the quest popup. When won is true, the last won disc's stamp and colour
	 * replace the generic reward image. The overlay returns to z order 149 and fades in behind the
	 * popup.
	 */
	private void showRewardPopup(String titleText, String descriptionText, String rewardText, boolean won) {
		
		// title
		Label title = (Label)_dailyQuestPopup.getChildByName("dailyQuestTitle");
		title.setText(titleText);
		title.scaleToMaxWidth(title.getParent().getWidth() - 50);
		
		// questdescription
		Label name = (Label)_dailyQuestPopup.getChildByName("questDescription");
		name.setText(descriptionText);
		
		// reward text
		Label reward = (Label)_dailyQuestPopup.getChildByName("questRewardText");
		reward.setText(rewardText);
		
		if(rewardText != null && rewardText != "") {
			reward.visible = true;
		} else {
			reward.visible = false;
		}
		
		if(won) {
			DiscInstance lastWonDisc = _director.getDataManager().getDisc(_director.getPersistentData().lastWonDiscIndex);
			_dailyQuestPopup.getChildByName("discImage").setRegion(_director.getAtlasManager().findRegion(lastWonDisc.stampImage));
			_dailyQuestPopup.getChildByName("discBase").setColor(lastWonDisc.getColor());
			_dailyQuestPopup.getChildByName("discImage").visible = true;
			_dailyQuestPopup.getChildByName("discBase").visible = true;
			_dailyQuestPopup.getChildByName("dailyQuestReward").visible = false;
		} else {
			_dailyQuestPopup.getChildByName("discImage").visible = false;
			_dailyQuestPopup.getChildByName("discBase").visible = false;
			_dailyQuestPopup.getChildByName("dailyQuestReward").visible = true;
		}
		
		
		_blackScreen.setZOrder(149);
		_blackScreen.runAction(new ActionFadeTo(0.5f, 0.2f));
		_blackScreen.setActive(true);
		_dailyQuestPopup.setActive(true);
	}

	/**
	 * Handles only contacts between one sensor and one non-sensor; the swap leaves dataSensor
	 * holding the sensor's user data. Both bodies must carry PhysicsSprite user data, and each
	 * case needs the non-sensor to be named disc. A disc in the hole calls goalThrown and is then
	 * given the in-goal mask.
	 */
	@Override
	public void beginContact(Contact contact)
	{
		if( (contact.getFixtureA().isSensor() && !contact.getFixtureB().isSensor()) || 
				(!contact.getFixtureA().isSensor() && contact.getFixtureB().isSensor())){

			Object dataSensor = contact.getFixtureA().getBody().getUserData();
			Object dataObject = contact.getFixtureB().getBody().getUserData();
			if(contact.getFixtureB().isSensor()){
				Object t = dataSensor;
				dataSensor = dataObject;
				dataObject = t;
			}

			if(dataSensor != null && dataObject != null && dataSensor instanceof PhysicsSprite && dataObject instanceof PhysicsSprite){
				PhysicsSprite sensor = (PhysicsSprite)dataSensor;
				PhysicsSprite object = (PhysicsSprite)dataObject;

				if(sensor.name.equals("hole") && object.name.equals("disc")){
					Logger.log("Sensor hit! " + sensor.name + " & " + object.name);
					goalThrown();
					object.setBodyFilterData(Constants.CATEGORY_DISC, Constants.MASK_DISC_IN_GOAL);
				} else if(sensor.name.equals("treeRepos") && object.name.equals("disc")){
					// Tree areas are counted rather than flagged because a disc can overlap
					// several at once; endContact decrements the same counters, and currentTree
					// keeps the last area entered for discInTree.
					PhysicsDisc disc = (PhysicsDisc)object;
					disc.treeReposAreaCount += 1;
					disc.currentTree = sensor;
				} else if(sensor.name.equals("treeOb") && object.name.equals("disc")){
					PhysicsDisc disc = (PhysicsDisc)object;
					disc.treeObAreaCount += 1;
					disc.currentTree = sensor;
				} else if(sensor.name.equals("treeLeaf") && object.name.equals("disc")) {
					_director.getAudioManager().playAudioEvent("leafsHit");
				} else if(sensor.name.equals("metal") && object.name.equals("disc")) {
					_director.getAudioManager().playAudioEvent("metalHit");
				} else if(sensor.name.equals("tree") && object.name.equals("disc")) {
					_director.getAudioManager().playAudioEvent("woodHit");
				} else if(sensor.name.equals("stone") && object.name.equals("disc")) {
					_director.getAudioManager().playAudioEvent("stoneHit");
				}
			}
		}
	}

	/**
	 * Mirrors beginContact for the two tree counters only; currentTree still points at the last
	 * tree entered.
	 */
	@Override
	public void endContact(Contact contact)
	{
		if( (contact.getFixtureA().isSensor() && !contact.getFixtureB().isSensor()) || 
				(!contact.getFixtureA().isSensor() && contact.getFixtureB().isSensor())){

			Object dataSensor = contact.getFixtureA().getBody().getUserData();
			Object dataObject = contact.getFixtureB().getBody().getUserData();
			if(contact.getFixtureB().isSensor()){
				Object t = dataSensor;
				dataSensor = dataObject;
				dataObject = t;
			}

			if(dataSensor != null && dataObject != null && dataSensor instanceof PhysicsSprite && dataObject instanceof PhysicsSprite){
				PhysicsSprite sensor = (PhysicsSprite)dataSensor;
				PhysicsSprite object = (PhysicsSprite)dataObject;

				if(sensor.name.equals("treeRepos") && object.name.equals("disc")){
					PhysicsDisc disc = (PhysicsDisc)object;
					disc.treeReposAreaCount -= 1;
				}
				if(sensor.name.equals("treeOb") && object.name.equals("disc")){
					PhysicsDisc disc = (PhysicsDisc)object;
					disc.treeObAreaCount -= 1;
				}
			}
		}
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold)
	{

	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse)
	{
	}

	@Override
	public Vector2 getWind() 
	{
		return _wind;
	}

	@Override
	public Vector2 getMaxWind() {
		return _maxWind;
	}

	/**
	 * Toggles the disc card selection. Opening shows the cards, fades the overlay from 0 to 0.5
	 * and disables the current player's controls, scrolling and HUD buttons; closing reverses each
	 * step and fades out. The overlay drops to 109 so the cards draw over it, and stopAllActions
	 * keeps an unfinished fade from competing with the new one.
	 */
	private void chooseDisc(){

		_blackScreen.setZOrder(109);

		if(_discCardBase.isActive()){
			// close the disc selection
			_discCardBase.setActive(false);

			_blackScreen.stopAllActions();
			_blackScreen.runAction(new ActionSequence(
					new ActionFadeTo(0.5f, 0f, 0.2f),
					new ActionCall(_blackScreen){
						@Override
						public void call(PhysicsSprite target)
						{
							_blackScreen.setActive(false);
						}
					})
			);
			// Skipped before the first turn, when no player is current.
			if(_currentPlayerIndex >= 0){
				_characterController[_currentPlayerIndex].enabled = true;
			}
			_scrollController.setActive(true);
			_hud.getChildByName("pauseButton").setActive(true);
			_hud.getChildByName("dailyQuestButton").setActive(true);
			_hud.getChildByName("windContainer").setActive(true);
			_parLabel.setActive(true);
		} else {
			_discCardBase.setActive(true);

			_blackScreen.stopAllActions();
			_blackScreen.runAction(new ActionFadeTo(0.0f, 0.5f, 0.2f));
			_blackScreen.setActive(true);
			if(_currentPlayerIndex >= 0){
				_characterController[_currentPlayerIndex].enabled = false;
			}
			_scrollController.setActive(false);
			_hud.getChildByName("pauseButton").setActive(false);
			_hud.getChildByName("dailyQuestButton").setActive(false);
			_parLabel.setActive(false);
			_hud.getChildByName("windContainer").setActive(false);
		}
	}
	
	
	/**
	 * Ends the current turn and starts the next. The loop advances the index at most once per
	 * player, wrapping at the end, and stops on the first unfinished player. Example with three
	 * players, current 0 and player 1 finished: it tries 1, then stops on 2 with i = 1. If all are
	 * finished, i reaches the count, the index has come full circle to the same player, and the
	 * round ends.
	 */
	private void gotoNextPlayer(){
		PersistentData pd = _director.getPersistentData();

		if(_currentPlayerIndex >= 0) _character[_currentPlayerIndex].setActive(false);

		// increase player index + finished player check
		int i = 0;
		for(; i < pd.players.length; i++){
			_currentPlayerIndex += 1;
			if(_currentPlayerIndex >= pd.players.length){
				_currentPlayerIndex = 0;
			}
			
			if(_finishedPlayers[_currentPlayerIndex] == false)
				break;
		}

		if(i >= pd.players.length){
			_character[_currentPlayerIndex].setActive(true);
			endRound();
			
			
		} else {

			// find out next pos for players
			Vector2 targetPos;
			// A disc of this player still on the field gives the new throw spot, projected down to
			// the ground, and is then removed; without one the player throws from the stored
			// position.
			PhysicsDisc disc = _discs[_currentPlayerIndex];
			if(disc == null)
				targetPos = _playerPositions[_currentPlayerIndex];
			else{
				targetPos = throwPositionFromDisc(disc);

				// remove the thrown disc
				removeObject(disc);
				_discs[_currentPlayerIndex] = null;
			}

			_character[_currentPlayerIndex].setActive(true);
			_character[_currentPlayerIndex].setPosition(targetPos.x, targetPos.y);

			//setup character for throw
			_characterController[_currentPlayerIndex].prepareForTurn(true);
			setPlayerPos(targetPos, _currentPlayerIndex);

			// move to the player if not already in view
			if(_objectFollower.inView(targetPos.x, targetPos.y)){
				// Already on screen: control passes at once.
				Logger.log("Next player in view");
				nextPlayer();
			} else {
				Logger.log("Goto next player");
				// Out of view, the camera pans for one second and NEXT_TURN hands over control on
				// arrival. goToPosition takes pixel units, so the metre position is divided by the
				// camera scale.
				float moveTime = 1.0f;
				_objectFollower.goToPosition(targetPos.x / _sceneCamera.getScale(), targetPos.y / _sceneCamera.getScale(), moveTime);
				timedAction(moveTime, TimedAction.NEXT_TURN);
			}
		}
	}

	/**
	 * Stores a copy so the saved position does not share the caller's vector.
	 */
	private void setPlayerPos(Vector2 pos, int playerIndex){
		_playerPositions[playerIndex] = new Vector2(pos);
	}


	/**
	 * Hands control to the current player. The scroll controller is set to the camera position in
	 * pixels first, so scrolling resumes where the follower left the view. Controls are enabled
	 * only while the disc cards are closed; chooseDisc enables them when it closes. The throw
	 * number shown is strokes so far plus one.
	 */
	private void nextPlayer(){
		
		_scrollController.setPosition(_sceneCamera.getX() / _sceneCamera.getScale(), _sceneCamera.getY() / _sceneCamera.getScale());
		if(!_discCardBase.isActive()){
			_scrollController.setActive(true);
			_characterController[_currentPlayerIndex].enabled = true;
		}
		_objectFollower.followObject(null);
		_objectFollower.setActive(false);

		PersistentData pd = _director.getPersistentData();
		Logger.log("Next player");
		// update info text
		_infoLabel.setText("Player " + (_currentPlayerIndex+1) + ", Throw " + (pd.scores[_currentPlayerIndex][pd.currentHoleIndex]+1) );
		
		discSelected(pd.selectedDiscIndex[_currentPlayerIndex],false);
		_character[_currentPlayerIndex].setActive(true);
	}

	private void gotoNextPlayer(float delay){
		timedAction(delay, TimedAction.GOTO_NEXT_PLAYER);
	}

	private void timedAction(float delay, TimedAction action){
		_actionTimer = delay;
		_nextAction = action;
	}

	/**
	 * Shows the scoreboard: it logs a text table, fills the next-hole thumbnail when one exists,
	 * ranks players by total strokes and animates each row in. Slot arrays hold four entries and
	 * selectedCharacters is read at indexes 0 to 3, so the code expects at most four players and
	 * four selected characters.
	 */
	private void endRound()
	{
		_infoLabel.setActive(false);
		_parLabel.setActive(false);

		_discLabel1.setActive(false);
		_discLabel2.setActive(false);

		PersistentData pd = _director.getPersistentData();

		//print out the score
		StringBuilder sb = new StringBuilder();
		sb.append("Scores:\n");
		sb.append("Player   | ");
		// Each hole column is right-aligned to three characters: hole 7 becomes two spaces, then
		// 7, then a separator.
		int numberLength = 3;
		for(int i = 1; i <= pd.course.getHoleCount(); i++){
			String holeNumber = Integer.toString(i);
			int len = holeNumber.length();
			for(int k = 0; k < numberLength - len; k++){
				sb.append(" ");
			}
			sb.append(holeNumber);
			sb.append(" | ");
		}
		sb.append("\n");
		for(int p = 1; p <= pd.players.length; p++){
			String playerNumber = Integer.toString(p);
			sb.append(" ");
			sb.append(playerNumber);
			int len = playerNumber.length();
			for(int k = 0; k < 7 - len; k++){
				sb.append(" ");
			}
			sb.append(" | ");
			for(int i = 1; i <= pd.course.getHoleCount(); i++){
				String score = Integer.toString(pd.scores[p-1][i-1]);
				int scoreLength = score.length();
				for(int k = 0; k < numberLength - scoreLength; k++){
					sb.append(" ");
				}
				sb.append(score);
				sb.append(" | ");
			}
			sb.append("\n");
		}
		Logger.log(sb.toString());

		if(pd.currentHoleIndex < pd.course.getHoleCount() - 1){
			// update hole number
			String nextHoleNumber = "Hole " + (pd.currentHoleIndex+2) + "/" + pd.course.getHoleCount();
			Label holeNumberLabel = (Label) _scoreBoard.getChildByName("levelThumbnail").getChildByName("holeNumber");
			holeNumberLabel.setText(nextHoleNumber);

			// update hole length
			float tilesToMeters = 3f;
			float metersToFeet = 3.28084f;
			TileMap nextHole = pd.getHoleMap(pd.currentHoleIndex+1);
			int holeWidthInTiles = nextHole.getDistanceFromStartToBasket();
			// Hole length is the tile distance from start to basket times 3 metres, also shown in
			// feet: 40 tiles gives 120 m and (int)(120 * 3.28084) = 393 ft.
			String meters = "Length "+(int)(holeWidthInTiles * tilesToMeters * metersToFeet)+"ft ("+(int)(holeWidthInTiles * tilesToMeters)+"m)";
			Label holeLengthLabel = (Label) _scoreBoard.getChildByName("levelThumbnail").getChildByName("holeLength");
			holeLengthLabel.setText(meters);

			// update par

			String holePar = "Par " + pd.course.getHole(pd.currentHoleIndex + 1).par;
			Label holeParLabel = (Label) _scoreBoard.getChildByName("levelThumbnail").getChildByName("holePar");
			holeParLabel.setText(holePar);

		}
		
		final Label playerNameLabels[] = new Label[4];
		final Label scoreLabels[] = new Label[4];
		final PhysicsSprite playerImages[] = new PhysicsSprite[4];
		final PhysicsSprite podiumImages[] = new PhysicsSprite[4];

		playerNameLabels[0] = (Label) _scoreBoard.getChildByName("firstPlayerName");
		scoreLabels[0] = (Label) _scoreBoard.getChildByName("firstPlayerScoreText");
		playerImages[0] = _scoreBoard.getChildByName("firstThumbnail");

		playerNameLabels[1] = (Label) _scoreBoard.getChildByName("secondPlayerName");
		scoreLabels[1] = (Label) _scoreBoard.getChildByName("secondPlayerScoreText");
		playerImages[1] = _scoreBoard.getChildByName("secondThumbnail");

		playerNameLabels[2] = (Label) _scoreBoard.getChildByName("thirdPlayerName");
		scoreLabels[2] = (Label) _scoreBoard.getChildByName("thirdPlayerScoreText");
		playerImages[2] = _scoreBoard.getChildByName("thirdThumbnail");

		playerNameLabels[3] = (Label) _scoreBoard.getChildByName("fourthPlayerName");
		scoreLabels[3] = (Label) _scoreBoard.getChildByName("fourthPlayerScoreText");
		playerImages[3] = _scoreBoard.getChildByName("fourthThumbnail");
		
		// get podium if it exist
		
		PhysicsSprite podiumObj = _scoreBoard.getChildByName("podium");
		
		if(podiumObj != null) {
			podiumImages[0] = podiumObj.getChildByName("firstPlace");
			podiumImages[1] = podiumObj.getChildByName("secondPlace");
			podiumImages[2] = podiumObj.getChildByName("thirdPlace");
			podiumImages[3] = podiumObj.getChildByName("fourthPlace");
		}



		int[] totalScore = new int[4];

		// Totals sum every hole of the course for each player.
		for(int i = 0; i < pd.course.getHoleCount(); i++){
			for(int p = 0; p < pd.players.length; p++){
				totalScore[p] += pd.scores[p][i];
			}
		}

		// parSoFar sums par up to and including the current hole. Example: pars 3, 4, 3 at hole
		// index 1 give 7, so a total of 8 shows as 8 (+1).
		int totalPar = 0, parSoFar = 0;
		for(int i = 0; i < pd.course.getHoleCount(); i++){
			totalPar += pd.course.getHole(i).par;
			if(i == pd.currentHoleIndex)
				parSoFar = totalPar;
		}



		// name, total score, profile image, podium image per player
		String[][] playerScores = new String[pd.players.length][4];

		// find correct names for player profile background
		String[][] playerProfiles = {
				{findCorrectProfileImage(1), pd.selectedCharacters[0]},
				{findCorrectProfileImage(2), pd.selectedCharacters[1]},
				{findCorrectProfileImage(3), pd.selectedCharacters[2]},
				{findCorrectProfileImage(4), pd.selectedCharacters[3]}
		};

		for(int i = 0; i < pd.players.length; i++){
			playerScores[i][0] = pd.players[i].name;
			playerScores[i][1] = "" + (totalScore[i]);
			playerScores[i][2] = playerProfiles[i][0];
			playerScores[i][3] = playerProfiles[i][1];
		}

		// Slots beyond the player count are hidden; thumbnail and podium images can be absent,
		// hence the null checks.
		for(int i = pd.players.length; i < 4; i++){
			playerNameLabels[i].visible = false;
			scoreLabels[i].visible = false;
			if(playerImages[i] != null) playerImages[i].visible = false;
			if(podiumImages[i] != null) podiumImages[i].visible = false;
		}

		// Sorts ascending by total strokes, so the fewest strokes take the first slot. Arrays.sort
		// on objects is stable, so equal totals keep player order.
		Arrays.sort(playerScores, new Comparator<String []>() {
			@Override
			public int compare(String[] lhs, String[] rhs) {
				String left = lhs[1];
				String right = rhs[1];
				return Integer.parseInt(left) - Integer.parseInt(right);
			}
		});

		// apply action for each label and image
		float fall = 10f;
		float fallTime = 0.3f;
		float waitTime = 0.2f;
		for(int i = 0; i < playerScores.length; i++){
			playerNameLabels[i].setText(playerScores[i][0]);
			// Shown relative to parSoFar: above par gets a plus sign, while par or better prints
			// as 0 or a negative number.
			int score = Integer.parseInt(playerScores[i][1]) - parSoFar;
			String scoreText;
			if(score > 0){
				scoreText = "+"+score;
			} else {
				scoreText = Integer.toString(score);
			}
			scoreLabels[i].setText(playerScores[i][1] + " (" + scoreText + ")");
			
			
			if(playerImages[i] != null) {
				playerImages[i].setRegion(_director.getAtlasManager().findRegion(playerScores[i][2]));
				// Rows drop in one after another, 0.2 s apart, each falling 10 units over 0.3 s.
				fallAnimation(playerImages[i], i * waitTime, fallTime, new Vector2(0,-fall));
			}
			if(podiumImages[i] != null) {
				podiumImages[i].setRegion(_director.getAtlasManager().findRegion(playerScores[i][3]));
			}


			
			fallAnimation(playerNameLabels[i], i * waitTime, fallTime, new Vector2(0,-fall));
			fallAnimation(scoreLabels[i], i * waitTime, fallTime, new Vector2(0,-fall));
			
			// time to add new highscore
			if(podiumObj != null) {
				// Only the final podium board records results: the course highScore keeps the
				// lowest score relative to par across players, and each player's negated score
				// goes to the negative score achievement.
				if(score < _director.getPersistentData().course.highScore) {
					_director.getPersistentData().course.highScore = score;
					_director.getPersistentData().saveGameFile();
				}
				_director.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.NEGATIVE_SCORE, -score);
			}
		}

		// The overlay sits at 109 so the scoreboard draws over it, and the HUD is hidden.
		_blackScreen.setZOrder(109);
		_blackScreen.runAction(new ActionFadeTo(0.5f, 0.4f));
		_blackScreen.setActive(true);
		_scoreBoard.visible = true;

		_hud.visible = false;
	}

	/**
	 * Maps the 1-based player's selected character key to the name of its profile image region. An
	 * unknown key is logged and gives an empty name.
	 */
	private String findCorrectProfileImage(int playerNumber){

		String playerProfile = "";

		PersistentData pd = _director.getPersistentData();

		if(pd.selectedCharacters[playerNumber-1].equals("catrina_whole")){
			playerProfile = "CatrinaProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("jeremy_whole")){
			playerProfile = "JeremyProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("seppo_whole")){
			playerProfile = "SeppoProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("will_whole")){
			playerProfile = "WillProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("chicken_whole")){
			playerProfile = "ChickenProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("panda_whole")){
			playerProfile = "PandaProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("zombie_whole")){
			playerProfile = "ZombieProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("astronaut_whole")){
			playerProfile = "AstronautProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("cale_whole")){
			playerProfile = "CaleProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("manabu_whole")){
			playerProfile = "ManabuProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("martin_whole")) {
			playerProfile = "MartinProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("marvin_whole")) {
			playerProfile = "MarvinProfile";
		} else if(pd.selectedCharacters[playerNumber-1].equals("paul_whole")) {
			playerProfile = "PaulProfile";
		} else {
			Logger.log("ERROR: unknown player profile name");
		}

		return playerProfile;

	}


	/**
	 * Makes a sprite drop into place: it is shifted back by fallVector and made transparent, then
	 * after waitTime it moves forward by fallVector with ease-out while fading in over fallTime.
	 * It ends where it started; with (0, -10) it starts 10 units higher.
	 */
	private void fallAnimation(final PhysicsSprite sprite, float waitTime, float fallTime, final Vector2 fallVector){

		final float finalFallTime = fallTime;
		final Vector2 finalFallVector = fallVector;

		sprite.setPosition(sprite.getX() - fallVector.x , sprite.getY() - fallVector.y);
		sprite.setAlpha(0);
		sprite.runAction(new ActionSequence(
				new ActionDelay(waitTime),
				new ActionCall(sprite){

					@Override
					public void call(PhysicsSprite target)
					{
						target.runAction(new ActionEase(new ActionMoveBy(finalFallVector.x, finalFallVector.y, finalFallTime), ActionEase.EaseType.Out));
						target.runAction(new ActionFadeTo(1, finalFallTime));

					}
				}
		));
	}

	/**
	 * Advances to the next hole. Past the last hole it returns to the editor for editor tests and
	 * to the menu otherwise; else a new GameScene reads the raised currentHoleIndex in its init.
	 */
	private void nextRound() {
		PersistentData pd = _director.getPersistentData();
		pd.currentHoleIndex += 1;

		// if done, leave the game
		if(pd.currentHoleIndex >= pd.course.getHoleCount()){
			if(_director.getPersistentData().editorCourse != null) {
				_director.setScene(new EditorScene(), SceneDirector.FadeType.BLACK);
			} else { // for player games
				_director.setScene(new MenuScene(), SceneDirector.FadeType.BLACK);
			}

			// load next level
		} else {
			_director.setScene(new GameScene());
		}
	}

	/**
	 * Casts a ray straight down from the disc to y = -10 metres, and the callback leaves the
	 * nearest solid hit in _rayCastEnd. A hit above y = 0 becomes the throw spot, so a disc at
	 * (50, 12) over ground at 3 gives (50, 3). With no hit, y stays 0 and the disc's own position
	 * is used.
	 */
	private Vector2 throwPositionFromDisc(PhysicsDisc disc)
	{
		Vector2 disPosition = disc.getWorldPosition();


		//cast a ray from the disc to below the map
		Vector2 rayCastDestination = new Vector2(disPosition.x, -10);
		_rayCastEnd = new Vector2();
		_world.rayCast(_positionCallback, disPosition, rayCastDestination);

		if(_rayCastEnd.y > 0){
			return _rayCastEnd;
		}
		return disc.getWorldPosition();
	}

	/**
	 * Acts only for the current player's disc and only once per throw, guarded by _discStopped. A
	 * disc in a reposition tree area is moved out of the tree, one in an out-of-bounds tree area
	 * counts as out of bounds, and otherwise the disc is disabled and play moves on. At nine or
	 * more over par the player gives up: par 3 with 12 strokes gives 9.
	 */
	@Override
	public void discStopped(PhysicsDisc disc)
	{
		if(!_discStopped){
			if(disc == _discs[_currentPlayerIndex]){
				Logger.log("Disc has stopped for player "+disc.playerNumber + " tree reps count " + disc.treeReposAreaCount + " tree ob count " + disc.treeObAreaCount);
				if(disc.treeReposAreaCount > 0){
					discInTree(disc);
				} else if(disc.treeObAreaCount > 0){
					discOutOfBounds(disc);
				} else {
					_discStopped = true;
					_discs[_currentPlayerIndex].enabled = false;
					PersistentData pd = _director.getPersistentData();
					int par = pd.course.getHole(pd.currentHoleIndex).par;
					int score = pd.scores[_currentPlayerIndex][pd.currentHoleIndex];
					if(score - par >= 9){
						giveUp();
					} else {
						gotoNextPlayer();
					}
				}
			}
		}
	}

	/**
	 * Records the throw: stores the disc, disables aiming, wears the disc, adds a stroke to this
	 * hole and switches the camera from scrolling to following the disc.
	 */
	@Override
	public void discThrown(PhysicsDisc disc, float throwForce) {

		_discs[_currentPlayerIndex] = disc;
		Logger.log("Disc has been thrown with force " + throwForce);
		_characterController[_currentPlayerIndex].enabled = false;
		_discStopped = false;

		// wear the disc depending on throw force and plastic durability
		float baseIncrease = 3f;
		// Wear per throw = (1 / durability) * (force / max force) / 3. Example: durability 2 at
		// full force loses 0.5 / 3, about 0.167; health is clamped at 0.
		disc.disc.health -= (1 / disc.disc.plastic.durability)  * (throwForce / _characterController[_currentPlayerIndex].getMaxThrowForce()) / baseIncrease;
		if(disc.disc.health <= 0)
			disc.disc.health = 0;

		PersistentData pd = _director.getPersistentData();

		pd.scores[_currentPlayerIndex][pd.currentHoleIndex] += 1;

		//Add object to objectFollower
		_scrollController.setActive(false);
		_objectFollower.setActive(true);
		_objectFollower.followObject(disc);

		
		//particle effects
		for(WindParticles wp: _windParticles) {
			// Bursts start at the disc's screen position: metres from the camera times pixel
			// scale, pixels per metre and UI scale. Strength is 400 at full force and 200 at half.
			Vector2 discPosition = disc.getWorldPosition();
			float x = (discPosition.x - _sceneCamera.getX()) * _pixelScale * _pixelsToMetersScale * getUIScale();
			float y = (discPosition.y - _sceneCamera.getY()) * _pixelScale * _pixelsToMetersScale * getUIScale();
			wp.explosionAt(x, y, (400f * throwForce / _characterController[_currentPlayerIndex].getMaxThrowForce()));
		}
	}

	/**
	 * Shows an Out of Bounds label near the disc, removes the disc and passes the turn after half
	 * a second. The stroke was already counted in discThrown, and with no disc left gotoNextPlayer
	 * puts the player back at the stored position on their next turn.
	 */
	@Override
	public void discOutOfBounds(PhysicsDisc disc) {
		if(!_discOutOfBounds) {
			//Play correct throw FX
			_director.getAudioManager().playAudioEvent("obThrow" + _characterController[_currentPlayerIndex].gender);

			Logger.log("Disc has got out of bounds");
			_discOutOfBounds = true;
			_discStopped = true;

			Label scoreLabel = new Label(_director.getFontManager().getTtfFont(
					_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, Color.BLACK));
			scoreLabel.setText("Out of Bounds!");

			Vector2 pos = disc.getWorldPosition();
			System.out.println("Pos: "+pos.x + ", "+pos.y);

			// World metres to UI coordinates. The label is then clamped 140 from the sides (clear
			// of the Pause and Quest buttons), 40 from the bottom and 50 from the top.
			float px = ((pos.x - _sceneCamera.getX()) / _sceneCamera.getScale()) * _uiCamera.getScale();
			float py = ((pos.y - _sceneCamera.getY()) / _sceneCamera.getScale()) * _uiCamera.getScale();
			float borderDistance = 140;
			float bottomDistance = 40;
			float topDistance = 50;

			if(px < borderDistance)
				px = borderDistance;
			else if(px > _director.getWindowWidth() * _uiCamera.getScale() - borderDistance)
				px = _director.getWindowWidth() * _uiCamera.getScale() - borderDistance;

			if(py < bottomDistance)
				py = bottomDistance;
			else if(py > _director.getWindowHeight() * _uiCamera.getScale() - topDistance) //Keep the y-position far from the bottom and top of the screen
				py = _director.getWindowHeight() * _uiCamera.getScale() - topDistance;

			scoreLabel.setPosition(px, py);
			scoreLabel.setScale(1);
			scoreLabel.setZOrder(Constants.ZINDEX_IN_GAME_LABEL);
			addObject(scoreLabel);

			float fadeTime = 2;
			// The label rises 20 units over two seconds, fades out during the second second, then
			// removes itself.
			scoreLabel.runAction(new ActionEase(new ActionMoveBy(0, 20, fadeTime), ActionEase.EaseType.Out));

			scoreLabel.runAction(new ActionSequence(
				new ActionDelay(fadeTime * 0.5f),
				new ActionFadeTo(0, fadeTime * 0.5f),
				new ActionCall(scoreLabel){
					@Override
					public void call(PhysicsSprite target) {
						removeObject(target);			
					}
				}));

			removeObject(_discs[_currentPlayerIndex]);
			_discs[_currentPlayerIndex] = null;

			gotoNextPlayer(0.5f);
		}
	}

	/**
	 * Moves a disc stuck in a tree to one side of it. Without a recorded tree, or when the tree's
	 * parent lacks spawnLeft or spawnRight, the disc counts as out of bounds.
	 */
	public void discInTree(PhysicsDisc disc)
	{
		if(!_discOutOfBounds){
			if(disc.currentTree == null){
				discOutOfBounds(disc);
			} else {
				PhysicsSprite treeParent = disc.currentTree.getParent();
				PhysicsSprite left = treeParent.getChildByName("spawnLeft");
				PhysicsSprite right = treeParent.getChildByName("spawnRight");

				if(left != null && right != null){
					Logger.log("Disc in tree");
					float discX = disc.getWorldPosition().x;
					float distanceToLeft = Math.abs(discX - left.getWorldPosition().x);
					float distanceToRight = Math.abs(discX - right.getWorldPosition().x);

					// check if there are walls on left or right of treeparent
					// find left and right distance
					int tileX = (int)(discX *_pixelsToMetersScale / _levelMap.getTileWidth());

					// Tile coordinates from metres: value * 10 / tile size, so 32 m with 16-pixel
					// tiles gives 320 / 16 = 20. The tiles one column left and right of the tree's
					// parent, one row further along y, are read as walls.
					Vector2 parentPos = treeParent.getWorldPosition();
					int parentX = (int)(parentPos.x * _pixelsToMetersScale / _levelMap.getTileWidth());
					int parentY = (int)(parentPos.y * _pixelsToMetersScale / _levelMap.getTileHeight());
					Tile leftWall = _levelMap.tileAt(parentX - 1, parentY + 1); // parentpos y is going up so add 1 to go down
					Tile rightWall = _levelMap.tileAt(parentX + 1, parentY + 1);
					Logger.log("Walls left: " + (leftWall != null) +" right: "+(rightWall != null));
					// find the best place for new position
					Vector2 targetPosition;
					// The left spot is allowed when the disc is not in the first column and there
					// is no left wall; if the right side is open too, the nearer spot wins.
					// Whenever the left spot is not allowed, the right spot is used.
					if(tileX > 0 && leftWall == null) {
						if(tileX < _levelMap.getWidth() - 1 && rightWall == null){
							// both options are available for place to play
							if(distanceToLeft < distanceToRight){ //left position
								targetPosition = left.getWorldPosition();
							} else {
								targetPosition = right.getWorldPosition();
							}
						} else {
							targetPosition = left.getWorldPosition();
						}
					} else {
						targetPosition = right.getWorldPosition();
					}

					// A spot inside an out-of-bounds area sends the disc out of bounds instead.
					if(_levelMap.isPointOb(targetPosition.x*_pixelsToMetersScale, targetPosition.y*_pixelsToMetersScale)){
						discOutOfBounds(disc);
					} else {
						// The spot is stored and the disc removed, so on this player's next turn
						// gotoNextPlayer finds no disc and starts from the spot. The guard flag
						// stops a second handling this frame, and the turn passes at once without
						// a delay.
						setPlayerPos(targetPosition, _currentPlayerIndex);
						_discOutOfBounds = true;
						_discStopped = true;
						removeObject(_discs[_currentPlayerIndex]);
						_discs[_currentPlayerIndex] = null;

						gotoNextPlayer();
					}
				} else {
					discOutOfBounds(disc);
				}
			}
		}
	}

	/**
	 * Scores a holed disc once: disc.enabled is cleared on the first call, so later calls do
	 * nothing. The stroke count names the result, feeds statistics and the daily quest, marks the
	 * player finished and passes the turn after half a second.
	 */
	@Override
	public void goalThrown() 
	{
		Logger.log("Goal!");

		PhysicsDisc disc = _discs[_currentPlayerIndex];
		if(disc == null){
			Logger.log("#Warning: no disc in goal");
		} else if(disc.enabled){
			// disable the disc so the goal is only counted once
			disc.enabled = false;
			_director.getAudioManager().playAudioEvent("basketCling");

			PersistentData pd = _director.getPersistentData();

			//Label popups when the player get +1, +2 and so on
			Label scoreLabel = new Label(_director.getFontManager().getTtfFont(
					_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, Color.BLACK));
			scoreLabel.setText(scoreName(pd.scores[_currentPlayerIndex][pd.currentHoleIndex]));
			int par = pd.course.getHole(pd.currentHoleIndex).par;
			int score = pd.scores[_currentPlayerIndex][pd.currentHoleIndex];
			int difference = score - par;


			// The ace check comes first, so a hole in one on a par 2, which is also one under par,
			// counts as a hole in one and not as a birdie.
			if(score == 1) {

				if(_dq.getQuestType() == DailyQuest.QuestType.HOLE_IN_ONE) {
					_dq.increaseWork(1);
				}
				_director.getPersistentData().stats.addHoleInOnes(1);
			} else if(difference == -1) {
				if(_dq.getQuestType() == DailyQuest.QuestType.BIRDIE) {
					_dq.increaseWork(1);
				}
				_director.getPersistentData().stats.addBirdies(1);
			}
			else if(difference == -2) {
				if(_dq.getQuestType() == DailyQuest.QuestType.EAGLE) {
					_dq.increaseWork(1);
				}
				_director.getPersistentData().stats.addEagles(1);
			}
			else if(difference == -3)
				_director.getPersistentData().stats.addAlbatrosses(1);
			else if(difference == -4)
				_director.getPersistentData().stats.addCondors(1);


			Vector2 pos = disc.getWorldPosition();
			System.out.println("Pos: "+pos.x + ", "+pos.y);

			float px = ((pos.x - _sceneCamera.getX()) / _sceneCamera.getScale()) * _uiCamera.getScale();
			float py = ((pos.y - _sceneCamera.getY()) / _sceneCamera.getScale()) * _uiCamera.getScale();

			scoreLabel.setPosition(px, py);
			scoreLabel.setScale(1);
			scoreLabel.setZOrder(Constants.ZINDEX_IN_GAME_LABEL);
			addObject(scoreLabel);

			float fadeTime = 2;
			scoreLabel.runAction(new ActionEase(new ActionMoveBy(0, 20, fadeTime), ActionEase.EaseType.Out));

			scoreLabel.runAction(new ActionSequence(
					new ActionDelay(fadeTime * 0.5f),
					new ActionFadeTo(0, fadeTime * 0.5f),
					new ActionCall(scoreLabel){
						@Override
						public void call(PhysicsSprite target) {
							removeObject(target);
						}
					}));

			//So the player cant throw more
			_finishedPlayers[_currentPlayerIndex] = true;

			gotoNextPlayer(0.5f);
		}
	}

	/**
	 * Ends the hole for the current player, shows a +9 Give up label at the disc, marks the player
	 * finished and passes the turn after half a second. It reads the disc's position, so the
	 * current player's disc slot must be filled.
	 */
	public void giveUp(){
		Logger.log("Give up +9!");

		PhysicsDisc disc = _discs[_currentPlayerIndex];

		PersistentData pd = _director.getPersistentData();

		Label scoreLabel = new Label(_director.getFontManager().getTtfFont(
				_director.getLocalizationManager().getFontName(), 20, Color.WHITE, 2, Color.BLACK));
		scoreLabel.setText("+9 Give up");
		int par = pd.course.getHole(pd.currentHoleIndex).par;
		int score = pd.scores[_currentPlayerIndex][pd.currentHoleIndex];
		int difference = score - par;

		if(score == 1) {
			if(_dq.getQuestType() == DailyQuest.QuestType.HOLE_IN_ONE) {
				_dq.increaseWork(1);
			}
		} else if(difference == -1) {
			if(_dq.getQuestType() == DailyQuest.QuestType.BIRDIE) {
				_dq.increaseWork(1);
			}
		}
		else if(difference == -2) {
			if(_dq.getQuestType() == DailyQuest.QuestType.EAGLE) {
				_dq.increaseWork(1);
			}
		}

		Vector2 pos = disc.getWorldPosition();
		System.out.println("Pos: "+pos.x + ", "+pos.y);

		float px = ((pos.x - _sceneCamera.getX()) / _sceneCamera.getScale()) * _uiCamera.getScale();
		float py = ((pos.y - _sceneCamera.getY()) / _sceneCamera.getScale()) * _uiCamera.getScale();

		scoreLabel.setPosition(px, py);
		scoreLabel.setScale(1);
		scoreLabel.setZOrder(Constants.ZINDEX_IN_GAME_LABEL);
		addObject(scoreLabel);

		float fadeTime = 2;
		scoreLabel.runAction(new ActionEase(new ActionMoveBy(0, 20, fadeTime), ActionEase.EaseType.Out));

		scoreLabel.runAction(new ActionSequence(
				new ActionDelay(fadeTime * 0.5f),
				new ActionFadeTo(0, fadeTime * 0.5f),
				new ActionCall(scoreLabel){
					@Override
					public void call(PhysicsSprite target) {
						removeObject(target);
					}
				}));

		//So the player cant throw more
		_finishedPlayers[_currentPlayerIndex] = true;

		gotoNextPlayer(0.5f);
	}

	/**
	 * Names a stroke count relative to par and plays a voice clip for par or better. Example: par
	 * 4 with 2 strokes gives -2, Eagle; 7 strokes gives +3. Below condor, -5 and lower print as a
	 * negative number. Bogeys and worse play no sound.
	 */
	public String scoreName(int score){
		String gender = _characterController[_currentPlayerIndex].gender;

		if(score == 1) {
			_director.getAudioManager().playAudioEvent("eagleThrow" + gender);
			return "Hole in one";
		} else {
			PersistentData pd = _director.getPersistentData();
			int par = pd.course.getHole(pd.currentHoleIndex).par;

			int difference = score - par;

			if(difference > 2){
				return "+"+difference;
			} else if(difference == 2){
				return "Double bogey";
			} else if(difference == 1){
				return "Bogey";
			} else if(difference == 0){
				_director.getAudioManager().playAudioEvent("parThrow"+gender);
				return "Par";
			}  else if(difference == -1){
				_director.getAudioManager().playAudioEvent("birdieThrow"+gender);
				return "Birdie";
			} else if(difference == -2){
				_director.getAudioManager().playAudioEvent("eagleThrow"+gender);
				return "Eagle";
			} else if(difference == -3){
				_director.getAudioManager().playAudioEvent("eagleThrow"+gender);
				return "Albatross";
			}else if(difference == -4){
				_director.getAudioManager().playAudioEvent("eagleThrow"+gender);
				return "Condor";
			} 
			else {
				_director.getAudioManager().playAudioEvent("eagleThrow"+gender);
				return "-"+Math.abs(difference);
			}
		}
	}

	public TileMap getMap()
	{
		return _levelMap;
	}

	public PhysicsSprite getGoal()
	{
		return _goal;
	}

	@Override
	public void scrollChanged(float position, ScrollList sender) {

	}

	@Override
	public void zoomStarted() {
		//disable throwing aim
		throwingAllowed = false;
	}

	@Override
	public void zoomEnded() {
		throwingAllowed = true;
	}

	@Override
	public void itemSelected(int index, PhysicsSprite item, ScrollList sender) {

	}

	// track correct disc
	public DiscInstance getSelectedDisc() {
		return _selectedDisc;
	}

	// update selected disc data
	private void discSelected(int index, boolean animated){
		PersistentData pd = _director.getPersistentData();
		int playerIndex;
		if(_currentPlayerIndex >= 0){
			playerIndex = _currentPlayerIndex;
		} else {
			playerIndex = 0;
		}
		pd.selectedDiscIndex[playerIndex] = index;

		_selectedDisc = _director.getDataManager().getDisc(pd.playerBag[index]);

		// update label
		setSelectedDiscName(_selectedDisc);

		if(_discCards != null){

			float deselectedScale = 0.8f;
			float animationTime = 0.1f;

			ArrayList<Integer> playableDiscIds = new ArrayList<Integer>();
			for(int i = 0, len = pd.playerBag.length; i < len; i++){
				if(pd.unlockedBagSlots[i] && pd.playerBag[i] != 0){
					playableDiscIds.add(pd.playerBag[i]);
				}
			}

			if(playableDiscIds.size() != _discCards.length){
				Logger.logWarning("#Warning: amount of discs in player bag has changed");
			} else if(animated){
				for(int i = 0; i < _discCards.length; i++){
					PhysicsSprite card = _discCards[i];
					int discSlotIndex = (int) card.userObject;
					if(discSlotIndex == index){
						card.stopAllActions();
						card.runAction(new ActionScaleTo(1, animationTime));
						Vector2 cardPos = card.getWorldPosition();
						_selectedDiscLabel.setPosition(cardPos.x, cardPos.y - card.getHeight() * 0.5f - 15 * _uiCamera.getScale());
					} else {
						if(card.getScaleX() > deselectedScale){
							card.stopAllActions();
							card.runAction(new ActionScaleTo(deselectedScale, animationTime));
							card.runAction(new ActionSequence(
									new ActionDelay(0.1f + animationTime)
							));
						}
					}
				}
			} else {
				for(int i = 0; i < _discCards.length; i++){
					PhysicsSprite card = _discCards[i];
					int discSlotIndex = (int) card.userObject;
					if(discSlotIndex == index){
						card.stopAllActions();
						card.setScale(1);
						Vector2 cardPos = card.getWorldPosition();
						_selectedDiscLabel.setPosition(cardPos.x, cardPos.y - card.getHeight() * 0.5f - 15 * _uiCamera.getScale());
					} else {
						if(card.getScaleX() > deselectedScale){
							card.stopAllActions();
							card.setScale(deselectedScale);
						}
					}
				}
			}
		}
	}

	/**
	 * Splits the disc name on whitespace: the first word goes to the type labels, the second to
	 * the name labels, and further words are not shown. With a one-word name, the label beside the
	 * bag button is cleared while the HUD name label keeps its old text.
	 */
	private void setSelectedDiscName(DiscInstance disc){
		String discNames[] = disc.name.split("\\s+");
		if(discNames.length > 1){
			_discLabel1.setText(discNames[1]);
			Label discName = (Label) _hud.getChildByName("discName");
			discName.setText(discNames[1]);
		}
		else {
			_discLabel1.setText("");
		}

		if(discNames.length > 0){
			_discLabel2.setText(discNames[0]);
			Label discType = (Label) _hud.getChildByName("discType");
			discType.setText(discNames[0]);

		}
		else {
			_discLabel2.setText("");
		}
	}

	/**
	 * Steps timedAction can queue; update runs only GOTO_NEXT_PLAYER and NEXT_TURN.
	 */
	private enum TimedAction
	{
		GOTO_NEXT_PLAYER,
		NEXT_TURN,
		NEXT_ROUND,
		END_GAME,
	}



}
