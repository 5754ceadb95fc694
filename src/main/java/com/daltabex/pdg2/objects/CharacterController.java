/*
 * Turns touch input into disc throws for one character. touchDown accepts a touch only close to
 * the character. touchDragged starts aiming once the finger moves far enough sideways, then
 * rotates the aim sprite, shows a power label and cancels if the finger crosses back past its
 * start. touchUp spawns a disc at the release point and pushes it with a force scaled by drag
 * length. When a drag nears a screen edge, update eases the camera and shifts the stored start
 * point to match. setParentScene must run before any touch, because it sets _scene and the screen
 * bounds.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.gamescenes.GameStateController;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionDelay;
import com.daltabex.pdg2.objects.actions.ActionEase;
import com.daltabex.pdg2.objects.actions.ActionFadeTo;
import com.daltabex.pdg2.objects.actions.ActionMoveBy;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.utils.Constants;

public class CharacterController implements ISceneObject 
{
	private float _dragStartDistance = 10.0f;
	/**
	 * When false, touchDown ignores new touches, but a drag that is already running goes on.
	 */
	public boolean enabled = true;
	
	/**
	 * Implemented by the scene (picked up in setParentScene) or given through setListener. It
	 * receives scroll targets in screen units, and the camera is then not moved directly.
	 */
	public interface Listener
	{
		public void scrollChanged(float x,float y);
	}
	
	// Drag start position is saved here
	private int _startPositionX;
	private int _startPositionY;
	private int _dragStartPositionX;
	private int _dragStartPositionY;
	
	/*
	 * -1 character is pulled left
	 *  0 character is idle
	 * +1 character is pulled right
	 */
	private int _pullDirection = 0;
	/**
	 * _throwing is set by an accepted touchDown and cleared on release, on cancel or when throwing
	 * is disallowed. _dragging is set once the horizontal move passes _dragStartDistance. A throw
	 * needs both.
	 */
	private boolean _dragging;
	private boolean _throwing;
	/**
	 * Set to 35% of window height. Drags longer than this are clamped, so it marks 100% power.
	 */
	private float _dragRadius;
	/**
	 * Force at full drag. touchUp scales it by drag length divided by _dragRadius.
	 */
	private float _maxThrowForce = 400;
	/**
	 * Screen bounds inset by 5% of window height on every side. A finger beyond them can trigger a
	 * camera scroll.
	 */
	private float _minY;
	private float _minX;
	private float _maxY;
	private float _maxX;
	/**
	 * Set when a scroll starts on that axis and reset only in touchDown, so each axis scrolls at
	 * most once per touch.
	 */
	private boolean _cameraMovedX;
	private boolean _cameraMovedY;
	/**
	 * Total scroll in world units: the screen offset times the camera scale.
	 */
	private float _cameraMoveX;
	private float _cameraMoveY;
	/**
	 * Seconds left in each scroll, counted down in update. The *Time fields hold the full 0.8 s
	 * length.
	 */
	private float _cameraMoveTimerX;
	private float _cameraMoveTimerY;
	private float _cameraMoveTimeX;
	private float _cameraMoveTimeY;
	private float _cameraStartPositionX;
	private float _cameraStartPositionY;
	/**
	 * Linear progress (0 to 1) reached on the previous frame, used to get this frame's share of
	 * the scroll.
	 */
	private float _previousMovePositionX;
	private float _previousMovePositionY;
	/**
	 * Last finger position, so update can re-aim while the camera moves under a still finger.
	 */
	private int _previousX;
	private int _previousY;
	
	private ThrowIndicator _indicator;
	private float _characterStartX;
	private float _characterStartY;

	/**
	 * Appended to the grunt audio event names.
	 */
	public String gender;
	
	/**
	 * Created on the first aiming drag. It is set to null once animatePowerLabel hands it to the
	 * fade-out, which removes it.
	 */
	private Label _powerValueLabel;

	private GameScene _scene;
	private GameStateController _game;
	
	private PhysicsSprite _characterSprite;
	private PhysicsSprite _aim;
	private PhysicsSprite _idle;
	private PhysicsSprite _throw;
	private PhysicsSprite _throwPoint;
	private PhysicsSprite _releasePoint;
	private Listener _listener;
	
	/**
	 * Copied onto every disc this controller throws.
	 */
	public int playerNumber;

	/**
	 * Initialises CharacterController and uses given sprite
	 * as a container for other animations and points.
	 * Character Controller is responsible for drawing CharacterSprite, managing
	 * user input, animating character and throwing a disc.
	 */
	public CharacterController(PhysicsSprite characterSprite)
	{
		// If any of the five named children is missing, later methods fail, because each is
		// dereferenced without a null check.
		this._characterSprite = characterSprite;
		this._aim = (PhysicsSprite)this._characterSprite.getChildByName("aim");
		this._idle = (PhysicsSprite)this._characterSprite.getChildByName("idle");
		this._throw = (PhysicsSprite)this._characterSprite.getChildByName("throw");
		this._throwPoint = (PhysicsSprite)this._characterSprite.getChildByName("throwPoint");
		this._releasePoint = (PhysicsSprite)this._characterSprite.getChildByName("releasePoint");
	}

	@Override
	public boolean isRenderable() 
	{
		// Nothing is drawn here. The character sprite is added to the scene in setParentScene, and
		// render returns 0.
		return false;
	}
	
	@Override
	public void setParentScene(Scene scene) 
	{
		// The scene must be a GameScene or this cast throws. _game and _listener stay null unless
		// the scene implements them.
		this._scene = (GameScene)scene;
		this._characterSprite.setZOrder(Constants.ZINDEX_CHARACTER);
		scene.addObject(this._characterSprite);
		if (scene instanceof GameStateController)
			this._game = (GameStateController)scene;
		
		if (scene instanceof Listener)
			this._listener = (Listener)scene;
		
		// Setting borders
		this._minY = this._scene.getDirector().getWindowHeight() * 0.05f;
		this._minX = this._minY;
		this._maxX = this._scene.getDirector().getWindowWidth() - this._minX;
		this._maxY = this._scene.getDirector().getWindowHeight() - this._minY; 
		this._dragRadius = this._scene.getDirector().getWindowHeight() * 0.35f;
	}
	
	public boolean receiveTouch()
	{
		return true;
	}
	
	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) 
	{
		if (!this.enabled || !this._scene.throwingAllowed)
		{
			return false;
		}
		
		// Check if given touch is on character
		SceneCamera camera = this._scene.getSceneCamera();
		// Screen to world: screen * scale + camera offset. The character's screen position below
		// uses the inverse.
		float touchPositionX = screenX * camera.getScale() + camera.getX();
		float touchPositionY = screenY * camera.getScale() + camera.getY();
		// tolerance for touch
		float xTolerance = 2;
		// World-unit tolerance: the touch must fall strictly within ±2 in x and ±4 in y of the
		// character's world position.
		float yTolerance = 4;
		Vector2 characterPos = this._characterSprite.getWorldPosition();
		float characterPositionX = characterPos.x;
		float characterPositionY = characterPos.y;
		float characterScreenX = (characterPositionX - camera.getX()) / camera.getScale();
		float characterScreenY = (characterPositionY - camera.getY()) / camera.getScale();
		// Height of the throw point above the character in screen space, so _characterStartY holds
		// the throw point's screen y.
		float offsetY = (this._throwPoint.getWorldPosition().y - camera.getY()) / camera.getScale() - characterScreenY;
		this._characterStartX = characterScreenX;
		this._characterStartY = characterScreenY + offsetY; 
		// On a hit, all per-touch state is reset. Returning true claims the touch.
		if (touchPositionX > characterPositionX - xTolerance && touchPositionX < characterPositionX + xTolerance && 
			touchPositionY > characterPositionY - yTolerance && touchPositionY < characterPositionY + yTolerance)
		{
			// Starting position is saved
			this._startPositionX = screenX;
			this._startPositionY = screenY;
			this._cameraMovedX = false;
			this._cameraMovedY = false;
			this._throwing = true;
			this._dragging = false;
			this._pullDirection = 0;
			return true;
		}
		
		return false;
	}
	
	/**
	 * When throwing touch ends animation is stoped and arm is 
	 * thrown to release the disk
	 */
	@Override
	public boolean touchUp(int x, int y, int pointer, int button) 
	{
		// A throw happens only if aiming began. A plain tap just clears _throwing below.
		if (this._throwing && this._dragging)
		{
			this._aim.visible = false;
			this._idle.visible = false;
			this._throw.visible = true;
			// The throw pose continues from the last aim angle.
			this._throw.setRotation(this._aim.getRotation());
			animatePowerLabel();
			this._powerValueLabel = null;
			
			// Start minus release, so the disc flies opposite to the pull. Example: start x 300,
			// release x 200 gives newX = 100, a throw to the right.
			float newX = this._startPositionX - x;
			float newY = this._startPositionY - y;
			Vector2 vec = new Vector2(newX, newY);
			float distance = vec.len();
			// Distance is capped at _dragRadius, so force never exceeds _maxThrowForce.
			if (distance > this._dragRadius)
			{
				distance = this._dragRadius;
				vec = vec.clamp(0,distance);
			}
			// For leftward throws π is added, so the angle lies on the same line but points right.
			// Example: (-1, 1) gives 135° + 180° = 315°.
			float angle = (float)Math.atan2(newY, newX);
			if (newX < 0)
				angle = (float)(Math.PI + angle); 
			
			// The disc comes from the Disc.ccb layout and takes its disc data and color from the
			// scene's selected disc.
			PhysicsDisc disc = (PhysicsDisc)this._scene.getDirector().getCCBReader().readFile("objects/Disc.ccb");
			disc.disc = this._scene.getSelectedDisc();
			disc.setColor(disc.disc.getColor());
			disc.setBodyFilterData(Constants.CATEGORY_DISC, Constants.MASK_DISC);

			Vector2 pos = this._releasePoint.getWorldPosition();
			// The ground test works in meters (pixels times scale). If the release point is inside
			// ground, only x falls back to the character's x.
			if (this._scene.getMap().isPointInsideGround((pos.x * this._scene.getPixelsToMetersScale()),(pos.y * this._scene.getPixelsToMetersScale())))
			{
				pos.x = this._characterSprite.getWorldPosition().x; 
			}
			
			disc.setRotation(MathUtils.radiansToDegrees * angle);
			disc.setPosition(pos.x, pos.y);
			disc.playerNumber = this.playerNumber;
			System.out.println("ReleasePoint: (" + pos.x + ", " + pos.y +")");
			disc.setZOrder(Constants.ZINDEX_DISC);
			this._scene.addObject(disc);
			
			// Example: a drag of 140 with a radius of 280 gives 0.5, so the force is 200 of 400.
			// The direction comes from the unclamped pull vector.
			float forceModifier = (distance / this._dragRadius);
			distance = forceModifier * this._maxThrowForce;
			
			vec = new Vector2(newX, newY);
			vec = vec.nor().scl(distance);
			
			disc.getBody().applyForceToCenter(vec.x, vec.y, true);
			
			this._throwing = false;
			
			if (this._game != null)
			{
				// With a force of 400 the tiers are: under 120 small, under 240 medium, under 340
				// hard, otherwise very hard. Example: 200 gives medium.
				if (distance < this._maxThrowForce * 0.30f)
				{
					this._scene.getDirector().getAudioManager().playAudioEvent("gruntSmall" + this.gender);
				}
				else if (distance < this._maxThrowForce * 0.60f)
				{
					this._scene.getDirector().getAudioManager().playAudioEvent("gruntMedium" + this.gender);
				}
				else if (distance < this._maxThrowForce * 0.85f)
				{
					this._scene.getDirector().getAudioManager().playAudioEvent("gruntHard" + this.gender);
				}
				else 
				{
					this._scene.getDirector().getAudioManager().playAudioEvent("gruntVeryHard" + this.gender);
				}
				this._game.discThrown(disc, distance);
			}
			this._pullDirection = 0;
		}
		// A tap on the character without a drag ends here too, so a later drag elsewhere does not aim.
		this._throwing = false;

		return false;
	}

	@Override
	public void update(float dt) 
	{
		// X and Y scrolls run independently, each with its own timer.
		boolean characterMoved = false;
		if (this._cameraMoveTimerX > 0)
		{
			// Make move dynamic with easing
			this._cameraMoveTimerX -= dt;
			if (this._cameraMoveTimerX <= 0) 
				this._cameraMoveTimerX = 0;
			
			// time is linear progress and difference is this frame's step. -0.5(cos(πt) - 1) eases
			// it in and out. Example: t = 0.25 gives about 0.146, t = 0.5 gives 0.5.
			float time = 1 - this._cameraMoveTimerX / this._cameraMoveTimeX;
			float difference = time - this._previousMovePositionX;
			this._previousMovePositionX = time;
			time = -0.5f * (MathUtils.cos((float)Math.PI * time) - 1);
			SceneCamera camera = this._scene.getSceneCamera();
			// The listener gets the target in screen units (world / scale). Without one, the
			// camera is moved directly.
			if (this._listener != null)
				this._listener.scrollChanged(((this._cameraStartPositionX + this._cameraMoveX * time) / camera.getScale()), (camera.getY() / camera.getScale()));
			else
				camera.setPosition(this._cameraStartPositionX + this._cameraMoveX * time, camera.getY());
			
			// Initial position has to be adjusted because camera has moved
			difference = this._cameraMoveX * difference;
			// The start point moves by this frame's share of the scroll in screen pixels, so the
			// pull is still measured against where the character now appears. The int cast
			// truncates on each frame.
			this._startPositionX = (int)(this._startPositionX - difference / this._scene.getSceneCamera().getScale());
			characterMoved = true;
			
			// Rotation of character is calculated
			float currentX = this._previousX - this._startPositionX;
			float currentY = this._previousY - this._startPositionY;
			updateCharacterRotation(currentX, currentY);
		}
		if (this._cameraMoveTimerY > 0)
		{
			// Make move dynamic with easing
			this._cameraMoveTimerY -= dt;
			if (this._cameraMoveTimerY <= 0) 
				this._cameraMoveTimerY = 0;
			
			float time = 1 - this._cameraMoveTimerY / this._cameraMoveTimeY;
			float difference = time - this._previousMovePositionY;
			this._previousMovePositionY = time;
			time = -0.5f * (MathUtils.cos((float)Math.PI * time) - 1);
			
			SceneCamera camera = this._scene.getSceneCamera();
			if (this._listener != null)
				this._listener.scrollChanged((camera.getX() / camera.getScale()), ((this._cameraStartPositionY + this._cameraMoveY * time) / camera.getScale()));
			else
				camera.setPosition(camera.getX(), this._cameraStartPositionY + this._cameraMoveY * time);
			
			// Initial position has to be adjusted because camera has moved
			difference = this._cameraMoveY * difference;
			this._startPositionY = (int)(this._startPositionY - difference / this._scene.getSceneCamera().getScale());
			
			// Rotation of character is calculated
			float currentX = this._previousX - this._startPositionX;
			float currentY = this._previousY - this._startPositionY;
			updateCharacterRotation(currentX, currentY);
			characterMoved = true;
		}
		
		// The label sits 50 above the throw point's screen position, scaled by the UI camera.
		if (characterMoved && this._powerValueLabel != null)
		{
			SceneCamera camera = this._scene.getSceneCamera();
			Vector2 characterPos = this._characterSprite.getWorldPosition();
			float characterPositionX = characterPos.x;
			float characterPositionY = characterPos.y;
			characterPositionX = (characterPositionX - camera.getX()) / camera.getScale();
			float characterPositionY1 = (characterPositionY - camera.getY()) / camera.getScale();
			float offsetY = (this._throwPoint.getWorldPosition().y - camera.getY()) / camera.getScale() - characterPositionY1;
			
			this._powerValueLabel.setPosition(this._scene.getUiCamera().getScale() * characterPositionX, this._scene.getUiCamera().getScale() * (characterPositionY1 + offsetY + 50));
		}
	}
	
	@Override
	public boolean touchDragged(int x, int y, int pointer) 
	{
		if (this._throwing)
		{
			// If throwing is disallowed mid-drag, the throw is cancelled, the pose resets to idle
			// and the label is removed at once.
			if (!this._scene.throwingAllowed)
			{
				this._throwing = false;
				this.prepareForTurn(false);
				if (this._powerValueLabel != null)
				{
					this._powerValueLabel.removeFromParent();
					this._powerValueLabel = null;
				}
				return true;
			}
			
			// Character position in screen coordinates
			SceneCamera camera = this._scene.getSceneCamera();
			Vector2 characterPos = this._characterSprite.getWorldPosition();
			float characterPositionX = characterPos.x;
			float characterPositionY = characterPos.y;
			characterPositionX = (characterPositionX - camera.getX()) / camera.getScale();
			float characterPositionY1 = (characterPositionY - camera.getY()) / camera.getScale();
			float offsetY = (this._throwPoint.getWorldPosition().y - camera.getY()) / camera.getScale() - characterPositionY1;
			if (!this._dragging)
			{
				// Only horizontal travel starts aiming. Example: start 300, x 305 is ignored; x
				// 288 gives pull -1.
				if (Math.abs(x - this._startPositionX) < this._dragStartDistance)
					return true;
				
				this._pullDirection = x - this._startPositionX > 0 ? 1 : -1; 
				
				this._dragStartPositionX = x;
				this._dragStartPositionY = y;
				this._aim.visible = true;
				this._idle.visible = false;
				this._throw.visible = false;
				// Created once and kept on the throw point for later throws.
				if (this._indicator == null)
				{
					this._indicator = new ThrowIndicator();
					this._throwPoint.addChild(this._indicator);
				}
				this._dragging = true;
			}
			
			if (this._powerValueLabel == null)
			{
				this._powerValueLabel = new Label(this._scene.getDirector().getFontManager().getTtfFont(this._scene.getDirector().getLocalizationManager().getFontName(), 20, Color.WHITE, 2, Color.BLACK));
				this._powerValueLabel.setZOrder(Constants.ZINDEX_IN_GAME_LABEL);
				this._scene.addObject(this._powerValueLabel);
	
				this._powerValueLabel.setZOrder(Constants.ZINDEX_IN_GAME_LABEL);
			}
			
			// Character rotation is updated
			float currentX = x - this._startPositionX;
			float currentY = y - this._startPositionY;
			
			// Power percentage update
			this._powerValueLabel.setPosition(this._scene.getUiCamera().getScale() * characterPositionX, this._scene.getUiCamera().getScale() * (characterPositionY1 + offsetY + 50));
			
			// Crossing back past the start x against the first pull direction cancels the throw.
			// Example: pull -1, start 300, x 310 gives currentX = 10 and cancels.
			if (this._pullDirection < 0)
			{
				if (currentX > 0)
				{
					this._throwing = false;
					this.prepareForTurn(false);
					this._powerValueLabel.setText("Cancel Throw");
					animatePowerLabel();
					this._powerValueLabel = null;
					return true;
				}
			}
			else if (this._pullDirection > 0)
			{
				if (currentX < 0)
				{
					this._throwing = false;
					this.prepareForTurn(false);
					this._powerValueLabel.setText("Cancel Throw");
					animatePowerLabel();
					this._powerValueLabel = null;
					return true;
				}
			}
		
			// Character rotation is updated
			updateCharacterRotation(currentX, currentY);
				
			// Camera moves if needed
			if (this._cameraMovedX == false)
			{
				float cameraMoveX = 0;
				boolean move = false;
				if ((characterPositionX - x < this._dragRadius) && (x < this._minX))
				{
					cameraMoveX = (characterPositionX - (this._minX + this._dragRadius)) * this._scene.getSceneCamera().getScale();
					move = true;
				}
				else if ((x - characterPositionX < this._dragRadius) && (x > this._maxX))
				{
					cameraMoveX = (characterPositionX - (this._maxX - this._dragRadius)) * this._scene.getSceneCamera().getScale();
					move = true;
				}
				
				if (move)
				{
					this._cameraMovedX = true;
					this._cameraMoveX = cameraMoveX;
					moveCameraX();
				}
			}
			// The same rule on Y, also once per touch.
			if (this._cameraMovedY == false)
			{
				boolean move = false;
				float cameraMoveY = 0;
				if ((characterPositionY1 - y < this._dragRadius) && (y < this._minY))
				{
					cameraMoveY = (characterPositionY1 - (this._minY + this._dragRadius)) * this._scene.getSceneCamera().getScale();
					move = true;
				}
				else if ((y - characterPositionY1 < this._dragRadius) && (y > this._maxY))
				{
					cameraMoveY = (characterPositionY1 - (this._maxY - this._dragRadius)) * this._scene.getSceneCamera().getScale();
					move = true;
				}
				
				if (move)
				{
					this._cameraMovedY = true;
					this._cameraMoveY = cameraMoveY;
					moveCameraY();
				}
			}
			
			// Read by update while a scroll runs.
			this._previousX = x;
			this._previousY = y;
		}
		return false;
	}

	/**
	 * Takes touch drag offset, calculates rotation and updates
	 * the aim sprite, throw indicator and power label.
	 */
	private void updateCharacterRotation(float currentX, float currentY) 
	{
		// Rotation of character is calculated
		float rotationValue = (float) Math.atan2(-currentY, -currentX);
		
		// Angle of the reversed drag, which is the throw direction, in degrees from -180 to 180.
		rotationValue = (float) Math.toDegrees(rotationValue);
		float angle = 0; 
		// Throwing left mirrors the sprite and uses a base of 180, so the aim is set in the
		// mirrored frame.
		if (-currentX < 0)
		{
			angle = 180;
			this._characterSprite.setScale(-Math.abs(this._characterSprite.getScaleX()), this._characterSprite.getScaleY());
		}
		else
		{
			angle = 0;
			this._characterSprite.setScale(Math.abs(this._characterSprite.getScaleX()), this._characterSprite.getScaleY());
		}
		
		// Drag is clamped to _dragRadius. The indicator gets a fraction from 0 to 1, and the label
		// shows ceil(fraction * 100) capped at 100. Example: 140 / 280 gives 50%.
		float drag = new Vector2(-currentX, -currentY).clamp(0, this._dragRadius).len();
		this._indicator.setSize(drag / this._dragRadius);
		
		if (this._powerValueLabel != null)
		{
			this._powerValueLabel.setText(Math.min(MathUtils.ceil((drag / this._dragRadius) * 100), 100) + "%");
		}
		
		// Within 30° of straight up the aim is held at 60° on the mirrored sprite, and within 30°
		// of straight down at -60°. Example: a throw direction of 100° gives 180 - 120 = 60.
		if (rotationValue < 120 && rotationValue >= 90)
		{
			this._aim.setRotation(angle - 120);
		}
		else if ((rotationValue > 60 && rotationValue < 90))
		{
			this._aim.setRotation(angle + 60);
		}
		else if (rotationValue < -60 && rotationValue > -90)
		{
			this._aim.setRotation(angle - 60);
		}
		else if (rotationValue <= -90 && rotationValue > -120)
		{
			this._aim.setRotation(angle + 120);
		}
		else
		{
			// Elsewhere the aim follows the angle. Example: a throw direction of 135° gives 180 -
			// 135 = 45 on the flipped sprite.
			this._aim.setRotation(angle + (-currentX < 0 ? -rotationValue : rotationValue));
		}

	}

	@Override
	public int getZOrder() 
	{
		return Constants.ZINDEX_CHARACTER_CONTROLLER;
	}
	
	public float getMaxThrowForce() 
	{
		return this._maxThrowForce;
	}

	@Override
	public boolean isZOrderDirty() 
	{
		return false;
	}
	
	private void animatePowerLabel()
	{
		if (this._powerValueLabel != null)
		{
			float time = 1.0f;
			// The label rises by 20 over one second, eased out. A sequence waits half a second,
			// fades it to 0 over half a second, then removes it from its parent.
			ActionEase easedAction = new ActionEase(new ActionMoveBy(0, 20, time), ActionEase.EaseType.Out);
			this._powerValueLabel.runAction(easedAction);
			this._powerValueLabel.runAction(new ActionSequence(new AnimationAction[] {new ActionDelay(time * 0.5f), new ActionFadeTo(0,time * 0.5f),new ActionCall(this._powerValueLabel){ 
				@Override 
				public void call(PhysicsSprite target) { 
						target.removeFromParent(); 
				}
			}})); 
		}
	}
	
	private void moveCameraX()
	{
		// Starts a 0.8 s scroll from the current camera x. Zeroing the progress lets update
		// measure each frame's step from the start.
		this._cameraMoveTimeX = 0.8f;
		this._cameraMoveTimerX = this._cameraMoveTimeX;
		this._cameraStartPositionX = this._scene.getSceneCamera().getX();
		this._previousMovePositionX = 0;
	}
	
	private void moveCameraY()
	{
		this._cameraMoveTimeY = 0.8f;
		this._cameraMoveTimerY = this._cameraMoveTimeY;
		this._cameraStartPositionY = this._scene.getSceneCamera().getY();
		this._previousMovePositionY = 0;
	}

	@Override
	public void finish() 
	{
		
	}

	@Override
	public boolean usesWorldCamera() 
	{
		return true;
	}

	@Override
	public void fixedUpdate(float dt) 
	{
		
	}

	@Override
	public void touchesCancelled() 
	{
		
	}

	/**
	 * Resets to the idle pose. With faceBasket, the sprite is mirrored to face the goal by
	 * comparing x positions.
	 */
	public void prepareForTurn(boolean faceBasket) 
	{
		this._aim.setRotation(0);
		this._throw.setRotation(0);
		this._aim.visible = false;
		this._throw.visible = false;
		this._idle.visible = true;
		
		if (faceBasket)
		{
			if ((this._scene.getGoal().getX() < this._characterSprite.getX()))
			{
				this._characterSprite.setScale(-Math.abs(this._characterSprite.getScaleX()), this._characterSprite.getScaleY());
			}
			else
			{
				this._characterSprite.setScale(Math.abs(this._characterSprite.getScaleX()), this._characterSprite.getScaleY());
			}
		}
	}
	
	public void setListener(Listener listener) {
		// Replaces the listener found in setParentScene. Null makes update move the camera
		// directly.
		this._listener = listener;
	}

	@Override
	public boolean isActive() {
		return true;
	}

	@Override
	public int render(Batch renderer, SceneCamera camera, int batchTag) {
		return 0;
	}
}
