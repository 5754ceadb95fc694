package com.daltabex.pdg2;

import com.badlogic.gdx.ApplicationAdapter;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.InputProcessor;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.g2d.SpriteBatch;
import com.badlogic.gdx.math.Matrix4;
import com.daltabex.pdg2.nativemanagers.IAdManager;
import com.daltabex.pdg2.nativemanagers.IAdManagerListener;
import com.daltabex.pdg2.nativemanagers.IAnalyticsManager;
import com.daltabex.pdg2.nativemanagers.IAudioSystem;
import com.daltabex.pdg2.nativemanagers.INativeCallManager;
import com.daltabex.pdg2.nativemanagers.ISocialManager;
import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.ColorLayer;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionDelay;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.scene.AtlasManager;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.utils.AchievementManager;
import com.daltabex.pdg2.utils.AudioManager;
import com.daltabex.pdg2.utils.CCBReader;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.DataManager;
import com.daltabex.pdg2.utils.FontManager;
import com.daltabex.pdg2.utils.LocalizationManager;
import com.daltabex.pdg2.utils.PersistentData;

/**
 * Root application. It owns the platform managers, forwards input to the current scene, and
 * switches scenes. A switch requested during a frame is held until that frame has rendered.
 */
public class DiscGame extends ApplicationAdapter implements SceneDirector, InputProcessor, IAdManagerListener
{
	private SpriteBatch batch;
	
	private int windowWidth, windowHeight;
	private int canvasWidth, canvasHeight;
	/**
	 * One canvas side always keeps this base size, and the other is cut to the window ratio.
	 */
	public static final int pixelMaxWidth = 320;
	public static final int pixelMaxHeight = 240;
	
	private CCBReader _ccbReader;
	
	//persistent data for saves
	private PersistentData _persistentData;
	
	private INativeCallManager _nativeCallManager;
	
	private FontManager _fontManager;
	
	private IAdManager _adManager;
	
	private IAudioSystem _audioSystem;
	
	private AudioManager _audioManager;
	
	private DataManager _dataManager;

	private IAnalyticsManager _analyticsManager;
	
	private ISocialManager _socialManager;
	
	private AchievementManager _achievementManager;
	
	private LocalizationManager _localizationManager;
	
	private Scene _currentScene;
	
	private Scene _nextScene = null;
	
	// constant useful for logic rates
	public static final float fixedDelta = 1.0f / 60.0f;
	private float fixedDeltaCounter = 0.0f;
	private boolean _inGameLoop = false;

	private AtlasManager _atlasManager;
	
	private String _previousSceneName;
	
	private SceneDirector.FadeType _fadeType = FadeType.NONE;
	
	/**
	 * The ad, native call, analytics and social managers are dereferenced here, so their setters
	 * must run before create.
	 */
	@Override
	public void create()
	{
		windowWidth = Gdx.graphics.getWidth();
		windowHeight = Gdx.graphics.getHeight();
		
		//fix canvas size 
		initializeCanvasSize();
		
		batch = new SpriteBatch();

		_ccbReader = new CCBReader();
		
		this.initPersistentData();
		
		_fontManager = new FontManager();
		
		// The listener is attached before initialize so ad callbacks reach this game from the
		// start.
		this._adManager.setListener(this);
		this._adManager.initialize();
		
		this._nativeCallManager.initialize();
		
		this._analyticsManager.initialize();
		
		//use logger - message ends up in device log
		Logger.setNativeManager(this._nativeCallManager);
		
		this._socialManager.initialize();
		
		// Ortho camera in window pixels with the origin at bottom-left, matching the Y flip in the
		// touch handlers.
		Matrix4 cameraMatrix = new Matrix4();
		cameraMatrix.setToOrtho2D(0, 0, windowWidth, windowHeight);
		batch.setProjectionMatrix(cameraMatrix);
		
		Gdx.input.setInputProcessor(this);

		// The first scene is set last, once the managers and the input processor are ready.
		this.setScene(Scene.firstScene());
	}
	
	private void initPersistentData()
	{
		if (this._persistentData == null) 
		{
			this._persistentData = new PersistentData(this);
		}
	}
	
	/**
	 * Example: window 1000x400 gives ratio 2.5, ratioDiffWidth 0.32 and ratioDiffHeight 0.6. Width
	 * keeps 320 and height becomes ceil(320 / 2.5) = 128, so the canvas is 320x128.
	 */
	public void initializeCanvasSize()
	{
		// keep the pixel canvas at 320x240 and extend one side to match the window ratio
		float screenRatio = (float)windowWidth / (float)windowHeight;
		float ratioDiffWidth = (float)pixelMaxWidth / windowWidth;
		float ratioDiffHeight = (float)pixelMaxHeight / windowHeight;
		
		this.canvasWidth = pixelMaxWidth;
		this.canvasHeight = pixelMaxHeight;
		
		if(ratioDiffWidth < ratioDiffHeight)
		{
			this.canvasHeight = (int)Math.ceil( ((float)pixelMaxWidth) / screenRatio );
		}else
		{
			this.canvasWidth = (int)Math.ceil( ((float)pixelMaxHeight) * screenRatio );
		}

	}

