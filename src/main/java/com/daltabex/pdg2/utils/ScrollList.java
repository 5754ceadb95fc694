package com.daltabex.pdg2.utils;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.objects.PhysicsSprite;

import java.util.ArrayList;

/** UI Element to scroll effortlessly through a list of graphic items. The list can be scrolled with a touch movement. */
public class ScrollList extends PhysicsSprite
{
	public interface Listener 
	{
		/** Notifies the listener when the selected item has changed. */
		public void itemSelected( int newIndex, PhysicsSprite item, ScrollList list );
		/** Notifies the listener when the scroll position has changed. */
		public void scrollChanged( float newPosition, ScrollList list );
	}
	/**
	 * Interface to provide the scroll with data.
	 * This is useful to reuse objects and avoid repetitive creation and destruction of objects, 
	 * speeding up your application and avoiding unnecessary use of memory.
	 */
	public interface ContentProvider {
		/** Provides the scroll with the total number of items. */
		public int itemCount( ScrollList list );
		/** Provides the scroll with the item to display at a specific index. */
		public PhysicsSprite getItem( int index, ScrollList list );
		/** Asks the content provider whether the item at the index has already been generated.*/
		public boolean itemGenerated( int index, ScrollList list );
		/** Notifies the content provider that the item is not visible.*/
		public void itemHidden(int index, PhysicsSprite item, ScrollList list);
	}
	
	public float touchAreaX, touchAreaY;
	public float touchAreaWidth, touchAreaHeight;
	/** The maximum speed in pixels that can be swiped. */
	public float maxSwipingDelta = 60;
	/** The bouncing strength of the list when reaching the end of the scrolling area. */
	public float springLength = 30;
	/** The reference to the listener. */
	public Listener listener;
	
	/**
	 * Takes springLength's initial value because that field is initialized first. Later changes to
	 * springLength do not move this.
	 */
	private float _position = springLength;
	public int zOrder = 100;
	
	private float _cameraStartingPosition;
	private float _cameraMovementLength;
	private float _cameraMoveTimePosition;
	private float _cameraMoveTime;
	private float _cameraMovementPosition;
	
	/** The distance the finger has to travel to start scrolling. This is useful when selecting items by touch, because we want to know if the user wants to scroll, or selects an item. */
	private float _distanceToStartScrolling = 3;
	private int _lastTouchPosition;
	private float _touchStart;
	private float _touchScreenStart;
	private float _fingerIdleTimer;
	private int _deltaDataCount;
	private float _fullScrollingLength;
	
	/**
	 * None: idle or finger down. Sliding: fling with decaying speed. CameraMoving: timed eased
	 * move from goToItem. EnteringSpring: overshoot is turned into a spring speed.
	 * ReturningSpring: eased back to the nearest bound.
	 */
	private enum ScrollState
	{
		None,
		Sliding,
		CameraMoving,
		EnteringSpring,
		ReturningSpring,
	}
	
	/**
	 * Item i rests at i*distanceBetweenItems + springLength, so the min is item 0 and the max is
	 * the last item. With 5 items, spacing 150 and spring 30: full length 600, min 30, max 630.
	 */
	private float _scrollMinPosition, _scrollMaxPosition;
	private float _stopSpeed=1.0f;
	private boolean _fingerIdleTimerEnabled = true;
	
	/** When disabled, touchDown does not start scrolling. */
	public boolean touchDownEnabled = true;
	
	private float _swipingDelta;
	private ScrollState _scrollState = ScrollState.None;
	
	// -----------------------------
	// SCROLL PROPERTIES
	// -----------------------------
	
