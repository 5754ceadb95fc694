package com.daltabex.pdg2.ui;

import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.utils.Constants;
import com.daltabex.pdg2.utils.IControl;

/**
 * A sprite button in UI coordinates. It tracks one touch pointer at a time and calls the listener
 * when that pointer is released inside its touch rect.
 */
public class Button extends PhysicsSprite implements IControl
{
	protected TextureRegion _normalSprite;
	protected TextureRegion _selectedSprite;
	protected TextureRegion _disabledSprite;
	protected IControl.Listener _listener;
	
	protected boolean _contentAtOffset = false;
	public float contentSelectedOffsetX, contentSelectedOffsetY;
	
	public int zOrder = Constants.ZINDEX_HUD;
	
	/**
	 * Button state can either be normal, selected or disabled.
	 */
	public static enum State
	{
		NORMAL,
		SELECTED,
		DISABLED
	};
	
	/**
	 * -1 means no pointer is being tracked.
	 */
	protected int _currentTouch = -1;
	
	protected boolean _enabled = true;
	
	protected State _state;
	
	/**
	 * rectX/rectY and rectWidth/rectHeight is the values used
	 * to check if user touched button or not
	 */
	public int rectX,rectY;
	public int rectWidth,rectHeight;
	
	public Button()
	{
		// Default is to use the UI camera
		super();
		useWorldCamera = false;
		_state = State.NORMAL;
	}
	
	public Button(TextureRegion normalSprite,TextureRegion selectedSprite, TextureRegion disabledSprite)
	{
		super(normalSprite);
		useWorldCamera = false;
		// When this check fails, state and sprites stay null. The first later setState then always
		// applies.
		if(normalSprite==null || selectedSprite==null)
		{
			Logger.logError("Normal and selected sprites must not be null for button");
			return;
		}
		
		setRegion(normalSprite);
		_state = State.NORMAL;
		_normalSprite = normalSprite;
		_selectedSprite = selectedSprite;
	
		// Without a disabled sprite, the normal sprite is shown when disabled.
		_disabledSprite = (disabledSprite!=null)?disabledSprite:normalSprite;
	}
	
	public State getState()
	{
		return _state;
	}
	
	/**
	 * Set the button to either be enabled or disabled.
	 * If being disabled it will visually show it.
	 * @param enabled True if the button is enabled
	 */
	public void setEnabled(boolean enabled)
	{
		_enabled = enabled;
		setState((enabled)?State.NORMAL:State.DISABLED);
	}
	
	public boolean isEnabled()
	{
		return _enabled;
	}
	
	public int getZOrder()
	{
		return zOrder;
	}
	
	protected void setState(State state)
	{
		// The sprite is swapped only on a real change. A null sprite leaves the current image in
		// place.
		if(_state!=state)
		{
			_state = state;
			if(_state==State.NORMAL && _normalSprite!=null)
			{
				setRegion(_normalSprite);
				setContentOffset(false);
			}
			else if(_state==State.SELECTED && _selectedSprite!=null)
			{
				setRegion(_selectedSprite);
				setContentOffset(true);
			}
			else if(_state==State.DISABLED && _disabledSprite!=null)
			{
				setRegion(_disabledSprite);
				setContentOffset(false);
			}
		}
	}
	
	protected void setContentOffset(boolean toSelected)
	{
		if(_children==null || _children.size()==0)
			return;
		
		// _contentAtOffset keeps children from being shifted twice or moved back twice.
		if(toSelected && !_contentAtOffset)
		{
			// Move children to offset position
			for(PhysicsSprite child : _children)
			{
				child.setX(child.getX()+contentSelectedOffsetX);
				child.setY(child.getY()+contentSelectedOffsetY);
			}
			
			_contentAtOffset = true;
		}
		else if(!toSelected && _contentAtOffset)
		{
			// Move children to default position
			for(PhysicsSprite child : _children)
			{
				child.setX(child.getX()-contentSelectedOffsetX);
				child.setY(child.getY()-contentSelectedOffsetY);
			}
			_contentAtOffset = false;
		}
	}
	
	public void setRegion(TextureRegion region)
	{
		// Null regions are ignored so the current image stays in place.
		if(region!=null)
			super.setRegion(region);
	}
	
	public boolean receiveTouch()
	{
		return true;
	}
	
	public boolean touchDown(int screenX, int screenY, int pointer, int button) 
	{
		if(!_enabled)
			return false;
		
		// A second finger is ignored while one is held.
		if(_currentTouch>=0)
			return false;
		
		// The rect is recomputed because the position or scale may have changed since it was last
		// set.
		setRect();
		
		if(pointInsideRect(screenX,screenY))
		{
			_currentTouch = pointer;
			setState(State.SELECTED);
			
			return true;
		}
		return false;
	}