	@Override
	public void render () 
	{
		// Nothing updates or draws until the current scene reports it is initialized.
		if(_currentScene != null && _currentScene.isInitialized())
		{
			// While this is set, setScene only queues the new scene, so the running scene is never
			// replaced mid-frame.
			_inGameLoop = true;
			float delta = Gdx.graphics.getDeltaTime();
			
			//update audio manager
			if(_audioManager != null)
			{
				_audioManager.update(delta);
			}
			
			this.fixedDeltaCounter += delta;

			int safeLoop = 0;
			// A frame shorter than one step is rounded up, so at least one fixed update runs every
			// frame, even above 60 fps.
			if(fixedDeltaCounter < fixedDelta)
			{
				fixedDeltaCounter = fixedDelta;
			}
			// At most 5 fixed steps run per frame. A 0.1 s frame holds 6 steps, but only 5 run.
			while(fixedDeltaCounter >= fixedDelta && safeLoop < 5)
			{
				safeLoop++;
				_currentScene.sceneFixedUpdate(DiscGame.fixedDelta);
				fixedDeltaCounter -= fixedDelta;
			}
			// When the cap is hit, the leftover time is dropped rather than carried into the next
			// frame.
			if(safeLoop >= 5)
			{
				fixedDeltaCounter = 0;
			}
			
			_currentScene.sceneUpdate(delta);
			
			batch.begin();
				Gdx.gl.glClearColor(0, 0, 0, 1);//setup background color
				Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
			batch.end();
			this._currentScene.sceneRender(batch);
			
			_inGameLoop = false;
			// A scene queued during this frame is applied after rendering, with the fade type
			// stored at request time.
			if(_nextScene != null)
			{
				setScene(_nextScene, _fadeType);
				_nextScene = null;
			}
			
		}
	}
	
	@Override
	public void dispose () 
	{
		batch.dispose();
	}

	/**
	 * Only the stored size changes. getDefaultCameraMatrix picks it up, but the canvas size and
	 * the batch projection keep the values set in create.
	 */
	@Override
	public void resize(int width, int height)
	{
		// resize your screen here. The parameters represent the new window size.
		windowWidth = width;
		windowHeight = height;
	}

	@Override
	public void pause()
	{
		
	}

	@Override
	public void resume()
	{
		
	}

	@Override
	public void setScene(Scene newScene)
	{
		this.setScene(newScene, FadeType.NONE);
	}
	
	/**
	 * Only NONE and BLACK take effect. BLACK fades the current scene to black over 0.3 s before
	 * switching, so it needs a current scene.
	 */
	@Override
	public void setScene(final Scene newScene, final FadeType fadeType)
	{
		this._fadeType = fadeType;
		// A later request in the same frame overwrites both the queued scene and its fade type.
		if(this._inGameLoop)
		{
			this._nextScene = newScene;
		}
		else if(this._fadeType == FadeType.BLACK)
		{
			ColorLayer fadeOut = new ColorLayer(Color.BLACK, this.windowWidth, this.windowHeight);
			fadeOut.useWorldCamera = false;
			fadeOut.setAnchorPoint(0, 0);
			// A high z-order and the screen camera let the layer cover the whole window above
			// scene content.
			fadeOut.setZOrder(Constants.ZINDEX_BLACK_FADE_LAYER);
			fadeOut.setAlpha(0.0f);
			this._currentScene.addObject(fadeOut);
			
			AnimationAction fadeToBlack = new ActionSequence(new ActionFadeTo(1.0f, 0.3f), new ActionCall(fadeOut) {
				@Override
				public void call(PhysicsSprite sender) 
				{
					DiscGame.this.changeScene(newScene);
				}
			});
			fadeOut.runAction(fadeToBlack);
		}
		else if(this._fadeType == FadeType.NONE)
		{
			this.changeScene(newScene);
		}
	}
	