	/** Enables or disables vertical scrolling. If your set your list to be vertical you should make the scrolling height the same size as the graphic item to maximize the effect. */
	public boolean vertical = false;
	/** If true, the list will snap to the closest item in the end. */
	public boolean snapToClosestItem = true;
	/** Allow the list to keep scrolling. The list wraps around and goes on forever. */
	public boolean repeating = false;
	/** Scale of the list of items on the scroll. x and y share the same scale, so to make things easier. */
	public float itemScaleFactor = 1;
	/** Final scale that the item should have when it is out of the scaling range. */
	public float minObjectScale = 0.8f;
	/** Final alpha that the item should have when it is out of the fading range. */
	public float minObjectOpacity = 0;
	/** How far away can the item be from the scroll position so that we can actually see it. */
	public float distanceItemVisible = 400;
	/** Distance from the center of the scrolling to where the item is smaller. Linear interpolation is used between the maximum scale (1) and the minObjectScale to scale down the item between scalingMinDistance and scalingMaxDistance. */
	public float scalingMaxDistance = 80;
	/** Distance from the center of the scrolling to where the item should start smaller. Linear interpolation is used between the maximum scale (1) and the minObjectScale to scale down the item between scalingMinDistance and scalingMaxDistance. */
	public float scalingMinDistance = 20;
	/** Distance from the center of the scrolling to where the item is faded. Linear interpolation is used between the maximum opacity (1) and the minObjectOpacity to fade the item between fadingMinDistance and fadingMaxDistance. */
	public float fadingMaxDistance = 400;
	/** Distance from the center of the scrolling where the item should start fading. Linear interpolation is used between the maximum opacity (1) and the minObjectOpacity to fade the item between fadingMinDistance and fadingMaxDistance. */
	public float fadingMinDistance = 250;

	/** Distance between the items. Items should have the same size bounding box. */
	public float distanceBetweenItems = 150;

	private float _snapSpeed = 1;
	private int _scrollTouch = -1;
	private int _currentItem;
	private int _previousItem;
	private boolean _touchMovedEnoughToStartScrolling = false;
	private ArrayList<PhysicsSprite> _items;
	
	private int itemCount()
	{
		return _provider != null ? _provider.itemCount(this) : _items == null ? 0 : _items.size();
	}
	
	// -----------------------------
	// CONTENT PROVIDER
	// -----------------------------
	
	private ContentProvider _provider;
	
	/** Manually specifying the list of items. Setting the content provider automatically overrides any item list */
	public void setItems(ArrayList<PhysicsSprite> items)
	{
		this._items = items;
		if(null != this._items)
		{
			// The bounds are recomputed only here and in setProvider. Changing
			// distanceBetweenItems or springLength later does not update them.
			this._fullScrollingLength = (itemCount()-1)*this.distanceBetweenItems;
			this._scrollMinPosition = this.springLength;
			this._scrollMaxPosition = this._fullScrollingLength + this.springLength;
			this._position = this._scrollMinPosition;
		}
	}
	
	/** To define the content of the list, setting this property overrides any item list. */
	public void setProvider(ContentProvider provider)
	{
		_provider = provider;
		// itemCount() must run after _provider is assigned so the bounds come from the new
		// provider. A null provider falls back to the item list.
		this._fullScrollingLength = (itemCount()-1)*this.distanceBetweenItems;
		this._scrollMinPosition = this.springLength;
		this._scrollMaxPosition = this._fullScrollingLength + this.springLength;
		this._position = this._scrollMinPosition;
		
	}
	
	/** Creates a new scroll with the specified width and height. */
	public ScrollList( int width, int height )
	{
		super(width, height);
		
		this.touchAreaWidth = width;
		this.touchAreaHeight = height;
	
	}
	
	/** Sets the current scroll position and stops any scrolling. */
	public void setListPosition(float value)
	{
		this._position = value;
		
		this._scrollState = ScrollState.None;
		this._swipingDelta = 0;
		touchesCancelled();
	}
	
	/** Returns the current scroll position. */
	public float getScrollPosition()
	{
		return this._position;
	}
	
	/** Current selected item. */
	public int getCurrentItem()
	{
		return this._currentItem;
	}
	
	/** Selects a specific item. This value should be between 0 and number of items. */
	public void setCurrentItem( int value )
	{
		this.setCurrentItem( value, false );
	}
		
	/** Selects a specific item. This value should be between 0 and number of items.  Notifies the listener even if the current items matches the selected */
	public void setCurrentItem( int value, boolean forceListenerUpdate )
	{
		int lastIndex = itemCount() - 1;
		// An empty list gives lastIndex -1, and the clamp then yields item 0.
		this._currentItem = Math.max(Math.min(lastIndex, value), 0);
		
		this._position = this.springLength +  this._currentItem*this.distanceBetweenItems;
		updateListener(forceListenerUpdate);
		updateItemPositions();
	}
	
