/*
 * Runs a stack of menu pages, all children of one root sprite, whose items fly radially in from or
 * out to a ring around the screen centre. init adds the root with every page inactive. The first
 * update records each item's layout position and then enters the first page, and hideMenu depends
 * on those positions. Page changes chain the hide and show animations through delayed action
 * sequences. _menuMoving is shared with inputEvent so that button selection is frozen while a
 * transition runs.
 */
package com.daltabex.pdg2.gamescenes;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.objects.AnimationAction;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.objects.actions.ActionCall;
import com.daltabex.pdg2.objects.actions.ActionDelay;
import com.daltabex.pdg2.objects.actions.ActionEase;
import com.daltabex.pdg2.objects.actions.ActionMoveTo;
import com.daltabex.pdg2.objects.actions.ActionSequence;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.utils.IControl;

import java.util.ArrayList;
import java.util.Hashtable;

public abstract class MenuBase extends PhysicsScene
{
	/**
	 * Names of the entered pages; the last entry is the page currently shown.
	 */
	protected ArrayList<String>        _menuStack    = new ArrayList<String>();
	/**
	 * Set at the start of a transition and cleared when a shown page finishes animating in; while
	 * it is set, inputEvent ignores selections.
	 */
	protected boolean                  _menuMoving;
	protected PhysicsSprite            _menuRoot;
	protected String                   _firstMenuName;
	/**
	 * Last button chosen outside a transition; hideMenu makes this item move last.
	 */
	protected IControl                 _selectedButton;
	/**
	 * Layout position of each item, keyed as page name, a dash and child index, e.g. a page named
	 * main gives main-0 for its first child.
	 */
	protected Hashtable<String,Vector2> _itemPositions = new Hashtable<String,Vector2>();
	protected boolean                  _firstUpdate  = true;
	

	public MenuBase()
	{
	}

	@Override
	public void init()
	{
		// Pages start inactive so none runs until enterMenu shows it; the root draws in screen
		// space at z order 110.
		if( _menuRoot != null)
		{
			ArrayList<PhysicsSprite> root = _menuRoot.getChildren();
			for(PhysicsSprite menu : root)
			{
				menu.setActive(false);
				menu.visible = true;
			}
			_menuRoot.useWorldCamera = false;
			_menuRoot.setZOrder(110);
			addObject(_menuRoot);
		}
	}
	
	/**
	 * Must run before any hideMenu call, which looks positions up by the same key; children are
	 * sorted first so each index matches the child order hideMenu iterates, as long as the
	 * children are not reordered afterwards.
	 */
	private void setupItemNames()
	{
		// Store zero position per element
		ArrayList<PhysicsSprite> root = _menuRoot.getChildren();
		for(PhysicsSprite menu : root)
		{
			menu.sortChildren();
			ArrayList<PhysicsSprite> list = menu.getChildren();
			int i = 0;
			for(PhysicsSprite item : list)
			{
				_itemPositions.put(menu.name + "-" + i,new Vector2(item.getX(),item.getY()));
				i++;
			}
		}
	}	

	@Override
	public void update( float delta )
	{
        // Item positions are captured on the first update, not in init, and only once.
        if(_firstUpdate)
        {
            firstUpdate();
            _firstUpdate = false;
        }
	}

    protected void firstUpdate()
    {
        setupItemNames();
		if( _firstMenuName != null)
		{
		    enterMenu(_firstMenuName);
		}        
    }
	
	@Override
	public void inputEvent( String event, IControl button )
	{
		// Selections during a transition are dropped, so _selectedButton keeps the button that
		// started it.
		if( !_menuMoving )
		{
			_selectedButton = button;
		}	
	}

	protected void enterScene( Scene scene )
	{
		enterScene( scene, SceneDirector.FadeType.NONE );
	}

	/**
	 * Hides the current page, then changes scene once its items have left; with a fade the change
	 * comes 0.3 s sooner, e.g. a 0.6 s hide with a fade switches after 0.3 s. The menu stack must
	 * not be empty.
	 */
	protected void enterScene( final Scene scene, final SceneDirector.FadeType fade )
	{
		_menuMoving = true;
		float time = hideMenu( _menuRoot.getChildByName(_menuStack.get(_menuStack.size()-1)), true );
        if( fade != SceneDirector.FadeType.NONE )
            time -= 0.3f;
		_menuRoot.runAction( new ActionSequence( new AnimationAction[] {
			new ActionDelay( time ),
			new ActionCall( _menuRoot ) {
				@Override
				public void call(PhysicsSprite target)
				{
					_director.setScene(scene,fade);
				}
			} 
        }));		
	}

	/**
	 * The new page is pushed and shown after half the old page's hide time, so the two animations
	 * overlap; e.g. a 0.6 s hide starts the new page at 0.3 s. With an empty stack there is no
	 * delay.
	 */
	protected void enterMenu( final String menuName )
	{
		float time  = 0.0f;
		_menuMoving = true;
		if( _menuStack.size() > 0) // only hide current item if there is any
		{
			time = hideMenu( _menuRoot.getChildByName(_menuStack.get(_menuStack.size()-1)), true );
		}
		_menuRoot.runAction( new ActionSequence( new AnimationAction[] {
			new ActionDelay( time*0.5f ),
			new ActionCall( _menuRoot ) {
				@Override
				public void call(PhysicsSprite target)
				{
					_menuStack.add(menuName);
					hideMenu( _menuRoot.getChildByName(menuName), false );
				}
			} 
        }));
	}

