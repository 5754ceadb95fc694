/*
 * Turns a single-finger drag into a scroll position (_x, _y) inside a content area, and a
 * two-finger pinch into a new camera scale, and reports both to a Listener. While a finger is
 * down, the touch callbacks set the position directly. On release, update() takes over with a
 * per-axis state machine: momentum sliding, an elastic overshoot past an edge, then an eased
 * return to that edge. setParentScene must run before update, the touch methods or render, because
 * they read _scene and _originalCameraScale. The listener must be set before any touch or update
 * that notifies it.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.glutils.ShapeRenderer;
import com.badlogic.gdx.math.MathUtils;
import com.daltabex.pdg2.gamescenes.EditorScene;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;

public class ScrollController implements ISceneObject {
	/**
	 * None is idle, Sliding is momentum after release, EnteringSpring decelerates past an edge,
	 * and ReturningSpring eases back onto the edge; the X and Y axes each hold their own state.
	 */
	private enum ScrollState {
		None, Sliding, CameraMoving, EnteringSpring, ReturningSpring
	}


	private Scene _scene;
	
	
	public Listener listener;
	/**
	 * _x and _y are the top-left of the visible window in area units; the window spans
	 * _visibleAreaWidth times the zoom ratio (camera scale divided by _originalCameraScale), and
	 * the window size comes from setParentScene.
	 */
	private float _x, _y, _areaWidth, _areaHeight, _visibleAreaWidth, _visibleAreaHeight;
	/**
	 * _originalCameraScale is captured in setParentScene and every zoom ratio is measured against
	 * it; _scaleMinValue and _scaleMaxValue clamp the camera scale in updateZoom.
	 */
	private float _originalCameraScale, _scaleMinValue, _scaleMaxValue;
	public float touchAreaX, touchAreaY, touchAreaWidth, touchAreaHeight;

	private int _firstTouchX, _firstTouchY;
	private float _secondTouchX, _secondTouchY;
	/**
	 * Caps the fling velocity at release and maps a velocity to a spring overshoot as delta /
	 * maxSwipingDelta * springLength; updateZoom rewrites it to 60 times the zoom ratio.
	 */
	public float maxSwipingDelta = 60;
	public float springLength = 300;
	public int zOrder = Constants.ZINDEX_SCROLL_CONTROLLER;

	/**
	 * The idle timer counts seconds since the last drag event, and _startX/_startY hold the scroll
	 * position at touch down, which drag positions are offset from.
	 */
	private float _fingerIdleTimer, _firstStartScreenX, _firstStartScreenY,
			_secondStartScreenX, _secondStartScreenY, _startX, _startY, _swipingDeltaX, _swipingDeltaY;
	/**
	 * Number of drag events since touch down; fewer than two at release discards the fling.
	 */
	private int _deltaDataCount;

	private float _distanceToStartScrolling = 3;
	private boolean _touchMovedEnoughToStartScrollingX = false;
    private boolean _touchMovedEnoughToStartScrollingY = false;

	private float _startTouchDistance, _startCameraScale, _distanceToStartZooming = 3;
	private boolean _touchMovedEnoughToStartZooming = false;

	/**
	 * Sliding ends once the absolute delta drops below this speed.
	 */
	private float _stopSpeed = 1;
	private boolean _fingerIdleTimerEnabled = true;
	public boolean debugDraw = false;
	public boolean touchDownEnabled = true;
	public boolean allowZoom = true;
	private float _debugDrawScale = 1;

	private ShapeRenderer _shapeRenderer;
	private boolean _active;
	public boolean testMode = false;
	private ScrollState _scrollStateX = ScrollState.None,
            _scrollStateY = ScrollState.None;
    public boolean scrollHorizontally =true,scrollVertically =false;
    /**
     * Pointer ids of the scrolling finger and the pinch finger, -1 when none is held.
     */
    private int _scrollTouch = -1, _secondTouch = -1;

	/**
	 * Scene-dependent sizes stay zero until setParentScene; the ShapeRenderer created here is
	 * released in finish.
	 */
	public ScrollController(float width, float height, float x, float y) {
		_active = true;
		_x = x;
		_y = y;
		_areaWidth = width;
		_areaHeight = height;
		_shapeRenderer = new ShapeRenderer();

	}

	/**
	 * Set the view position and stop any scrolling.
	 */
	public void setPosition(float x, float y) {
		_x = x;
		_y = y;
		_scrollStateX = ScrollState.None;
        _scrollStateY = ScrollState.None;
		_swipingDeltaX = 0;
        _swipingDeltaY = 0;
		touchesCancelled();
	}

	public float getX() {
		return _x;
	}

	public float getY() {
		return _y;
	}

	public void setActive(boolean active) {
		_active = active;
	}

	@Override
	public boolean isActive() {
		return _active;
	}

	@Override
	public void update(float dt) {
		// Zoom ratio, e.g. camera scale 2 with original 1 gives 2, so the visible window covers
		// twice the window size in area units.
		float scale = _scene.getSceneCamera().getScale()/_originalCameraScale;
		// Degisik durumlarda farkl hareketler yapabilmek iin
		// btn durumlar arasnda geiyoruz.
		if (_scrollStateX == ScrollState.Sliding) {
			// Sliding further past an edge hands over to the spring; the delta sign follows
			// firstTouchDragged, where positive means x grows.
			if ( _swipingDeltaX < 0 && _x < 0)
				_scrollStateX = ScrollState.EnteringSpring;
			else if(_swipingDeltaX > 0 && _x + _visibleAreaWidth*scale > _areaWidth)
				_scrollStateX = ScrollState.EnteringSpring;
			else {
				// dt*60 makes one delta per frame at 60 fps; decay multiplies by (1 - 3dt), about
				// 0.95 per frame, so a delta of 20 falls below 1 after roughly 58 frames.
				_x += _swipingDeltaX  * (dt * 60);
				_swipingDeltaX -= _swipingDeltaX * dt*3;
				if (Math.abs(_swipingDeltaX) < _stopSpeed) {
					_scrollStateX = ScrollState.None;
					_swipingDeltaX = 0;
				}
				notifyListener();
			}
		} else if (_scrollStateX == ScrollState.EnteringSpring) {
			// While the position has not reached the overshoot that the current delta maps to,
			// keep moving at half the sliding rate and decaying; otherwise convert the real
			// overshoot into a delta and return, or resume Sliding if inside bounds.
			if ((_x + _visibleAreaWidth*scale - _areaWidth > _swipingDeltaX/maxSwipingDelta*springLength && _swipingDeltaX < 0)
					|| (_x < _swipingDeltaX/maxSwipingDelta*springLength && _swipingDeltaX > 0)) {
				_swipingDeltaX -= _swipingDeltaX * dt*3;
				_x += _swipingDeltaX  * dt*30;
				notifyListener();
			} else if (_x + _visibleAreaWidth*scale > _areaWidth) {
				// Example: 150 past the right edge with springLength 300 and maxSwipingDelta 60
				// gives delta 30, which ReturningSpring maps back to exactly 150, so the position
				// does not jump.
				_swipingDeltaX = (_x + _visibleAreaWidth*scale - _areaWidth) / springLength*maxSwipingDelta;
				_scrollStateX = ScrollState.ReturningSpring;
			} else if (_x < 0) {
				_swipingDeltaX = _x / springLength*maxSwipingDelta;
				_scrollStateX = ScrollState.ReturningSpring;
			} else {
				_scrollStateX = ScrollState.Sliding;
			}
		} else if (_scrollStateX == ScrollState.ReturningSpring) {
			// Here the position is derived from the delta each frame instead of integrated, so
			// shrinking the delta by 6*dt (about 10% per frame at 60 fps) pulls it toward the
			// edge.
			if ( _swipingDeltaX > 0) {
				_x = _areaWidth-_visibleAreaWidth*scale + _swipingDeltaX/maxSwipingDelta*springLength;
				notifyListener();
			} else {
				_x = _swipingDeltaX/maxSwipingDelta*springLength;
				notifyListener();
			}

			// A delta of 0.2 maps to 0.2/60*300 = 1 unit of overshoot; below that, or once back
			// inside, the position snaps exactly to the edge and the axis goes idle.
			if (_x + _visibleAreaWidth*scale >_areaWidth && _swipingDeltaX > 0.2f || _x < 0
					&& _swipingDeltaX < -0.2f) {
				_swipingDeltaX -= _swipingDeltaX * 6 * dt;
			} else {
				if ( _swipingDeltaX > 0) {
					_x = _areaWidth-_visibleAreaWidth*scale;
					notifyListener();
				} else {
					_x = 0;
					notifyListener();
				}
				_swipingDeltaX = 0;
				_scrollStateX = ScrollState.None;

			}
		}

		// Vertical sliding
		if (_scrollStateY == ScrollState.Sliding) {
			// Same state machine as the horizontal one, using heights and _y.
			if ( _swipingDeltaY < 0 && _y < 0)
				_scrollStateY = ScrollState.EnteringSpring;
			else if(_swipingDeltaY > 0 && _y + _visibleAreaHeight*scale > _areaHeight)
				_scrollStateY = ScrollState.EnteringSpring;
			else {

				_y += _swipingDeltaY  * (dt * 60);
				_swipingDeltaY -= _swipingDeltaY * dt*3;
				if (Math.abs(_swipingDeltaY) < _stopSpeed) {
					_scrollStateY = ScrollState.None;
					_swipingDeltaY = 0;
				}
				notifyListener();
			}
		} else if (_scrollStateY == ScrollState.EnteringSpring) {
			if ((_y + _visibleAreaHeight*scale - _areaHeight > _swipingDeltaY/maxSwipingDelta*springLength && _swipingDeltaY < 0)
					|| (_y < _swipingDeltaY/maxSwipingDelta*springLength && _swipingDeltaY > 0)) {
				_swipingDeltaY -= _swipingDeltaY * dt*3;
				_y += _swipingDeltaY  * dt*30;
				notifyListener();
			} else if (_y + _visibleAreaHeight*scale > _areaHeight) {
				_swipingDeltaY = (_y + _visibleAreaHeight*scale - _areaHeight) / springLength*maxSwipingDelta;
				_scrollStateY = ScrollState.ReturningSpring;
			} else if (_y < 0) {
				_swipingDeltaY = _y / springLength*maxSwipingDelta;
				_scrollStateY = ScrollState.ReturningSpring;
			} else {
				_scrollStateY = ScrollState.Sliding;
			}
		} else if (_scrollStateY == ScrollState.ReturningSpring) {
			if ( _swipingDeltaY > 0) {
				_y = _areaHeight-_visibleAreaHeight*scale + _swipingDeltaY/maxSwipingDelta*springLength;
				notifyListener();
			} else {
				_y = _swipingDeltaY/maxSwipingDelta*springLength;
				notifyListener();
			}

			if (_y + _visibleAreaHeight*scale > _areaHeight && _swipingDeltaY > 0.2f || _y < 0
					&& _swipingDeltaY < -0.2f) {
				_swipingDeltaY -= _swipingDeltaY * 6 * dt;
			} else {
				if ( _swipingDeltaY > 0) {
					_y = _areaHeight-_visibleAreaHeight*scale;
					notifyListener();
				} else {
					_y = 0;
					notifyListener();
				}
				_swipingDeltaY = 0;
				_scrollStateY = ScrollState.None;

			}
		}

		// Stop and reset swipe when finger idle for more than 0.2 seconds.
		if (_fingerIdleTimerEnabled) {
			// The timer only runs between firstTouch and firstTouchUp; after 0.2 s without a drag,
			// the zeroed deltas and count mean lifting the finger produces no fling.
			_fingerIdleTimer += dt;

			if (_fingerIdleTimer >= 0.2f) {
				_swipingDeltaX = _swipingDeltaY = 0;
				_deltaDataCount = 0;
			}
		}

	}

	@Override
	public boolean touchDown(int screenX, int screenY, int pointer, int button) {
		// The first pointer becomes the scroll finger, and a later pointer becomes the pinch
		// finger when zoom is allowed; testMode fakes a first finger at (100,100) so one pointer
		// alone drives the pinch.
		if (touchDownEnabled) {
			if (testMode && allowZoom) {
				_firstStartScreenX = 100;
				_firstStartScreenY = 100;
				_firstTouchX = 100;
				_firstTouchY = 100;
				return secondTouch(screenX,screenY,pointer,button);
			} else {
				if (_scrollTouch < 0)
					return firstTouch(screenX,screenY, pointer, button);
				else if (allowZoom)
					return secondTouch(screenX,screenY, pointer, button);
			}
		}
		return false;
	}

	private boolean firstTouch(int screenX, int screenY, int pointer,int button) {

		// Resetting both states to None stops any slide or spring the moment a finger lands, and
		// the threshold flags restart so small jitters do not scroll.
		_scrollTouch = pointer;
        _touchMovedEnoughToStartScrollingX = false;
        _touchMovedEnoughToStartScrollingY = false;

		_fingerIdleTimerEnabled = true;

		_firstStartScreenX =  screenX;
		_firstStartScreenY =  screenY;

		_startX = _x;

		_startY = _y;

		_fingerIdleTimer = 0;
		_deltaDataCount = 0;
		_scrollStateX = ScrollState.None;
        _scrollStateY = ScrollState.None;

		_firstTouchX =   screenX;
		_firstTouchY =  screenY;

		return false;
	}

	/**
	 * Stops sliding, records the second finger, and snapshots the camera scale as the base of the
	 * pinch ratio; listener must be non-null here.
	 */
	private boolean secondTouch(int screenX, int screenY, int pointer, int button) {
		// First touch is already active so use this as second touch.
		_secondTouch = pointer;
		_scrollStateX = ScrollState.None;
        _scrollStateY = ScrollState.None;

		_secondStartScreenX =  screenX;
		_secondStartScreenY =  screenY;

		_secondTouchX =  screenX;
		_secondTouchY =  screenY;

		_startCameraScale = _scene.getSceneCamera().getScale();

		float diffX = _firstTouchX - _secondTouchX;
		float diffY = _firstTouchY - _secondTouchY;
		// Provisional base distance; updateZoom replaces it when the pinch crosses its threshold.
		_startTouchDistance = (float) Math.sqrt(diffX*diffX+diffY*diffY);

		_touchMovedEnoughToStartZooming = false;
		listener.zoomStarted();
		return true;
	}

	@Override
	public boolean touchDragged(int screenX, int screenY, int pointer) {
		if (pointer == _scrollTouch) {
			return firstTouchDragged(screenX, screenY);
		} else if (allowZoom && pointer == _secondTouch) {
			return secondTouchDragged(screenX, screenY);
		}
		return false;
	}

	private boolean firstTouchDragged(int screenX, int screenY) {

		float scrollDistanceX, scrollDistanceY ;

		// During a pinch, the first finger only feeds the zoom and does not pan.
		if (allowZoom && _secondTouch >= 0) {
			_firstTouchX = screenX;
			_firstTouchY = screenY;
			updateZoom();
		} else {
			// Delta is the previous position minus the current one, so dragging left gives a
			// positive delta and raises x; the last value becomes the fling velocity at release.
			_swipingDeltaX = _firstTouchX - screenX;
			_swipingDeltaY = _firstTouchY - screenY;
			_firstTouchX = screenX;
			_firstTouchY = screenY;

			scrollDistanceX = screenX - _firstStartScreenX;
			scrollDistanceY = screenY - _firstStartScreenY;
			_deltaDataCount++;


			_fingerIdleTimer = 0;
			float scale = _scene.getSceneCamera().getScale()/_originalCameraScale;
			// Only start scrolling when touch moved above some minimum
			// threshold.
			if (!_touchMovedEnoughToStartScrollingX) {
				// Rebasing the start to the current point when the threshold is crossed keeps the
				// content from jumping by the threshold distance.
				if (Math.abs(scrollDistanceX) > _distanceToStartScrolling) {
					_touchMovedEnoughToStartScrollingX = true;
					_firstStartScreenX = screenX;
				}
			} else {
				// Finger displacement is scaled by the zoom ratio: at ratio 2, a 10 px drag to the
				// right moves x by -20.
				_x = _startX + (-screenX + _firstStartScreenX) *scale;

				// Limit x
				// Left edge
				if (_x < 0) {
					// Rubber band: an overshoot o becomes sin(min(o/400, 2) * PI/4) *
					// springLength, e.g. o = 200 gives sin(PI/8) * 300, about 115, and any o of
					// 800 or more gives the full 300.
					float overRatio = Math.min( Math.abs(_x/(400)) , 2.0f);
					float overAmount = MathUtils.sin(overRatio * MathUtils.PI / 4) * springLength;
					_x = -overAmount;
				} else
				// Right edge
				if (_x +  _visibleAreaWidth*scale > _areaWidth) {
					float overRatio = Math.min( Math.abs((_x + _visibleAreaWidth*scale - _areaWidth)/(400)) , 2.0f);
					float overAmount = MathUtils.sin(overRatio * MathUtils.PI / 4) * springLength;
					_x =  _areaWidth -  _visibleAreaWidth*scale + overAmount;
				}
			}

            if (!_touchMovedEnoughToStartScrollingY) {
                if (Math.abs(scrollDistanceY) > _distanceToStartScrolling) {
                    _touchMovedEnoughToStartScrollingY = true;
                    _firstStartScreenY = screenY;
                }
            } else {
                // Vertical drag follows the same scaling and rubber-band rules as the horizontal
                // one.
                _y = _startY + (-screenY + _firstStartScreenY) *scale;

                // Limit y
                // Top edge
                if (_y < 0) {
                    float overRatio = Math.min( Math.abs(_y/(400)) , 2.0f);
                    float overAmount = MathUtils.sin(overRatio * MathUtils.PI / 4) * springLength;
                    _y = -overAmount;
                } else
                // Bottom edge
                if (_y +  _visibleAreaHeight*scale > _areaHeight) {
                    float overRatio = Math.min( Math.abs((_y + _visibleAreaHeight*scale - _areaHeight)/(400)) , 2.0f);
                    float overAmount = MathUtils.sin(overRatio * MathUtils.PI / 4) * springLength;
                    _y =  _areaHeight -  _visibleAreaHeight*scale + overAmount;
                }
            }

			notifyListener();
		}
		return true;
	}

	private boolean secondTouchDragged(int screenX, int screenY) {
		_secondTouchX = screenX;
		_secondTouchY = screenY;
		updateZoom();
		return true;
	}

	/**
	 * Nothing changes until the finger spread differs from the starting spread by more than the
	 * threshold; after that, the scale follows the distance ratio from that moment.
	 */
	private void updateZoom() {
		SceneCamera cam = _scene.getSceneCamera();

		float diffX = _firstTouchX - _secondTouchX;
		float diffY = _firstTouchY - _secondTouchY;

		float centerX = _secondTouchX + 0.5f*diffX;
		float centerY = _secondTouchY + 0.5f*diffY;

		float previousScale = cam.getScale();
		float camX = cam.getX();
		float camY = cam.getY();

		float touchDistance = (float) Math.sqrt(diffX * diffX + diffY * diffY);
		if (!_touchMovedEnoughToStartZooming) {
			float diffStartX = _firstStartScreenX - _secondStartScreenX;
			float diffStartY = _firstStartScreenY - _secondStartScreenY;
			float startDistance = (float) Math.sqrt(diffStartX * diffStartX + diffStartY * diffStartY);
			if (Math.abs(startDistance - touchDistance) > _distanceToStartZooming) {
				_touchMovedEnoughToStartZooming = true;
				_startTouchDistance = touchDistance;
			}
		} else {
			// Pinch centre as a fraction of the window; the content point under it is found at the
			// previous scale and kept under the centre at the new scale, then clamped to the area
			// without any spring.
			float relativeX = centerX /  _visibleAreaWidth;
			float relativeY = centerY / _visibleAreaHeight;

			// The scale is inversely proportional to the spread: start scale 1.0 with the distance
			// going from 100 to 200 gives a target of 0.5, a smaller visible area.
			float scaleChangeFactor = touchDistance / _startTouchDistance;
			float targetScale = _startCameraScale / scaleChangeFactor;
			// Check upper limit.
			if (targetScale > _scaleMaxValue)
				targetScale = _scaleMaxValue;
			// Check lower limit.
			if (targetScale < _scaleMinValue)
				targetScale = _scaleMinValue;

			float targetVisibleAreaScale = targetScale/_originalCameraScale;
			float previousVisibleAreaScale = previousScale/_originalCameraScale;

			// Keeps the velocity-to-overshoot mapping in step with the zoom ratio.
			maxSwipingDelta = 60 * targetVisibleAreaScale;
			float zoomPointX = (camX/previousScale*previousVisibleAreaScale) + _visibleAreaWidth*previousVisibleAreaScale*relativeX;
			float zoomPointY = (camY/previousScale*previousVisibleAreaScale) + _visibleAreaHeight*previousVisibleAreaScale*relativeY;

			_x = zoomPointX - _visibleAreaWidth*targetVisibleAreaScale*relativeX;
			_y = zoomPointY - _visibleAreaHeight*targetVisibleAreaScale*relativeY;
			if (_x +  _visibleAreaWidth*targetVisibleAreaScale > _areaWidth)
				_x = _areaWidth -  _visibleAreaWidth*targetVisibleAreaScale;
			if (_x < 0)
				_x = 0;
			if (_y +  _visibleAreaHeight*targetVisibleAreaScale > _areaHeight)
				_y = _areaHeight -  _visibleAreaHeight*targetVisibleAreaScale;
			if (_y < 0)
				_y = 0;

			notifyListener();
			cam.setScale(targetScale);

		}

	}

	@Override
	public boolean touchUp(int screenX, int screenY, int pointer, int button) {
		if (pointer == _scrollTouch) {
			return firstTouchUp(screenX, screenY);
		} else if (allowZoom && pointer == _secondTouch) {
			return secondTouchUp(screenX, screenY);
		}
		return false;
	}

	/**
	 * Clearing the pointer and idle timer ends this gesture; if a pinch was active it only reports
	 * zoomEnded, with no fling.
	 */
	private boolean firstTouchUp(int screenX, int screenY) {
		_scrollTouch = -1;
		_fingerIdleTimerEnabled = false;

		if (allowZoom && _secondTouch >= 0) {
			listener.zoomEnded();
		} else {
			// User lifts single touch.
			// Not enough data received so ignore current pan.
			if (_deltaDataCount < 2)
				_swipingDeltaX=_swipingDeltaY = 0;

			// Release velocity is clamped, e.g. 90 becomes 60 with the default maxSwipingDelta.
			if (Math.abs(_swipingDeltaX) > 0.1f ) {
				_scrollStateX = ScrollState.Sliding;
				_swipingDeltaX =  Math.min(_swipingDeltaX,maxSwipingDelta);
				_swipingDeltaX =  Math.max(_swipingDeltaX,-maxSwipingDelta);
			}
			if (Math.abs(_swipingDeltaY) > 0.1f ) {
				_scrollStateY = ScrollState.Sliding;
				_swipingDeltaY =  Math.min(_swipingDeltaY,maxSwipingDelta);
				_swipingDeltaY =  Math.max(_swipingDeltaY,-maxSwipingDelta);
			}
			float scale = _scene.getSceneCamera().getScale()/_originalCameraScale;
			// Spring back if the scroller moved beyond edges.
			if (_x + _visibleAreaWidth*scale  > _areaWidth) {
				_scrollStateX = ScrollState.EnteringSpring;
			}
			else if (_x < 0) {
				_scrollStateX = ScrollState.EnteringSpring;
			}

			if (_y + _visibleAreaHeight*scale  > _areaHeight) {
				_scrollStateY = ScrollState.EnteringSpring;
			}
			else if (_y < 0) {
				_scrollStateY = ScrollState.EnteringSpring;
			}
		}
		return true;
	}


	/**
	 * Clears the pinch finger; a first finger still held then pans again on its next drag.
	 */
	private boolean secondTouchUp(int screenX, int screenY) {
		_secondTouch = -1;
		listener.zoomEnded();
		return true;
	}

	/**
	 * Reports the position divided by the zoom ratio, e.g. x = 400 at ratio 2 is reported as 200.
	 */
	public void notifyListener() {
		float scale = _scene.getSceneCamera().getScale()/_originalCameraScale;
		listener.scrollChanged(_x/scale, _y/scale);
	}

	@Override
	public boolean isRenderable() {
		return debugDraw;
	}

	@Override
	public void setParentScene(Scene parent) {
		// The visible area equals the window size; for example, area 2000 wide, window 1000 and
		// both scene factors 1 give a horizontal max of 2 and a min of 250/1000 = 0.25. The max
		// uses the tighter axis, and scenes of other types use factors of 1.
		_visibleAreaWidth = (parent.getDirector().getWindowWidth());
		_visibleAreaHeight = (parent.getDirector().getWindowHeight());
		float debugScaleHorizontal = parent.getDirector().getWindowWidth()/_areaWidth;
		float debugScaleVertical =parent.getDirector().getWindowHeight()/_areaHeight;
		// Ekranda gorunen kamera alanini siniri olacak sekilde
		// min ve max zoom degerlerini ayarliyoruz.
		float pixelsToMetersScale=1,pixelScale =1;
		if (parent instanceof GameScene) {
			GameScene g = (GameScene) parent;
			pixelsToMetersScale = g.getPixelsToMetersScale();
			pixelScale =  g.getPixelScale();
		} else if (parent instanceof EditorScene) {
			EditorScene g = (EditorScene) parent;
			pixelsToMetersScale = g.getPixelsToMetersScale();
			pixelScale =  g.getPixelScale();
		}
		float scaleMin = 250 *pixelScale ;
		float scaleMaxHorizontal = (_areaWidth/ (float)parent.getDirector().getWindowWidth())/(pixelScale*pixelsToMetersScale);
		float scaleMaxVertical = (_areaHeight/ (float)parent.getDirector().getWindowHeight())/(pixelScale*pixelsToMetersScale);
		_scaleMinValue = (scaleMin/ (float)parent.getDirector().getWindowWidth())/(pixelScale*pixelsToMetersScale);
		_scaleMaxValue = Math.min(scaleMaxVertical, scaleMaxHorizontal);
		// Debug scale fits the whole area inside the window for render.
		_debugDrawScale = Math.min(debugScaleHorizontal,debugScaleVertical);
		_scene = parent;
		_originalCameraScale =  parent.getSceneCamera().getScale();
	}

	@Override
	public boolean receiveTouch() {
		return true;
	}

	@Override
	public void fixedUpdate(float tickTimer) {

	}

	@Override
	public int render(Batch batch, SceneCamera camera, int lastBatchID) {
		// Draws the area outline in green and the visible window in white, both shrunk by
		// _debugDrawScale; it returns 0 after drawing.
		if (debugDraw) {
			float scale = _scene.getSceneCamera().getScale()/_originalCameraScale;
			batch.begin();
			_shapeRenderer.begin(ShapeRenderer.ShapeType.Line);
			_shapeRenderer.setColor(0, 1, 0, 1);
			_shapeRenderer.rect(0,0, _areaWidth*_debugDrawScale, _areaHeight*_debugDrawScale);
			_shapeRenderer.setColor(1, 1, 1, 1);
			_shapeRenderer.rect(_x*_debugDrawScale,_y*_debugDrawScale, _visibleAreaWidth*scale *_debugDrawScale,
					_visibleAreaHeight*scale *_debugDrawScale);
			_shapeRenderer.end();
			batch.end();
			lastBatchID = 0;
		}
		return lastBatchID;
	}

	/**
	 * scrollChanged gets the position divided by the zoom ratio; zoomStarted fires when a second
	 * finger lands and zoomEnded when either finger lifts during a pinch.
	 */
	public interface Listener {
		void scrollChanged(float x, float y);
		void zoomStarted();
		void zoomEnded();
	}


	/**
	 * Recomputes the zoom limits as setParentScene does and lowers the camera scale if it is above
	 * the new max; requires setParentScene to have run.
	 */
	public void resetSize(float areaWidth, float areaHeight) {
		_areaWidth = areaWidth;
		_areaHeight = areaHeight;
		float pixelsToMetersScale=1,pixelScale =1;
		if (_scene instanceof GameScene) {
			GameScene g = (GameScene) _scene;
			pixelsToMetersScale = g.getPixelsToMetersScale();
			pixelScale =  g.getPixelScale();
		} else if (_scene instanceof EditorScene) {
			EditorScene g = (EditorScene) _scene;
			pixelsToMetersScale = g.getPixelsToMetersScale();
			pixelScale =  g.getPixelScale();
		}
		float scaleMin = 250 *pixelScale ;
		float scaleMaxHorizontal = (_areaWidth/ (float)_scene.getDirector().getWindowWidth())/(pixelScale*pixelsToMetersScale);
		float scaleMaxVertical = (_areaHeight/ (float)_scene.getDirector().getWindowHeight())/(pixelScale*pixelsToMetersScale);
		_scaleMinValue = (scaleMin/ (float)_scene.getDirector().getWindowWidth())/(pixelScale*pixelsToMetersScale);
		_scaleMaxValue = Math.min(scaleMaxVertical, scaleMaxHorizontal);
		float cameraScale = _scene.getSceneCamera().getScale();
		if(cameraScale > _scaleMaxValue ) _scene.getSceneCamera().setScale(_scaleMaxValue);
		float debugScaleHorizontal = _scene.getDirector().getWindowWidth()/_areaWidth;
		float debugScaleVertical =_scene.getDirector().getWindowHeight()/_areaHeight;
		_debugDrawScale = Math.min(debugScaleHorizontal,debugScaleVertical);

		// Entering the spring state makes update pull a now out-of-bounds position back; an
		// in-bounds position drops to Sliding with a zero delta and goes idle on the next frame.
		_scrollStateX = ScrollState.EnteringSpring;
        _scrollStateY = ScrollState.EnteringSpring;
	}

	@Override
	public int getZOrder() {
		return zOrder;
	}




	@Override
	public boolean isZOrderDirty() {
		return false;
	}

	/**
	 * Releases the ShapeRenderer created in the constructor.
	 */
	@Override
	public void finish() {
		_shapeRenderer.dispose();
	}

	@Override
	public void touchesCancelled() {
	}

	@Override
	public boolean usesWorldCamera() {
		return true;
	}


}