	public boolean touchUp(int screenX, int screenY, int pointer, int button) 
	{
		if(!_enabled)
		{
			// The held pointer is still freed, so the button takes touches again once enabled.
			if(_currentTouch==pointer)
				_currentTouch = -1;
			return false;
		}
		
		// The button returns to normal on every release, but the listener fires only if the
		// release is inside the rect. This method always returns false.
		if(_currentTouch==pointer)
		{
			_currentTouch = -1;
			setState(State.NORMAL);
			
			setRect();
			
			if(pointInsideRect(screenX,screenY))
			{
				if(_listener!=null)
					_listener.select();
			}
		}
		return false;
	}

	public boolean touchDragged(int screenX, int screenY, int pointer)
	{
		if(!_enabled)
			return false;
		
		if(_currentTouch==pointer)
		{
			setRect();
			
			// The highlight follows whether the held pointer is still over the button.
			if(pointInsideRect(screenX,screenY))
				setState(State.SELECTED);
			else
				setState(State.NORMAL);
			
			return true;
		}
		return false;
	}

	public void touchesCancelled() 
	{
		// Only the pointer is released. The visual state is left as is.
		_currentTouch = -1;
	}

	public void setParentScene(Scene scene)
	{
		super.setParentScene(scene);
		// The rect needs the scene's UI scale, so it can be computed only once a scene is set.
		if(scene!=null)
			setRect();
	}
	
	/**
	 * Sets the anchor point.
	 * This is a relative value, where (0,0) is bottom left and (1,1) is top right.
	 * The default is (0.5,0.5), which is the center.
	 * @param newx New anchor point x
	 * @param newy New anchor point y
	 */
	public void setAnchorPoint(float newx,float newy)
	{
		super.setAnchorPoint(newx,newy);
		setRect();
	}
	
	/**
	 * Sets the position of the node.
	 * Notice that the position is relative to the anchor point.
	 * @param x X position
	 * @param y Y position
	 */
	public void setPosition(float x,float y)
	{
		super.setPosition(x,y);
		setRect();
	}
	
	/**
	 * Sets the size of the button.
	 * @param width Button width in pixels
	 * @param height Button height in pixels
	 */
	public void setButtonSize(int width,int height)
	{
		// The touch rect is not refreshed here. It picks up the new size on the next setRect, such
		// as at touchDown.
		_width = width;
		_height = height;
	}
	
	/**
	 * Function that sets the touch rect.
	 * Note that it should not be used outside the class since
	 * the place of the rect is set automatically when other values 
	 * are set.
	 */
	protected void setRect()
	{
		// Maps the world anchor position to screen units. For example, anchor (100,50), UI scale
		// 2, width 64 and world scale 1 give a rect at (200,100) that is 128 wide. Height is
		// scaled by the X scale too.
		if(_parentScene!=null)
		{
			Vector2 pos = getAnchorWorldPosition();
			float uiScale = _parentScene.getUIScale();
			rectX = (int)(pos.x*uiScale);
			rectY = (int)(pos.y*uiScale);
			float sx = getWorldScaleX()*uiScale;
			rectWidth = (int)(_width*sx);
			rectHeight = (int)(_height*sx);
		}
	}
	
	protected boolean pointInsideRect(int x,int y)
	{
		// Edges count as inside.
		return (x>=rectX && y>=rectY && x<=(rectX+rectWidth) && y<=(rectY+rectHeight));
	}
	
	public IControl.Listener getListener()
	{
		return _listener;
	}
	
	public void setListener(IControl.Listener listener)
	{
		_listener = listener;
	}
	
	public void setNormalSprite(TextureRegion normalSprite)
	{
		_normalSprite = normalSprite;
		updatedSprite(State.NORMAL);
	}
	
	public void setSelectedSprite(TextureRegion selectedSprite)
	{
		_selectedSprite = selectedSprite;
		updatedSprite(State.SELECTED);	
	}
	
	public void setDisabledSprite(TextureRegion disabledSprite)
	{
		_disabledSprite = disabledSprite;
		updatedSprite(State.DISABLED);
	}
	
	public TextureRegion getNormalSprite()
	{
		return _normalSprite;
	}
	
	public TextureRegion getSelectedSprite()
	{
		return _selectedSprite;
	}
	
	public TextureRegion getDisabledSprite()
	{
		return _disabledSprite;
	}
	
	private void updatedSprite(State state)
	{
		// The image is redrawn only when the replaced sprite belongs to the current state.
		if(state==_state)
		{
			if(_state==State.NORMAL && _normalSprite!=null)
				setRegion(_normalSprite);
			else if(_state==State.SELECTED && _selectedSprite!=null)
				setRegion(_selectedSprite);
			else if(_state==State.DISABLED && _disabledSprite!=null)
				setRegion(_disabledSprite);
		}
	}

}
