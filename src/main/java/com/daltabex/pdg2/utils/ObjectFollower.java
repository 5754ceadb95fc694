/*
 * Moves a camera origin in one of two modes: keeping a followed physics sprite inside a dead-zone
 * box, or easing toward a fixed point over time. After either mode, update clamps the origin so
 * the visible area stays inside the area and reports it to the listener. setParentScene must run
 * before any other method that reads the scene's camera or the cached window size. followObject
 * and goToPosition switch modes, and goToPosition drops the followed sprite. The object draws
 * nothing and ignores touch.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

public class ObjectFollower implements ISceneObject{
	
	private PhysicsSprite _objectToFollow;
	
    private float _x;
    private float _y;
    
    private float _targetX;
    private float _targetY;
    
    private float _startX;
    private float _startY;

    private float _positioningTime; //time that it takes to move to next position on map
    /**
     * Counts down from _positioningTime toward zero; zero means no eased move is pending.
     */
    private float _positionTimer;
	
	private float _visibleAreaWidth;
	private float _visibleAreaHeight;
	
	private float _areaWidth;
	private float _areaHeight;
	
	private Scene _scene;
	
	private boolean _active;
	
	public interface Listener{
		public void followChanged(float newX,float newY);
	}
	
	public Listener listener;
	
	/**
	 * Fraction of the visible size the sprite's centering origin may drift from the camera origin
	 * before the camera moves; 0.5 allows a quarter of the view each way.
	 */
	public float followBoxWidth;
	public float followBoxHeight;
	
	public ObjectFollower(float areaWidth, float areaHeight){
		_positionTimer = 0;
		_positioningTime = 0;
		_active = true;
		followBoxWidth = 0.5f;
		followBoxHeight = 0.5f;
		_areaWidth = areaWidth;
		_areaHeight = areaHeight;
	}
	
	@Override
	public void update(float delta) {
		float scale = _scene.getSceneCamera().getScale();
		if(_objectToFollow != null && _scene != null){
			Vector2 worldPos = _objectToFollow.getWorldPosition();
			// Origin that would centre the sprite; the visible size in world units is window size
			// times camera scale.
			float targetX = worldPos.x - _visibleAreaWidth*scale * 0.5f;
			float targetY = worldPos.y - _visibleAreaHeight*scale * 0.5f;
			// Example: window 800, scale 1, box 0.5 gives a half-box of 200; if the target lies
			// 250 left of _x, _x becomes target+200, a shift of only 50.
			if(targetX < _x - _visibleAreaWidth*scale*followBoxWidth*0.5f){
				_x = targetX + _visibleAreaWidth*scale*followBoxWidth*0.5f;
			}else if(targetX > _x + _visibleAreaWidth*scale*followBoxWidth*0.5f){
				_x = targetX - _visibleAreaWidth*scale*followBoxWidth*0.5f;
			}
			if(targetY < _y - _visibleAreaHeight*scale*followBoxHeight*0.5f){
				_y = targetY + _visibleAreaHeight*scale*followBoxHeight*0.5f;
			}else if(targetY > _y + _visibleAreaHeight*scale*followBoxHeight*0.5f){
				_y = targetY - _visibleAreaHeight*scale*followBoxHeight*0.5f;
			}
			
		}else if(_positionTimer > 0){
			_positionTimer -= delta;
			if(_positionTimer < 0){
				_positionTimer = 0;
			}
			// Runs from 0 at the start to 1 when the timer reaches zero.
			float alpha = (_positioningTime - _positionTimer)/_positioningTime;
			// cosine ease-in-out between start and target
			float newAlpha = 0.5f + MathUtils.cos((1.0f+alpha)*MathUtils.PI)*0.5f;
			_x = _startX + (_targetX-_startX)*newAlpha;
			_y = _startY + (_targetY-_startY)*newAlpha;
		}else{
			// With no sprite and no pending move, the position is kept and the listener is not
			// called.
			return;
		}
		
		// The same bounds as clampX and clampY, applied to the live position.
		if(_x < 0){
			_x = 0;
		}else if(_x + _visibleAreaWidth*scale > _areaWidth){
			_x = _areaWidth - _visibleAreaWidth*scale;
		}
		if(_y < 0){
			_y = 0;
		}else if(_y + _visibleAreaHeight*scale > _areaHeight){
			_y = _areaHeight - _visibleAreaHeight*scale;
		}
		notifyListener();
	}
	
	@Override
	public void setParentScene(Scene scene) {
		// Window size is read once here, so later changes to it are not seen.
		_visibleAreaWidth = scene.getDirector().getWindowWidth();
		_visibleAreaHeight = scene.getDirector().getWindowHeight();
		this._scene = scene;
	}

	@Override
	public boolean isRenderable() {
		return false;
	}

	@Override
	public int render(Batch batch, SceneCamera camera, int batchTag) {
		return 0;
	}

	public void setActive(boolean active){
		_active = active;
	}
	
	@Override
	public boolean isActive() {
		return _active;
	}

	@Override
	public void finish() {
		
	}

	@Override
	public void fixedUpdate(float timeDifference) {
		
	}

	@Override
	public boolean isZOrderDirty() {
		return false;
	}

	@Override
	public int getZOrder() {
		return Constants.ZINDEX_OBJECT_FOLLOWER;
	}

	@Override
	public boolean usesWorldCamera() {
		return true;
	}

	@Override
	public boolean receiveTouch() {
		return false;
	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		return false;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		return false;
	}

	@Override
	public void touchesCancelled() {
	}

	public void followObject(PhysicsSprite object) {
		this._objectToFollow = object;
		// Starts from the camera's current origin so following begins without a jump.
		this._x = _scene.getSceneCamera().getX();
		this._y = _scene.getSceneCamera().getY();
		this._positionTimer = 0;
	}

	/**
	 * True when the clamped centring origin for the point lies within the dead-zone box around the
	 * camera's current origin, so following it would not move the camera.
	 */
	public boolean inView(float x, float y) {
		float planeX = _scene.getSceneCamera().getX();
		float planeY = _scene.getSceneCamera().getY();
		float scale = _scene.getSceneCamera().getScale();
		
		float objX = clampX(x-_visibleAreaWidth*scale*0.5f);
		float objY = clampY(y-_visibleAreaHeight*scale*0.5f);
		
		if(objX < planeX - _visibleAreaWidth*scale*followBoxWidth*0.5f){
			return false;
		}else if(objX > planeX + _visibleAreaWidth*scale*followBoxWidth*0.5f){
			return false;
		}
		
		if(objY < planeY - _visibleAreaHeight*scale*followBoxHeight*0.5f){
			return false;
		}else if(objY > planeY + _visibleAreaHeight*scale*followBoxHeight*0.5f){
			return false;
		}
		
		return true;
	}

	public float clampX(float x) {
		float scale = _scene.getSceneCamera().getScale();
		if(x < 0){
			x = 0;
		}else if(x + _visibleAreaWidth*scale > _areaWidth){
			x = _areaWidth - _visibleAreaWidth*scale;
		}
		
		return x;
	}

	public float clampY(float y) {
		float scale = _scene.getSceneCamera().getScale();
		if(y < 0){
			y = 0;
		}else if(y + _visibleAreaHeight*scale > _areaHeight){
			y = _areaHeight - _visibleAreaHeight*scale;
		}
		
		return y;
	}

	public void goToPosition(float x, float y, float time) {
		//follow nothing during positioning
		this._objectToFollow = null;
		this._x = _scene.getSceneCamera().getX();
		this._y = _scene.getSceneCamera().getY();
		float scale = _scene.getSceneCamera().getScale();
		
		this._startX = clampX(_x);
		this._startY = clampY(_y);
		// The target point is multiplied by scale before being centred, unlike the sprite position
		// in update.
		this._targetX = clampX(x*scale-_visibleAreaWidth*scale*0.5f);
		this._targetY = clampY(y*scale-_visibleAreaHeight*scale*0.5f);
		
		
		// A time of zero leaves the timer at zero, so update returns early and no move takes
		// place.
		this._positionTimer = time;
		this._positioningTime = time;
	}

	public void notifyListener() {
		float scale = _scene.getSceneCamera().getScale();
		// Converts back by dividing by scale and flooring, so listeners get whole units.
		listener.followChanged(MathUtils.floor(_x/scale), MathUtils.floor(_y/scale));
	}
}