	/**
	 * Finishes the old scene and records its class name for getPreviousSceneName. It points the
	 * CCB reader at the new scene, or at null when that is not a PhysicsScene, then initializes
	 * the new scene.
	 */
	private void changeScene(final Scene newScene)
	{
		if(this._currentScene != null)
		{
			this._currentScene.finish();
			this._previousSceneName = this._currentScene.getClass().getSimpleName();
			this._currentScene = null;
		}
		
		//set new scene
		if(newScene instanceof PhysicsScene)
		{
			//pass scene to ccbReader
			this._ccbReader.setScene((PhysicsScene)newScene);
		}
		else
		{
			this._ccbReader.setScene(null);
		}
		this._currentScene = newScene;
		
		this._currentScene.initialize(this);
		
		//add fade in layer
		if(this._fadeType == FadeType.BLACK)
		{
			ColorLayer fadeOut = new ColorLayer(Color.BLACK, this.windowWidth, this.windowHeight);
			fadeOut.useWorldCamera = false;
			fadeOut.setAnchorPoint(0, 0);
			fadeOut.setZOrder(Constants.ZINDEX_BLACK_FADE_LAYER);
			this._currentScene.addObject(fadeOut);
			
			// Holds black for 0.2 s, fades out over 0.3 s, then the layer removes itself.
			AnimationAction fadeToTransparent = new ActionSequence(new ActionDelay(0.2f), new ActionFadeTo(0.0f, 0.3f), new ActionCall(fadeOut) {
				@Override
				public void call(PhysicsSprite sender) 
				{
					DiscGame.this._currentScene.removeObject(sender);
				}
			});
			fadeOut.runAction(fadeToTransparent);
		}
		
		// Reset so getFadeType reports NONE once a switch is done.
		this._fadeType = FadeType.NONE;
	}
	
	@Override
	public int getWindowWidth()
	{
		return this.windowWidth;
	}

	@Override
	public int getWindowHeight()
	{
		return this.windowHeight;
	}

	@Override
	public int getCanvasWidth()
	{
		return this.canvasWidth;
	}

	@Override
	public int getCanvasHeight()
	{
		return this.canvasHeight;
	}
	