	/**
	 * Pops and hides the top page, then after half the hide time shows the page now on top;
	 * popping the last page only hides it, and an empty stack does nothing.
	 */
	protected void enterPreviousMenu()
	{
		if( _menuStack.size() == 0 )
		{
			return;
		}

		_menuMoving = true;
		float time = hideMenu( _menuRoot.getChildByName(_menuStack.get(_menuStack.size()-1)),true );
		_menuStack.remove( _menuStack.size()-1 );
		if( _menuStack.size() != 0 )
		{
			_menuRoot.runAction( new ActionSequence( new AnimationAction[] {
				new ActionDelay( time*0.5f ),
				new ActionCall( _menuRoot ) {
					@Override
					public void call(PhysicsSprite target)
					{
						hideMenu( _menuRoot.getChildByName(_menuStack.get(_menuStack.size()-1)), false );
					}
				} 
	        }));
		}
	}

	/**
	 * Moves every active item of a page out to (hide) or in from (show) a ring twice the larger
	 * half-screen extent from the centre, in UI units. Returns the total duration in seconds. E.g.
	 * an 800x480 window at scale 1 gives centre (400,240) and radius 800.
	 */
	protected float hideMenu( PhysicsSprite menu, boolean hide )
	{
		float maxtime = 0;
		float cntx = _director.getWindowWidth() * 0.5f / getUIScale();
		float cnty = _director.getWindowHeight() * 0.5f / getUIScale();
		float dist = cntx;
		
		if( cntx > cnty)
		{
			dist = 2.0f * cntx;
		}
		else
		{
			dist = 2.0f * cnty;
		}
		float startx;
		float starty;
		
		int i = 0;
		float diffx;
		float diffy;
		float angle;
		float len;
		float time;
		float delay    = 0.3f;
		float moveduration = 0.3f;
		
		ArrayList<PhysicsSprite> list = menu.getChildren();
		for(PhysicsSprite item : list)
		{
			Vector2 pos = _itemPositions.get(menu.name + "-" + i);
			i++;
			startx = pos.x;
			starty = pos.y;
			
			diffx = startx - cntx;
			diffy = starty - cnty;
			
			angle = MathUtils.atan2(diffy,diffx);
			// len is the item's distance from the centre as a fraction of the larger half-extent,
			// so outer items leave first and arrive last; e.g. an item 200 units out with cntx 400
			// has len 0.5 and waits 0.15 s in either direction.
			len   = Vector2.len(diffx,diffy) / Math.max(cntx,cnty);
			
			if( hide )
			{
				time = delay*(1.0f-len);
			}
			else
			{
				time = delay*len;
			}
			
			// maxtime ends up as the longest item delay, which sets when the page itself finishes.
			if( time > maxtime )
			{
				maxtime = time;
			}
			
			// The selected button waits the full delay so it moves last, and maxtime waits for it
			// too.
			if( item == _selectedButton)
			{
				time = delay;
				maxtime = delay;
			}

			// An inactive item runs no actions, so it gets none and waits at its layout place.
			if( !item.isActive() )
			{
				item.stopAllActions();
				item.setPosition(startx,starty);
				continue;
			}

			// Each item travels along the ray from the centre through its layout position, between
			// that position and the ring at distance dist.
			if( hide )
			{
				item.setPosition(startx,starty);
				item.runAction( new ActionSequence( new AnimationAction[] {
					new ActionDelay( time ),
					new ActionEase(new ActionMoveTo(MathUtils.cos(angle)*dist+cntx,MathUtils.sin(angle)*dist+cnty,moveduration),ActionEase.EaseType.InOut ) 
				} ) );
			}
			else
			{
				item.setPosition(MathUtils.cos(angle)*dist+cntx,MathUtils.sin(angle)*dist+cnty);
				item.runAction( new ActionSequence( new AnimationAction[] {
					new ActionDelay( time ),
					new ActionEase(new ActionMoveTo(startx,starty,moveduration),ActionEase.EaseType.InOut ) 
				} ) );
			}
		}
	
		// The page is deactivated only after its last item has finished moving, at maxtime plus
		// the 0.3 s move.
		if( hide )
		{
			menu.runAction( new ActionSequence( new AnimationAction[] {
				new ActionDelay( maxtime+moveduration ),
				new ActionCall( menu ) {
					@Override
					public void call(PhysicsSprite target)
					{
						target.setActive(false);
					}
				} 
            }));
		}
		else
		{
			// The page is activated at once so its items run their actions, and _menuMoving clears
			// only when the last item has landed.
			menu.setActive(true);
			menu.runAction( new ActionSequence( new AnimationAction[] {
				new ActionDelay( maxtime+moveduration ),
				new ActionCall( menu ) {
					@Override
					public void call(PhysicsSprite target)
					{
						_menuMoving = false;
					}
				} 
	        }));
		}
		
		return maxtime+moveduration;
	}
}
