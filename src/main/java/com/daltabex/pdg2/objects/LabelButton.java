package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.IControl;

/**
 * A label that acts as a touch button. It follows a single pointer from touchDown to touchUp and
 * fires the listener on release.
 */
public class LabelButton extends Label implements IControl {

    public int zOrder = Constants.ZINDEX_HUD;

    public int rectX;

    public int rectY;

    public int rectWidth;

    public int rectHeight;

    protected State _state;

    private Listener _listener;

    protected int _currentTouch = -1;

    protected boolean _enabled = true;

    public enum State {
        /*
        NORMAL - button in idle state

        SELECTED - button is currently being pressed

        DISABLED - button cannot be pressed
        */

        NORMAL,
        SELECTED,
        DISABLED
    }

    public LabelButton(BitmapFont font) {
        super(font);
    }

    public State getState() {
        return _state;
    }

    public void setEnabled(boolean enabled) {
        /* Sets whether the button is enabled or disabled. */

        _enabled = enabled;
        setState(enabled ? State.NORMAL : State.DISABLED);
    }

    public boolean isEnabled() {
        /* If the button is currently enabled. */

        return _enabled;
    }

    protected void setState(State state){
    /*
     * Sets the state of the button, as in being pressed, or idle
     *
     * @param state sets the state of the button
     */
        if (_state != state) {
            _state = state;
        }
    }

    @Override
    public boolean receiveTouch() {
        /*
         * The button always receives touch input.
         */
        return true;
    }

    @Override
    public boolean touchDown(int screenX, int screenY, int pointer, int button) {
        /*
         * Returns if the button handled the touch down event.
         */
        boolean rval = false;
        if (_enabled) {
            // Text, scale or parent may have changed since the rect was last set
            setRect();
            // Must only receive the first touch down
            if (_currentTouch < 0 && pointInsideRect(screenX, screenY)) {
                _currentTouch = pointer;
                _state = State.SELECTED;
                rval = true;
            }
        }
        return rval;
    }

    @Override
    public boolean touchUp(int screenX, int screenY, int pointer, int button) {
        /*
         * Ends the tracked touch; never consumes the event.
         */
        if (_enabled) {
            if (_currentTouch == pointer) {
                _currentTouch = -1;
                // A release outside the rect returns the button to normal without firing the
                // listener.
                setState(State.NORMAL);
                // If we have a listener and we are inside our rect, we fire the event
                if (pointInsideRect(screenX, screenY)) {
                    if (_listener != null) {
                        _listener.select();
                    }
                }
            }
        }
        return false;
    }

    @Override
    public boolean touchDragged(int screenX, int screenY, int pointer) {
        /*
         * Returns if the button handled the touch drag event.
         */
        if (_enabled) {
            if (_currentTouch == pointer) {
                // update our state
                if (pointInsideRect(screenX, screenY))
                    setState(State.SELECTED);
                else
                    setState(State.NORMAL);
                // Only drags from the tracked pointer are consumed. Other pointers pass through.
                return true;
            }
        }
        return false;
    }

    @Override
    public void touchesCancelled() {
        // forget the tracked touch and show the button as not pressed
        _currentTouch = -1;
        if (_enabled) setState(State.NORMAL);
    }

    @Override
    public void setParentScene(Scene scene) {
        super.setParentScene(scene);
        if (scene != null) {
            // set our rect
            setRect();
        }
    }

    @Override
    public void setAnchorPoint(float x, float y) {
        super.setAnchorPoint(x, y);
        // set our rect
        setRect();
    }

    @Override
    public void setPosition(float x, float y) {
        super.setPosition(x, y);
        // we must update our rect
        setRect();
    }

    /**
     * Determines the "rect" (bounds/area) of the button for touch response in relation to the ui camera.
     */
    protected void setRect()
    {
        // The rect needs the scene's UI scale, so it is built only once a scene is attached.
        // setParentScene builds it then, picking up earlier position and anchor changes.
        if (_parentScene != null) {
            Vector2 position = getAnchorWorldPosition();
            float uiScale = _parentScene.getUIScale();
            // The rect extends right and up from the anchor's world position, with inclusive edges
            // in pointInsideRect.
            rectX = (int) (position.x * uiScale);
            rectY = (int) (position.y * uiScale);
            float scaleX = getWorldScaleX() * uiScale;
            float scaleY = getWorldScaleY() * uiScale;
            // Sizes are truncated to int. A layout of 100x20 at world scale 1.5 and UI scale 2
            // gives a 300x60 rect.
            rectWidth = (int) (_layout.width * scaleX);
            rectHeight = (int) (_layout.height * scaleY);
        }
    }

    /**
     * Returns if the point is inside the button's rect.
     *
     * @param x Current x position of touch.
     * @param y Current y position of touch.
     */
    protected boolean pointInsideRect(int x, int y) {
        // see if the point is inside our rect.
        return (x >= rectX && y >= rectY && x <= (rectX + rectWidth) && y <= (rectY + rectHeight));
    }

    @Override
    public Listener getListener() {
        return _listener;
    }

    @Override
    public void setListener(Listener listener) {
        _listener = listener;
    }
}