	private void updateListener(boolean forceListenerUpdate)
	{
		// Call the listener
		if ( forceListenerUpdate || this._currentItem != this._previousItem )
		{
			if(snapToClosestItem)
			{
				// A weak swipe (under 6% of the spacing, 9 with spacing 150) is replaced by 2.7%
				// of the spacing (4.05) in the same direction. A zero speed stays zero.
				float deltaAbs = Math.abs(this._swipingDelta);
				float sig= Math.signum(_swipingDelta);
				if(deltaAbs < this.distanceBetweenItems*0.06f)
					this._swipingDelta = this.distanceBetweenItems*0.027f*sig;
			}
			
			// The listener must be set. It receives -1 and null when there are no items.
			if(this._provider == null && this._items != null && this._items.size() > 0)
			{
				this.listener.itemSelected(this._currentItem, this._items.get(this._currentItem), this);
			}
			else if (this._provider != null && this._provider.itemCount(this)>0)
			{
				this.listener.itemSelected(this._currentItem, this._provider.getItem(this._currentItem, this), this);
			}
			else
			{
				this.listener.itemSelected(-1, null, this);
			}
			
			this._previousItem = this._currentItem;
			
		}
	}
	
	private void updateItemPositions()
	{
		if (this._active)
		{
			if (!this.repeating)
			{
				// Make sure we always stay in the bounds
				this._position = Math.max( Math.min( this._position, this._fullScrollingLength + 2*this.springLength), 0 );
			}
			
			// A. List of Items specified
			if ( this._provider == null && this._items != null )
			{
				int i = 0 ;
				for(PhysicsSprite item : this._items){
					
					updateItemPosition( item, i );
					
					i++;
				}
			}
			// B. Using a Content Provider
			else if ( this._provider != null )
			{
				int count = this._provider.itemCount(this);
				for(int i = 0; i < count; i++)
				{
					float itemPosition = i*this.distanceBetweenItems+this.springLength; // position of the object if there is no scrolling
					float distanceFromScrollingPosition = this._position-itemPosition;
					
					if(this.repeating)
					{
						// One full cycle is itemCount*distanceBetweenItems (750 in the example).
						// An item more than half a cycle (375) away is shown on the other side. At
						// position 630, item 0 at 30 is 600 away and becomes -150, one slot past
						// the last item.
						if(distanceFromScrollingPosition> (this._fullScrollingLength+this.distanceBetweenItems)*0.5f)
							distanceFromScrollingPosition -= this._fullScrollingLength+this.distanceBetweenItems;
						else if (distanceFromScrollingPosition < - (this._fullScrollingLength+this.distanceBetweenItems)*0.5f)
							distanceFromScrollingPosition += this._fullScrollingLength+this.distanceBetweenItems;
					}
					
					float distanceFromScrollingPositionAbs = Math.abs(distanceFromScrollingPosition) ;

					if(distanceFromScrollingPositionAbs <= this.distanceItemVisible)
					{
						// Calculate the scale
						float scale;
						// Full size within scalingMinDistance, minObjectScale from
						// scalingMaxDistance on, and linear in between. Defaults: at 50, p=30 and
						// s=60, giving scale 0.9.
						if(distanceFromScrollingPositionAbs < this.scalingMaxDistance)
						{
							if (distanceFromScrollingPositionAbs > this.scalingMinDistance)
							{
								float p = distanceFromScrollingPositionAbs - this.scalingMinDistance;
								float s = this.scalingMaxDistance - this.scalingMinDistance;
								if (s<=0)
									scale = 1.0f;
								else
									scale = this.minObjectScale + (1 - p/s) * (1-this.minObjectScale);
							}else
							{
								scale = 1.0f ;
							}
						}else{
								scale = this.minObjectScale ;
						}
						
						// Calculate the opacity
						float opacity;
						// Same interpolation for alpha. With the defaults, at 325 the alpha is
						// 0.5.
						if(distanceFromScrollingPositionAbs < this.fadingMaxDistance)
						{
							if (distanceFromScrollingPositionAbs > this.fadingMinDistance)
							{
								float p = distanceFromScrollingPositionAbs - this.fadingMinDistance;
								float s = this.fadingMaxDistance - this.fadingMinDistance;
								if (s<=0)
									opacity = 1.0f;
								else
									opacity = this.minObjectOpacity + (1 - p/s) * (1-this.minObjectOpacity);
							}
							else
							{
								opacity = 1.0f ;
							}
						}
						else
						{
							opacity = this.minObjectOpacity ;
						}
						
						// Applied after the interpolation, so the z order below includes
						// itemScaleFactor. Nearer items get a larger scale and draw above farther
						// ones.
						scale *= itemScaleFactor;
						
						// Only fetched for items within distanceItemVisible.
						PhysicsSprite item = this._provider.getItem(i, this);
						
						// opacity
						item.setAlpha(opacity);
						// Set the correct scale
						item.setScale( scale );
						// Set the zOrder
						item.setZOrder((int) (500*scale));
						// Fade all the children
						if(item.getChildren()!=null)
						for(PhysicsSprite child : item.getChildren())
						{
							child.setAlpha(opacity);
						}
						
						
						
						if ( this.getChildren() == null || !this.getChildren().contains( item ) )
						{
							// Add to the scrolling node if it is not there yet
							this.addChild( item);
						}
						
						// Horizontally, items with a higher index than the position appear to the
						// right. Vertically, they appear at lower y.
						if(this.vertical)
						{
							item.setPosition(this._anchorX*this._width , this._anchorY*this._height+ distanceFromScrollingPosition);
						}
						else
						{
							item.setPosition(this._anchorX*this._width - distanceFromScrollingPosition , this._anchorY*this._height);
						}
					}
					else
					{
						// For a hidden item, getItem is called only when itemGenerated reports
						// that the item exists.
						if(getChildren() != null)
						{
							// Remove the object if the content provider already generated it
							if(_provider.itemGenerated(i, this))
							{
								
								PhysicsSprite item = this._provider.getItem(i, this);
								// itemHidden fires only if the item was actually attached, so it
								// is sent once per removal.
								if(getChildren().contains(item))
								{
									removeChild(item);
									_provider.itemHidden(i,item, this);
								}
								
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * Same layout as the provider branch of updateItemPositions, for items from setItems.
	 * Out-of-range items are detached without any callback.
	 */
	private void updateItemPosition(PhysicsSprite item, int i)
	{
		float itemPosition = i*this.distanceBetweenItems+this.springLength; // position of the object if there is no scrolling
		float distanceFromScrollingPosition = this._position-itemPosition;
		
		if(this.repeating)
		{
			if(distanceFromScrollingPosition> (this._fullScrollingLength+this.distanceBetweenItems)*0.5f)
				distanceFromScrollingPosition -= this._fullScrollingLength+this.distanceBetweenItems;
			else if (distanceFromScrollingPosition < - (this._fullScrollingLength+this.distanceBetweenItems)*0.5f)
				distanceFromScrollingPosition += this._fullScrollingLength+this.distanceBetweenItems;
		}
		
		float distanceFromScrollingPositionAbs = Math.abs(distanceFromScrollingPosition) ;

		if(distanceFromScrollingPositionAbs <= this.distanceItemVisible)
		{
			// Calculate the scale
			float scale;
			if(distanceFromScrollingPositionAbs < this.scalingMaxDistance)
			{
				if (distanceFromScrollingPositionAbs > this.scalingMinDistance)
				{
					float p = distanceFromScrollingPositionAbs - this.scalingMinDistance;
					float s = this.scalingMaxDistance - this.scalingMinDistance;
					if (s<=0)
						scale = 1.0f;
					else
						scale = this.minObjectScale + (1 - p/s) * (1-this.minObjectScale);
				}
				else
				{
					scale = 1.0f ;
				}
			}
			else
			{
					scale = this.minObjectScale ;
			}
			
			// Calculate the opacity
			float opacity;
			if(distanceFromScrollingPositionAbs < this.fadingMaxDistance)
			{
				if (distanceFromScrollingPositionAbs > this.fadingMinDistance)
				{
					float p = distanceFromScrollingPositionAbs - this.fadingMinDistance;
					float s = this.fadingMaxDistance - this.fadingMinDistance;
					if (s<=0)
						opacity = 1.0f;
					else
						opacity = this.minObjectOpacity + (1 - p/s) * (1-this.minObjectOpacity);
				}
				else
				{
					opacity = 1.0f ;
				}
			}
			else
			{
				opacity = this.minObjectOpacity ;
			}
			
			scale *= itemScaleFactor;
			
			// opacity
			item.setAlpha(opacity);
			// Set the correct scale
			item.setScale( scale );
			// Set the zOrder
			item.setZOrder((int) (500*scale));
			// Fade all the children
			if(item.getChildren()!=null)
				for(PhysicsSprite child : item.getChildren())
				{
					child.setAlpha(opacity);
				}
			
			if ( this.getChildren() == null || !this.getChildren().contains( item ) )
			{
				// Add to the scrolling node if it is not there yet
				this.addChild( item );
			}
			
			if(this.vertical)
			{
				item.setPosition(this._anchorX*this._width , this._anchorY*this._height+ distanceFromScrollingPosition);
			}
			else
			{
				item.setPosition(this._anchorX*this._width - distanceFromScrollingPosition , this._anchorY*this._height);
			}
		}
		else
		{
			if(getChildren() != null)
			{
				// Remove the object once it is out of sight
				if(getChildren().contains(item))
				{
					
					removeChild(item);
					
				}
			}
		}
		
	}
	
	/** Changes the current item with some animation to move between the two points. */
	public void goToItem( int value )
	{
		int lastIndex;
		lastIndex = itemCount() - 1;
		int actualValue = Math.max( Math.min( lastIndex, value), 0 );
		float standardScrollingPoint;
		if(this.repeating)
		{
			// Shifts a position that is more than half a slot out of range by one cycle before
			// animating, so the move starts from the equivalent in-range point.
			if(this._position<this._scrollMinPosition - this.distanceBetweenItems*0.5f)
				this._position += this._fullScrollingLength + this.distanceBetweenItems;
			else if (this._position>this._scrollMaxPosition + this.distanceBetweenItems*0.5f)
				this._position -= this._fullScrollingLength + this.distanceBetweenItems;
			standardScrollingPoint = actualValue*this.distanceBetweenItems+this.springLength;
			this._cameraMovementPosition = standardScrollingPoint; // position of the object if there is no scrolling
			// The move always takes 0.2 seconds, whatever its length.
			this._cameraMoveTime = 0.2f;
			this._cameraMoveTimePosition = 0;
			this._cameraStartingPosition = this._position;
			this._cameraMovementLength = _cameraMovementPosition -  this._position;
			
			this._swipingDelta = 0 ;
			this._scrollState = ScrollState.CameraMoving;
		}
		else
		{
			standardScrollingPoint = actualValue*this.distanceBetweenItems+this.springLength;
			this._cameraMovementPosition = standardScrollingPoint; // position of the object if there is no scrolling
			this._cameraMoveTime = 0.2f;
			this._cameraMoveTimePosition = 0;
			this._cameraStartingPosition = this._position;
			this._cameraMovementLength = _cameraMovementPosition - this._position;
		
			this._swipingDelta = 0 ;
			this._scrollState = ScrollState.CameraMoving;
		}
	}

	/** Updates the scrolling. */
	@Override
	public void update( float dt )
	{
		super.update(dt);

		if (this._active)
		{
			if(this.repeating)
			{
				// Adding 0.5 before truncating rounds to the nearest item. Example: position 130
				// gives 100/150+0.5 = 1.17, so item 1.
				float positionFloat = MathUtils.floor(this._position - this.springLength) /this.distanceBetweenItems + 0.5f;
				int positionItem = 0;
				if ( positionFloat < 0 )
				{
					// Negative values are floored instead of truncated, then wrapped. Position -60
					// gives -90/150+0.5 = -0.1, floored to -1, plus 5 items gives item 4.
					positionItem = MathUtils.floor( positionFloat);
					if( positionItem<0)
						positionItem += itemCount();
				}
				else
				{
					positionItem = (int)(positionFloat );
				}
				this._currentItem = itemCount() > 0 ? positionItem%itemCount() : 0;
			}
			else
			this._currentItem = Math.max((int)(MathUtils.floor(this._position - this.springLength) /this.distanceBetweenItems + 0.5f),0);

			
			
			if (this._scrollState == ScrollState.Sliding)
			{
				// Only a crossing in the direction of motion triggers wrapping or the spring.
				if ( this._swipingDelta < 0 && this._position < this._scrollMinPosition)
				{
					if(this.repeating)
						this._position += this._fullScrollingLength + this.distanceBetweenItems;
					else
					this._scrollState = ScrollState.EnteringSpring;
				}
				else if ( this._swipingDelta > 0 && this._position > this._scrollMaxPosition )
				{
					if(this.repeating)
						this._position -= this._fullScrollingLength + this.distanceBetweenItems;
					else
					this._scrollState = ScrollState.EnteringSpring;
				}
				else
				{
					
					// _swipingDelta is in pixels per frame at 60 frames per second, so dt*60 keeps
					// the speed independent of frame rate. The decay below removes about 5% per
					// frame at 60 fps.
					this._position += this._swipingDelta*dt*60;
					// Make it slide sort of smoothly
					this._swipingDelta -= this._swipingDelta*dt*3;
					
					// Speed decreases and is less than 1
					if(this.snapToClosestItem && Math.abs(this._swipingDelta) < this._snapSpeed )
					{
						// With snapping on, the slide hands over to goToItem once the speed falls
						// below _snapSpeed. Both thresholds are 1, so the stop branch is reached
						// only when snapping is off.
						goToItem( this._currentItem );
					}
					else if( Math.abs(this._swipingDelta) < this._stopSpeed ){
						this._scrollState = ScrollState.None;
						this._swipingDelta = 0;
					}
					notifyListener();
				}
			}
			else if ( this._scrollState == ScrollState.CameraMoving )
			{
				this._cameraMoveTimePosition += dt;
				if(this._cameraMoveTimePosition >= this._cameraMoveTime)
				{
					this._scrollState = ScrollState.None;
					this._position = this._cameraMovementPosition;
				}else
				{
					// Cosine ease from 0 to 1: halfway through the move the position is halfway,
					// and the speed is zero at both ends.
					this._position = this._cameraStartingPosition + ((float)(-Math.cos( this._cameraMoveTimePosition/this._cameraMoveTime *Math.PI )) + 1.0f) / 2.0f * this._cameraMovementLength;
		
				}
				notifyListener();
			}
			else if (this._scrollState == ScrollState.EnteringSpring)
			{
				// Keeps drifting at half the sliding rate while the speed points back into the
				// range and the position is not yet past the bound by the amount that speed maps
				// to. Reached from Sliding, the speed points outward, so this normally falls
				// through to the conversion below.
				if (
					 	// We are falling after exceeding the right limit
						( this._position - this._scrollMaxPosition > (this._swipingDelta / this.maxSwipingDelta) * this.springLength && this._swipingDelta < 0 ||
						// Falling after exceeding left limit
						this._position - this._scrollMinPosition < (this._swipingDelta / this.maxSwipingDelta) * this.springLength && this._swipingDelta > 0 ) )
				{
					this._swipingDelta -= this._swipingDelta * dt * 3;
					this._position += this._swipingDelta * dt * 30;
					notifyListener();
				}
				// Entering spring
				else if ( this._position > this._scrollMaxPosition )
				{
					// Converts the overshoot into a speed proportional to it. After the clamp in
					// updateItemPositions the overshoot is at most springLength, so this is at
					// most maxSwipingDelta. Example: 15 past the end with springLength 30 and
					// maxSwipingDelta 60 gives 30.
					this._swipingDelta = (( this._position - this._scrollMaxPosition ) / this.springLength) * this.maxSwipingDelta;
					this._scrollState  = ScrollState.ReturningSpring;
				}
				else if ( this._position < this._scrollMinPosition )
				{
					this._swipingDelta = (( this._position - this._scrollMinPosition ) / this.springLength) * this.maxSwipingDelta;
					this._scrollState  = ScrollState.ReturningSpring;
				}
				else
				{
					this._scrollState = ScrollState.Sliding;
				}
			}
			else if (this._scrollState == ScrollState.ReturningSpring)
			{
				if ( this._swipingDelta > 0 )
				{
					// The position is derived from the speed, so as the speed decays the position
					// eases back toward the bound. The sign of the speed picks which bound.
					this._position = this._scrollMaxPosition + (this._swipingDelta / this.maxSwipingDelta) * this.springLength;
					notifyListener();
				}
				else
				{
					this._position = this._scrollMinPosition + (this._swipingDelta / this.maxSwipingDelta) * this.springLength;
					notifyListener();
				}
				
				// Decays the speed by 6 per second until it reaches 0.2, then snaps exactly onto
				// the bound and stops. With the defaults, 0.2 corresponds to an overshoot of 0.1.
				if ( ( this._position > this._scrollMaxPosition && this._swipingDelta > 0.2f ) ||
					 ( this._position < this._scrollMinPosition && this._swipingDelta < -0.2f ) )
				{
					// If this goes too slow, increase the second term to increase the speed
					this._swipingDelta -= this._swipingDelta * 6 * dt;
				}
				else
				{ 
					if ( this._swipingDelta > 0 )
					{ 
						this._position = this._scrollMaxPosition;
						notifyListener();
					} 
					else
					{ 
						this._position = this._scrollMinPosition; 
						notifyListener();
					}
					this._swipingDelta = 0;
					this._scrollState  = ScrollState.None;
				}
			}
			
			// If the finger rests without drag events for 0.2 s, the speed and drag count are
			// cleared, so releasing after a pause does not fling. touchUp disables this timer so a
			// released slide keeps its speed.
			if( this._fingerIdleTimerEnabled )
			{
				this._fingerIdleTimer += dt;
				// Finger is still enough after 0.2 seconds
				if (this._fingerIdleTimer >= .2f) 
				{ 
					this._swipingDelta = 0; 
					this._deltaDataCount = 0;
				}
			}
			
			// Runs after the state update, so the listener sees the item for this frame's position
			// before the items are laid out from it.
			updateListener(false);
			updateItemPositions();
		}
	}
	
	@Override
	public boolean receiveTouch()
	{
		return true;
	}
		
	/** Handles the touch for scrolling. */
	@Override
	public boolean touchDown( int x, int y, int pointer, int button )
	{
		// A true result from super ends handling here.
		boolean invalidArea = super.touchDown( x, y, pointer, button );
		// Return true to indicate the event was handled
		if( invalidArea )
		{
			return true;
		}
		if ( !touchDownEnabled )
		{
			return false;
		}
		
		// Only one pointer drives the scroll at a time; _scrollTouch is -1 when free.
		if ( this._scrollTouch >= 0 )
		{
			return false;
		}

		Vector2 anchorPosition = getAnchorWorldPosition();

		float uiScale = this._parentScene.getUIScale();

		// Convert to integers and compensate for the UI scale
		float nodeX = (int)(anchorPosition.x * uiScale);
		float nodeY = (int)(anchorPosition.y * uiScale);
		float scaleX = getWorldScaleX() * uiScale;
		float scaleY = getWorldScaleY() * uiScale;
		float nodeWidth = (int)(_width * scaleX);
		float nodeHeight = (int)(_height * scaleY);

		if ( x < nodeX || y < nodeY || x > nodeX + nodeWidth || y > nodeY + nodeHeight )
		{
			return false;
		}

		// Initialize the scroll
		this._scrollTouch               = pointer;
		
		this._touchMovedEnoughToStartScrolling = false;
		this._fingerIdleTimerEnabled           = true;
		this._lastTouchPosition                = ( this.vertical ) ? y : x;
		this._touchScreenStart                 = this._lastTouchPosition;
		this._touchStart                       = this._position;
		this._fingerIdleTimer                  = 0;
		this._deltaDataCount                   = 0;
		// Landing a finger stops any slide, animation or spring immediately.
		this._scrollState                      = ScrollState.None;

		// Return false so that method touchDragged gets called
		return false;
	}

	@Override
	public boolean touchDragged( int x, int y, int pointer )
	{
		// Give super priority
		boolean invalidTouch = super.touchDragged( x, y, pointer );
		if( invalidTouch ){
			return true;
		}

		// Don't handle this touch if we are not scrolling already
		if ( pointer != this._scrollTouch )
			return false;
		
		float uiScale = this._parentScene.getUiCamera().getScale();
		float actualPosition;
		if(this.vertical)
		{
			actualPosition = y;
		}
		else
		{
			actualPosition = x;
		}
		
		// Moving the finger toward lower coordinates gives a positive speed, which moves the
		// position toward higher items.
		this._swipingDelta = ( this._lastTouchPosition - actualPosition ) * uiScale;
		this._lastTouchPosition = (int)actualPosition;
		float swipingDeltaCumulative = ( actualPosition - this._touchScreenStart ) * uiScale;

		// Prepare for touch up
		this._deltaDataCount++;
		this._fingerIdleTimer = 0;

		// Distance required to start scrolling
		if ( !this._touchMovedEnoughToStartScrolling )
		{
			if ( Math.abs(swipingDeltaCumulative) > this._distanceToStartScrolling )
			{
				this._touchMovedEnoughToStartScrolling = true;
				// Rebasing the start point here keeps the threshold distance from showing up as a
				// jump once scrolling starts.
				this._touchScreenStart = actualPosition;
			}
		}
		else
		{
			// The position follows the finger from where it was at touchDown.
			this._position = this._touchStart - swipingDeltaCumulative;

			if ( this._position < this._scrollMinPosition )
			{
				// Normal elastic resistance
				if (this.repeating)
				{
					this._position += this._fullScrollingLength + this.distanceBetweenItems;
				}
				else
				{
					// Rubber band: the drag beyond the end is divided by 400, capped at 2 and
					// eased with a sine, so the visible overshoot never exceeds springLength.
					// Example with spring 30: 200 px gives 11.5, 400 px gives 21.2, and 800 px or
					// more gives 30.
					float per = Math.min(Math.abs((this._position - this._scrollMinPosition) / 400), 2.0f);
					float easedPer = MathUtils.sin( per * MathUtils.PI / 4) * this.springLength;
					this._position = this._scrollMinPosition - easedPer;	
				}
			}
			else if ( this._position > this._scrollMaxPosition )
			{
				// Normal elastic resistance
				if (this.repeating)
				{
					this._position -= this._fullScrollingLength + this.distanceBetweenItems;
				}
				else
				{
					float per = Math.min(Math.abs((this._position - this._scrollMaxPosition) / 400), 2.0f);
					float easedPer = MathUtils.sin( per * MathUtils.PI / 4) * this.springLength;
					this._position = this._scrollMaxPosition + easedPer;
				}
			}
		}

		notifyListener();
		return true;
	}

	@Override
	public boolean touchUp( int x, int y, int pointer, int button )
	{
		boolean invalidTouch = super.touchUp( x, y, pointer, button );
		if( invalidTouch ){
			return true;
		}
		// Don't handle this touch if we are not scrolling already
		if ( pointer != this._scrollTouch )
			return false;

		// Reset scroll touch
		this._scrollTouch = -1;

		// Make sure we had delta data if touch was really quick
		if ( this._deltaDataCount < 2 )
		{
			// A touch with fewer than two drag events is not treated as a fling.
			this._swipingDelta = 0;
		}

		// Threshold of minimum 0.1 pixels
		if ( Math.abs(this._swipingDelta) > 0.1f )
		{
			// Sliding starts only above 0.1, and the speed is then limited to plus or minus
			// maxSwipingDelta.
			this._scrollState = ScrollState.Sliding;

			// Cap speed to maximum speed
			this._swipingDelta = Math.min(this._swipingDelta, this.maxSwipingDelta);
			this._swipingDelta = Math.max(this._swipingDelta, -this.maxSwipingDelta);
		}
		else if (this.snapToClosestItem)
		{
			goToItem( this._currentItem );
		}

		// Bounce back from the spring at the top and/or bottom
		if(!this.repeating)
		{
			// Entering Spring max position
			if ( this._position > this._scrollMaxPosition )
			{
				// Checked after the fling and snap decisions, so outside the range the spring
				// always overrides them.
				this._scrollState = ScrollState.EnteringSpring;
			}
			// Entering Spring min position
			else if ( this._position < this._scrollMinPosition )
			{
				this._scrollState = ScrollState.EnteringSpring;
			}
		}

		// Stop idle timer
		this._fingerIdleTimerEnabled = false;

		return true;
	}
	
	public void notifyListener()
	{
		// The listener must be set. The position is reported rounded down.
		this.listener.scrollChanged(MathUtils.floor(this._position), this);
	}

	@Override
	public int getZOrder()
	{
		return this.zOrder;
	}
}