	//input processor methods
	@Override
	public boolean keyDown(int keycode)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.keyDown(keycode);
	}

	@Override
	public boolean keyUp(int keycode)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.keyUp(keycode);
	}

	@Override
	public boolean keyTyped(char character)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.keyTyped(character);
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		if(this._currentScene == null)
			return false;
		// libGDX screen Y grows downward, and scenes get a bottom-left origin. With height 1080, a
		// touch at screenY 0 arrives as 1080.
		return this._currentScene.touchDown(screenX, windowHeight - screenY, pointer, button);
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.touchUp(screenX, windowHeight - screenY, pointer, button);
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.touchDragged(screenX, windowHeight - screenY, pointer);
	}

	@Override
	public boolean mouseMoved(int screenX, int screenY)
	{
		if(this._currentScene == null)
			return false;
		return this._currentScene.mouseMoved(screenX, windowHeight - screenY);
	}

	@Override
	public boolean scrolled(float amountX, float amountY)
	{
		return false;
	}

	@Override
	public void setPersistentData(PersistentData pd)
	{
		this._persistentData = pd;
	}

	@Override
	public PersistentData getPersistentData()
	{
		return this._persistentData;
	}

	/**
	 * Created lazily and shared with DataManager.
	 */
	@Override
	public AtlasManager getAtlasManager()
	{
		if(this._atlasManager == null)
		{
			this._atlasManager = new AtlasManager();
		}
		return this._atlasManager;
	}

	@Override
	public Matrix4 getDefaultCameraMatrix()
	{
		Matrix4 cameraMatrix = new Matrix4();
		cameraMatrix.setToOrtho2D(0, 0, windowWidth, windowHeight);
		return cameraMatrix;
	}

	@Override
	public CCBReader getCCBReader()
	{
		return this._ccbReader;
	}

	@Override
	public FontManager getFontManager()
	{
		return this._fontManager;
	}
	
	@Override
	public DataManager getDataManager()
	{
		if(this._dataManager == null)
		{
			this._dataManager = new DataManager(this.getAtlasManager());
		}
		return this._dataManager;
	}

	public void setAdManager(IAdManager adManager)
	{
		this._adManager = adManager;
	}

	@Override
	public IAdManager getAdManager()
	{
		return this._adManager;
	}

	public void setAudioSystem(IAudioSystem audioSystem)
	{
		this._audioSystem = audioSystem;
	}

	/**
	 * Created on first use. It needs the audio system and native call manager to be set
	 * beforehand.
	 */
	@Override
	public synchronized AudioManager getAudioManager()
	{
		if(this._audioManager == null)
		{
			this._audioManager = new AudioManager(this._audioSystem, this._nativeCallManager.getAudioEffectExtension());
		}
		return this._audioManager;
	}
	
	public void setAnalyticsManager(IAnalyticsManager analyticsManager)
	{
		this._analyticsManager = analyticsManager;
	}

	@Override
	public IAnalyticsManager getAnalyticsManager()
	{
		return this._analyticsManager;
	}

	public void setNativeCallManager(INativeCallManager nativeCallManager)
	{
		this._nativeCallManager = nativeCallManager;
	}

	@Override
	public INativeCallManager getNativeCallManager()
	{
		return this._nativeCallManager;
	}

	@Override
	public String getPreviousSceneName()
	{
		return this._previousSceneName;
	}

	@Override
	public FadeType getFadeType() 
	{
		return this._fadeType;
	}

	public boolean openUrl(String fullUrl)
	{
		String[] urlParts = fullUrl.split("\\/");
		if(urlParts.length < 2)
	    {
	        return false;
	    }
		// Links can arrive before create has run, so persistent data is created here if it is
		// missing.
		this.initPersistentData();
	    if(urlParts[urlParts.length-2].equals("map"))
	    {
	    	Logger.log("Try to open map with data: "+urlParts[urlParts.length-1]);
	    	// With no scene yet, the map is kept in persistent data for later. Otherwise the scene
	    	// opens it right away.
	    	if(this._currentScene == null)
	    		this._persistentData.deepLinkMap = urlParts[urlParts.length-1];
	    	else
	    		this._currentScene.openDeepLinkMap(urlParts[urlParts.length-1]);
	    }
	    return true;
	}

	@Override
	public void adFinished(String rewardItem, boolean success) 
	{
	    // Music resumes on either outcome. Rewards, analytics, the save and the scene callback
	    // happen only on success.
	    this.getAudioManager().resumeMusic();
		if(success == false)
		{
			Logger.log("Ad watched but not finished!");
		}
		else
		{
			this.getAnalyticsManager().logEvent("ad:finished:"+rewardItem);
			//user watched an ad - reward user
			if(rewardItem.equals("UnlockSlot3"))
			{
				this._persistentData.unlockedBagSlots[2] = true;
			}
			else if(rewardItem.equals("UnlockSlot4"))
			{
				this._persistentData.unlockedBagSlots[3] = true;
			}
			else if(rewardItem.equals("IAPShopRandomDisc"))
			{
                // A disc already owned has its health refilled. A new disc is added, and the
                // collection achievement gets the new owned count.
                int newDiscIndex = this.getDataManager().getRandomDisc().id;
                this._persistentData.lastWonDiscIndex = newDiscIndex;
                if(this._persistentData.ownedDiscs.contains(newDiscIndex))
                {
                    //we already won this disc - refil battery
                    DiscInstance wonDisc = this.getDataManager().getDisc(newDiscIndex);
                    wonDisc.setFullHealth();
                }
                else
                {
                	this._persistentData.ownedDiscs.add(newDiscIndex);
                	//achievements -> discs collected -> check state
                	this.getAchievementManager().setAchivementValue(AchievementManager.AchievementType.DISCS_COLLECTED, this._persistentData.ownedDiscs.size());
                }
			}
			else if(rewardItem.equals("RepairDisc"))
			{
				Logger.log("Disc repaired!");
			}
			
			//store changes
			this._persistentData.saveGameFile();
			
			//scene callback
			if(this._currentScene != null)
			{
				this._currentScene.adFinished(rewardItem, success);
			}
		}
	}

	@Override
	public void adBegin(String rewardItem) 
	{
		//pause
		this.getAudioManager().pauseMusic();
		this.getAnalyticsManager().logEvent("ad:started:"+rewardItem);
	}

	@Override
	public LocalizationManager getLocalizationManager() 
	{
		if(this._localizationManager == null)
		{
			// Built once from the device locale. When overrideFont is true, extra characters from
			// the file are appended to the default font set.
			this._localizationManager = new LocalizationManager(this._nativeCallManager.getCurrentLocale());
			//chinese - try to load extra chinese characters
			if(this._localizationManager.overrideFont())
			{
				String filePath = "fonts/chinesecharacters.txt";
				String chineseCharacters = Gdx.files.internal(filePath).readString();
				this.getFontManager().setFontCharacters(this.getFontManager().getDefaultFontCharacters() + chineseCharacters);
			}
		}
		
		return this._localizationManager;
	}

	@Override
	public AchievementManager getAchievementManager()
	{
		if(this._achievementManager == null)
		{
			this._achievementManager = new AchievementManager(this._socialManager);
		}
		return this._achievementManager;
	}
	
	public void setSocialManager(ISocialManager socialManager)
	{
		this._socialManager = socialManager;
	}

	@Override
	public ISocialManager getSocialManager()
	{
		return this._socialManager;
	}
}
