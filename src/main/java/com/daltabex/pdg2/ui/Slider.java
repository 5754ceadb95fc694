/*
 * A Button dragged along one axis: touchDown records where the touch and the slider started, and
 * touchDragged moves it by the drag distance in UI units, clamped to 0 through the slider length,
 * and passes pos divided by that length to listener.slide. setPosition must run before any drag,
 * as it sets the start point the drag offsets.
 */
package com.daltabex.pdg2.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;

public class Slider extends Button
{
	private float _sliderLength = 100.0f;
	
	public Listener listener;
	
	public static class Listener
	{
		public void slide(float value){}
		public void select(){}
	}
	
	protected float sliderStartPosition;
	protected Vector2 startPosition;
	protected Vector2 touchStartPosition;
	protected float currentPosition = 0.0f;
	public boolean vertical = false;
	
	public Slider(TextureRegion normalSprite, TextureRegion selectedSprite,TextureRegion disabledSprite)
	{
		super(normalSprite,selectedSprite,disabledSprite);
	}
	
	public void setValue(float value)
	{
		
	}
	
	public boolean touchDown(int screenX, int screenY, int pointer, int button)
	{
		if(!_enabled)
			return false;
		
		if(_currentTouch>=0)
			return false;
		
		// Unlike Button.touchDown, setRect is not called first, so the rectangle from the last
		// setRect call is tested.
		if(pointInsideRect(screenX,screenY))
		{
			_currentTouch = pointer;
			_state = Button.State.SELECTED;
			setRegion(_selectedSprite);
			touchStartPosition = new Vector2(screenX, screenY);
			sliderStartPosition = currentPosition;
			return true;
		}
		else
			return false;
	}
	
	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if(!_enabled)
			return false;
		
		if(_currentTouch!=pointer)
			return false;
		
		float pos;
		
		if(vertical)
		{
			// Example: UI scale 2, a 40-pixel drag and a start of 30 give 40 / 2 + 30 = 50, then
			// clamped to 0 through the slider length.
			pos = (screenY-touchStartPosition.y)/_parentScene.getUIScale()+sliderStartPosition;
			
			if(pos<0.0f)
				pos = 0.0f;
			else if(pos>_sliderLength)
				pos = _sliderLength;
		
			super.setPosition(startPosition.x,startPosition.y+pos);
		}
		else
		{
			pos = (screenX-touchStartPosition.x)/_parentScene.getUIScale()+sliderStartPosition;
		
			if(pos<0.0f)
				pos = 0.0f;
			else if(pos>_sliderLength)
				pos = _sliderLength;

			super.setPosition(startPosition.x+pos,startPosition.y);
		}
	
		currentPosition = pos;
		
		if(listener!=null)
			listener.slide(pos/_sliderLength);
		return true;
	}
	
	public void setPosition(float x,float y)
	{
		super.setPosition(x,y);
		startPosition = new Vector2(getScaleX()*x,getScaleY()*y);
	}
	
	public void setSliderLength(float length)
	{
		_sliderLength = getScaleX()*length;
	}

}
