/*
 * Scene-graph node that draws a texture region, optionally driven by a Box2D body, and owns a
 * z-ordered list of child sprites that it updates, renders and passes touches to. Each frame,
 * update copies the body's position and angle into the sprite, ticks animation actions and updates
 * active children. On its first call, fixedUpdate runs a one-time setup over the subtree that
 * moves each body to its sprite's world placement. Render draws the sprite shifted by its anchor,
 * then renders each active child through one shared child camera whose matrix is rebuilt before
 * every child. World transforms, scales and rotations are derived by walking up the parent chain.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.Batch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.Filter;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.World;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.scene.SceneCamera;
import com.daltabex.pdg2.utils.SpriteBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

/** Entity represented as a sprite on the screen
    PhysicsSprite can contain a physics body and be attached to a physics world.
**/
public class PhysicsSprite extends SpriteBase implements ISceneObject
{
    /**
     * Set through setParent by addChild; null for a root, which decides how render, setParentScene
     * and the world-transform getters treat this sprite.
     */
    protected PhysicsSprite _parent;
    /**
     * Created by the first addChild and kept non-null after removeChildren; render re-sorts it by
     * z order whenever _childrenZOrderDirty is set.
     */
    protected ArrayList<PhysicsSprite> _children;
    /**
     * One camera shared by all children; its matrix is overwritten before each child's render
     * call, so it only holds that child's transform during the call.
     */
    protected SceneCamera _childCamera;

    /**
     * When set, update takes position and rotation from the body, and render, resetBodyPosition
     * and getWorldPosition treat the sprite's position as its bottom-left corner rather than its
     * anchor.
     */
    protected Body _body;

    protected Scene _parentScene;
    /** sprite's local z order 0 by default **/
    protected int _zOrder = 0;
    /** true if sprite's z order has been changed **/
    protected boolean _zOrderDirty = false;
    /** true if one or more children z orders have changed **/
    protected boolean _childrenZOrderDirty = true;

    /**
     * Created by the first runAction; each entry is ticked once per update until it reports it is
     * done.
     */
    protected ArrayList<AnimationAction> _actions;

    /**
     * Anchor as a fraction of width and height, 0.5 being the centre; a 40 px wide sprite with
     * anchor 0.5 is drawn shifted left by 20 px times its scale, so its position marks the anchor.
     */
    protected float _anchorX = 0.5f;
    protected float _anchorY = 0.5f;

    /**
     * Unscaled size, taken from the region, or for the body constructor from the box size in
     * meters truncated to int.
     */
    protected int _width;
    protected int _height;

    /**
     * Applied to the texture only while this sprite draws; render sets the texture back to Nearest
     * afterwards.
     */
    protected Texture.TextureFilter _filterMode = Texture.TextureFilter.Nearest;
    protected boolean _active = true;
    protected boolean _swallowsTouches = false;
    /**
     * Read through usesWorldCamera; a root sprite is scaled from pixels to meters in
     * setParentScene only while this is true.
     */
    public boolean useWorldCamera = true;
    /**
     * Lets render call draw even when there is no texture, for subclasses that draw shapes
     * themselves.
     */
    protected boolean _overrideDraw = false;
    /**
     * For a root sprite getWorldPositionMatrix overwrites and returns this very matrix, so a
     * caller that changes the returned matrix changes this field too.
     */
    protected Matrix4 _positionMatrix = new Matrix4();
    /**
     * Camera of the root's render call, inherited by every child in render; children with a body
     * are drawn with it.
     */
    protected SceneCamera _worldCamera = null;

    /**
     * Cleared by firstUpdate, so bodies are placed from the sprite tree only on the first
     * fixedUpdate.
     */
    protected boolean _firstUpdate = true;

    public boolean visible = true;
    public String name = "";
    public Object userObject = null;

    public PhysicsSprite()
    {
        super();
    }

    @Override
    public boolean usesWorldCamera()
    {
        return useWorldCamera;
    }

    public PhysicsSprite(int width, int height)
    {
        super();
        _width = width;
        _height = height;
        // Also fills the inherited width and height fields, which the region constructors do not
        // set here.
        this.width = width;
        this.height = height;
    }

    public PhysicsSprite(TextureRegion region)
    {
        super(region);
        // Origin at the bottom-left corner; firstUpdate later moves it to the anchor for a sprite
        // without a body.
        this.setOrigin(0,0);
        _width = region.getRegionWidth();
        _height = region.getRegionHeight();
    }

    /** Creates a sprite with a texture that uses the given body **/
    public PhysicsSprite(Body body, TextureRegion region)
    {
        super(region);
        _body = body;
        this.setOrigin(0,0);
        _width = region.getRegionWidth();
        _height = region.getRegionHeight();
    }

    /**
     * Creates a dynamic body at the world origin with one box fixture; the box centre is offset by
     * half its size, so the body origin is the box's bottom-left corner, matching the sprite
     * origin of (0,0).
     */
    public PhysicsSprite(World world, TextureRegion region, float width, float height, float density)
    {
        super(region);
        BodyDef bd = new BodyDef();
        bd.type = BodyDef.BodyType.DynamicBody;
        bd.position.set(0, 0);
        _body = world.createBody(bd);
        PolygonShape shape = new PolygonShape();
        shape.setAsBox(0.5f*width, 0.5f*height, new Vector2(0.5f*width,0.5f*height),0);
        FixtureDef fd = new FixtureDef();
        fd.shape = shape;
        fd.density = density;
        _body.createFixture(fd);
        // The size in meters is truncated, e.g. 1.5625 m becomes 1.
        _width = (int) width;
        _height = (int) height;
        // Box2D copies the shape into the fixture, so the shape can be disposed once createFixture
        // returns.
        shape.dispose();
        this.setOrigin(0, 0);
    }

    public PhysicsSprite(PhysicsScene scene, TextureRegion region)
    {
        this(scene.getWorld(), region, scene.getPixelsToMetersScale());
    }

    public PhysicsSprite(World world, TextureRegion region, float pixelsToMetersScale)
    {
        // The body keeps the region's exact size in meters. For example, a 50 px region at 32
        // pixels per meter gives a 1.5625 m side.
        this(world, region, region.getRegionWidth()/pixelsToMetersScale, region.getRegionHeight()/pixelsToMetersScale, 1);
    }

    public PhysicsSprite(World world, TextureRegion region, int width, int height)
    {
        // Same as the float constructor with a density of 1.
        this(world, region, width, height, 1);
    }

    @Override
    public void setRegion(TextureRegion region)
    {
        // Keeps _width and _height in step with the new region so anchor offsets use its size.
        super.setRegion(region);
        _width = region.getRegionWidth();
        _height = region.getRegionHeight();
    }

    public void setZOrder(int z)
    {
        if (z != _zOrder)
        {
            _zOrder = z;
            _zOrderDirty = true;
            // Marks the parent so its next render re-sorts the children; setting the same z again
            // changes nothing.
            if (_parent != null && !_parent._childrenZOrderDirty) _parent._childrenZOrderDirty = true;
        }
    }

    @Override
    public int getZOrder()
    {
        return _zOrder;
    }

    @Override
    public boolean isZOrderDirty()
    {
        // Read-and-clear: returns true once after a z change, then false until the next setZOrder;
        // update uses this on each active child.
        boolean flag = false;
        if (_zOrderDirty)
        {
            _zOrderDirty = false;
            flag = true;
        }
        return flag;
    }

    /** Renders the sprite with the given camera, then its active children.
     *  Returns 0 when visible, otherwise the given batch tag. **/
    @Override
    public int render(Batch batch, SceneCamera camera, int batchTag)
    {
        if (visible)
        {
            // A root sprite takes the camera it is rendered with as its world camera,
            // children take their parent's world camera.
            if (_parent != null && _worldCamera != _parent._worldCamera)
            {
                _worldCamera = _parent._worldCamera;
            }
            else if (_parent == null && _worldCamera != camera)
            {
                _worldCamera = camera;
            }
            if (getTexture() != null || _overrideDraw) {
                if (_body == null) {
                    // Without a body the whole draw is shifted by the scaled anchor offset, e.g.
                    // width 40, anchor 0.5, scale 2 gives -40; a body sprite already has its
                    // corner at its position, so it gets no offset.
                    batch.setProjectionMatrix(new Matrix4(camera.getCameraMatrix()).translate(_width * -_anchorX * getScaleX(), _height * -_anchorY * getScaleY(), 0));
                } else {
                    batch.setProjectionMatrix(camera.getCameraMatrix());
                }
                // Only a non-Nearest filter is switched on and off around the draw, leaving the
                // texture at Nearest afterwards.
                if (getTexture() != null && _filterMode != Texture.TextureFilter.Nearest) {
                    getTexture().setFilter(_filterMode, _filterMode);
                    // Each sprite begins and ends the batch on its own, so every sprite is flushed
                    // separately.
                    batch.begin();
                    draw(batch);
                    batch.end();
                    getTexture().setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                } else {
                    batch.begin();
                    draw(batch);
                    batch.end();
                }
            }

            if (_children != null) {
                // Sort children for rendering
                if (_childrenZOrderDirty) {
                    sortChildren();
                    _childrenZOrderDirty = false;
                }
                // Apply this sprite's position matrix
                Matrix4 positionMatrix = new Matrix4().set(getX(), getY(), 0, 0, 0, 0, 1);
                // Rotation and scale about this sprite's position, so children turn and grow with
                // it.
                positionMatrix.rotate(new Vector3(0, 0, 1), getRotation());
                positionMatrix.scale(getScaleX(), getScaleY(), 1);
                // For a body-less sprite the frame is then shifted by the unscaled anchor offset,
                // since the scale is already in the matrix; a 40x20 sprite with anchor 0.5 moves
                // by (-20,-10), so child (0,0) sits at its bottom-left corner.
                if (_body == null)
                {
                    positionMatrix.translate(_width * -_anchorX, _height * -_anchorY, 0);
                }
                // Render all active children
                for (PhysicsSprite child : _children) {
                    if (child.isActive()) {
                        if (child._body == null) {
                            Matrix4 childPosition = new Matrix4().idt();
                            childPosition.scale(getScaleX(), getScaleY(), 1);
                            childPosition.translate(child._anchorX * child._width, child._anchorY * child._height, 0);
                            childPosition.rotate(new Vector3(0, 0, 1), child.getRotation());
                            childPosition.translate(-child._anchorX * child._width, -child._anchorY * child._height, 0);
                            // The child's camera is this sprite's camera times its frame, so the
                            // child's own position is read in this sprite's local space.
                            _childCamera.getCameraMatrix().set(new Matrix4(camera.getCameraMatrix()).mul(positionMatrix));
                            // Each child gets batch tag 0; its returned tag is not used.
                            child.render(batch, _childCamera, 0);
                        } else {
                            // Children with a body are rendered in the world camera
                            _childCamera.getCameraMatrix().set(new Matrix4(_worldCamera.getCameraMatrix()));
                            child.render(batch, _childCamera, 0);
                        }
                    }
                }
            }
            // A visible sprite always returns 0; an invisible one returns the tag it was given and
            // its children are skipped.
            batchTag = 0;
        }
        return batchTag;
    }

    public void sortChildren()
    {
        // Collections.sort is stable, so children with equal z keep insertion order; render goes
        // first to last, drawing higher z on top, while touch handling goes last to first,
        // reaching the topmost child first.
        Collections.sort (_children, new Comparator<ISceneObject>() {
            public int compare (ISceneObject a, ISceneObject b) {
                return a.getZOrder() > b.getZOrder() ? 1 : a.getZOrder() < b.getZOrder() ? -1 : 0;
            }
        });
    }

    @Override
    public void setParentScene(Scene scene)
    {
        // Only the root sprite is scaled from pixels to meters:
        if (_parent == null && scene!= null && scene instanceof PhysicsScene && usesWorldCamera())
        {

            // The scale is multiplied into the current one: at 32 pixels per meter, a scale of 1
            // becomes 0.03125, so the sprite's pixel size spans meters in the world camera.
            float scale = 1/((PhysicsScene)scene).getPixelsToMetersScale();
            setScale(scale*getScaleX(), 1/((PhysicsScene)scene).getPixelsToMetersScale() * getScaleY());
        }
        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                // Children get the same scene but are not rescaled, as they already sit inside the
                // root's scaled frame.
                child.setParentScene(scene);
            }
        }
        _parentScene = scene;
    }

    @Override
    public void update(float dt)
    {
        // Update sprite
        if (_body != null)
        {
            Vector2 pos = _body.getPosition();
            setX(pos.x);
            setY(pos.y);
            // Box2D gives the angle in radians; the sprite rotation is in degrees.
            setRotation(_body.getAngle()*MathUtils.radiansToDegrees);
        }
        // Update actions
        if (_actions != null)
        {
            AnimationAction action;
            // Walks the list backwards so removing a finished action does not skip the next one.
            for (int i = _actions.size()-1; i >= 0; i--)
            {
                action = _actions.get(i);
                if (!action.update(dt))
                {
                    // An action whose update returns false is finished and then dropped.
                    action.finish();
                    _actions.remove(i);
                }
            }
        }
        // Update children
        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                if (child.isActive())
                {
                    child.update(dt);

                    // Check if child's z order has changed after update
                    if (!_childrenZOrderDirty)
                    {
                        // Once one child has reported a change, later children are not checked;
                        // their flags stay set and are read on a later frame.
                        if (child.isZOrderDirty()) _childrenZOrderDirty = true;
                    }
                }
            }
        }
    }

    @Override
    public void fixedUpdate(float dt)
    {
        // firstUpdate clears the flag for the whole subtree, so the children's fixedUpdate calls
        // below do not run it again.
        if (_firstUpdate) firstUpdate();
        // Update children
        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                child.fixedUpdate(dt);
            }
        }
    }

    private void firstUpdate()
    {
        if (_body != null)
        {
            // A body is placed from the sprite's world transform, then the sprite takes its world
            // scale because body sprites are drawn in the world camera, outside the parent's
            // scaled frame.
            resetBodyPosition();
            setScale(getWorldScaleX(), getWorldScaleY());
        }
        else {
            // Sprites without a body rotate and scale about their anchor.
            setOrigin(_anchorX * _width, _anchorY * _height);
        }
        _firstUpdate = false;

        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                child.firstUpdate();
            }
        }
    }

    public void resetBodyPosition()
    {
        // Needs a non-null body. The world matrix is rotated by this sprite's rotation and shifted
        // by the scaled anchor offset to reach its bottom-left corner, which is where the body
        // origin lies.
        _positionMatrix = getWorldPositionMatrix();
        _positionMatrix.rotate(new Vector3(0, 0, 1), getRotation());
        _positionMatrix.translate(_width * -_anchorX * getScaleX(), _height * -_anchorY * getScaleY(), 0);
        float[] matrix = _positionMatrix.getValues();
        // Entries 12 and 13 hold the matrix translation; the angle is the summed world rotation in
        // radians.
        _body.setTransform(matrix[12], matrix[13], getWorldRotation()*MathUtils.degreesToRadians);
        // The origin goes to (0,0) because from now on the position comes from the body, whose
        // origin is that corner.
        setOrigin(0, 0);
    }

    public Body getBody()
    {
        return _body;
    }

    public void setBody(Body body)
    {
        _body = body;
    }

    public PhysicsSprite getParent()
    {
        return _parent;
    }

    public Scene getParentScene()
    {
        return _parentScene;
    }

    public void removeFromParent()
    {
        // removeChild already clears the scene for a child; the second check covers a root
        // attached to a scene directly.
        if (_parent != null) _parent.removeChild(this);
        if (_parentScene != null) setParentScene(null);
    }

    public void setParent(PhysicsSprite parent)
    {
        _parent = parent;
        // Passes the new parent's scene down the subtree; a parent with no scene leaves this
        // sprite's scene as it was.
        if (parent == null) setParentScene(null);
        else if (parent._parentScene != null) setParentScene(parent._parentScene);
    }

    public void setAnchorPoint(float x, float y)
    {
        _anchorX = x;
        _anchorY = y;
    }

    public void addChild(PhysicsSprite sprite)
    {
        if (_children == null)
        {
            // The child camera and a fresh _positionMatrix are made together with the list, the
            // first time a child is added.
            _children = new ArrayList<PhysicsSprite>();
            _childCamera = new SceneCamera(0,0);
            _positionMatrix = new Matrix4();
        }
        _children.add(sprite);
        sprite.setParent(this);
    }

    public void removeChildren()
    {
        if (_children == null)
            Logger.logWarning("#Warning: Cannot remove child: sprite has no children");
        else
        {
            // Set all children parents to null
            for(PhysicsSprite sprite : _children) {
                // The parent link is cleared directly rather than through setParent, and the list
                // is emptied after the loop rather than during it.
                sprite._parent = null;
                sprite.setParentScene(null);
            }
            _children.clear();
        }
    }

    public void removeChild(PhysicsSprite sprite)
    {
        if (_children == null)
            Logger.logWarning("#Warning: Cannot remove child: sprite has no children");
        else
        {
            // Removes only the first matching entry; an unknown sprite is left as it is and a
            // warning is logged.
            if (_children.remove(sprite))
            {
                sprite._parent = null;
                sprite.setParentScene(null);
            }
            else Logger.logWarning("#Warning: Cannot remove child: given sprite is no child of this sprite");
        }
    }

    public ArrayList<PhysicsSprite> getChildren()
    {
        return _children;
    }

    public boolean bodyExistsInBranch()
    {
        // True when this sprite or any ancestor has a body, checked by walking up to the root.
        if (_body != null) return true;
        else if (_parent == null) return false;
        else return _parent.bodyExistsInBranch();
    }

    /** This is the position matrix of this sprite transformed into world position
     * This sprite's own anchor point and rotation are not taken into account
     * */
    public Matrix4 getWorldPositionMatrix()
    {
        // A root sprite's matrix is a pure translation to its position, with no rotation and a
        // scale of 1.
        if (_parent == null) return _positionMatrix.set(getX(), getY(), 0, 0, 0, 0, 1);
        else
        {
            // A child's matrix is the parent's world matrix, then the parent's rotation, scale and
            // unscaled anchor offset, then the child's position; a parent at (100,50), unrotated,
            // scale 1, 40x20 with anchor 0.5 puts child (0,0) at (80,40).
            Matrix4 m = new Matrix4(_parent.getWorldPositionMatrix());
            Matrix4 childPosition = new Matrix4().idt();
            childPosition.rotate(new Vector3(0, 0, 1), _parent.getRotation());
            childPosition.scale(_parent.getScaleX(), _parent.getScaleY(), 1);
            childPosition.translate(-_parent.getAnchorX() * _parent.getWidth(), -_parent.getAnchorY() * _parent.getHeight(), 0);
            childPosition.translate(getX(), getY(), 0);
            return m.mul(childPosition);
        }
    }

    /** Get position of sprite's bottom-left corner in world coordinates: its position, which is the
     * anchor point, shifted back by the scaled anchor offset. Touch rects are built from it. */
    public Vector2 getAnchorWorldPosition()
    {
        Matrix4 m = getWorldPositionMatrix();
        m.rotate(new Vector3(0, 0, 1), getRotation());
        // The offset is scaled, as this matrix does not include this sprite's scale.
        m.translate(-_anchorX * _width * getScaleX(), -_anchorY * _height * getScaleY(), 0);
        float[] matrix = m.getValues();
        return new Vector2(matrix[12], matrix[13]);
    }

    public Vector2 getWorldPosition()
    {
        // Copied so the caller does not change the root's _positionMatrix.
        Matrix4 m = new Matrix4(getWorldPositionMatrix());
        if (_body != null)
        {
            m.rotate(new Vector3(0, 0, 1), getWorldRotation());
            // A body sprite's position is its corner, so the rotated, scaled anchor offset is
            // added back; in both cases the result is the anchor point in world space.
            m.translate(_anchorX * _width * getScaleX(), _anchorY * _height * getScaleY(), 0);
        }
        float[] matrix = m.getValues();
        return new Vector2(matrix[12], matrix[13]);
    }

    public float getWorldScaleX()
    {
        // Product of the scales up the chain, e.g. a parent at 0.5 and a child at 2 give 1.
        return (_parent == null) ? getScaleX() : _parent.getWorldScaleX()*getScaleX();
    }

    public float getWorldScaleY()
    {
        return (_parent == null) ? getScaleY() : _parent.getWorldScaleY()*getScaleY();
    }

    public float getWorldRotation()
    {
        // Sum along the parent chain, matching the rotations in getWorldPositionMatrix.
        return (_parent == null) ? getRotation() : _parent.getWorldRotation() + getRotation();
    }

    public float getAnchorX()
    {
        return _anchorX;
    }

    public float getAnchorY()
    {
        return _anchorY;
    }

    public PhysicsSprite getChildByName(String name)
    {
        if (_children != null)
        {
            // Depth-first in list order, which is z order after a sort; this sprite's own name is
            // not compared, and the first match wins.
            Iterator<PhysicsSprite> iterator = _children.iterator();
            PhysicsSprite match;
            while (iterator.hasNext())
            {
                match = iterator.next().getByName(name);
                if (match != null) return match;
            }
        }
        return null;
    }

    private PhysicsSprite getByName(String name)
    {
        // A sprite matches before any of its own descendants are searched.
        return (!this.name.equals(name)) ? getChildByName(name) : this;
    }

    @Override
    public boolean receiveTouch()
    {
        return false;
    }

    @Override
    public void touchesCancelled()
    {
        // Goes to every child, active or not, topmost first; nothing happens while invisible.
        if (_children != null && visible) {
            PhysicsSprite object;
            for (int i = _children.size() - 1; i >= 0; i--) {
                object = _children.get(i);
                object.touchesCancelled();
            }
        }
    }

    public void runAction(AnimationAction action)
    {
        if (_actions == null) _actions = new ArrayList<AnimationAction>();
        // The action is bound to this sprite and ticked by update until it reports it is done.
        action.setTarget(this);
        _actions.add(action);
    }
    
    public void stopAction(AnimationAction action)
    {
        if (_actions != null)
            {
            AnimationAction current;
            for (int i = 0; i < _actions.size(); i++) {
                current = _actions.get(i);
                // Matched by identity; only the first occurrence is finished and removed.
                if(action == current) {
                    current.finish();
                    _actions.remove(i);
                    return;
                }
            }
        }
    }

    public void stopAllActions() {
        if (_actions != null) {
            // Every action is finished before the list is emptied, so none is left half-run.
            for (AnimationAction action : _actions) {
                action.finish();
            }
            _actions.clear();
        }
    }

    /**
     * Empty here, so calling it has no effect unless a subclass overrides it.
     */
    public void setProperties(HashMap<String, String> properties)
    {

    }

    @Override
    public void finish()
    {
        // Only passes finish down the tree; actions and bodies are left as they are.
        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                child.finish();
            }
        }
    }

    public void removeFromParentScene()
    {
        if (_parentScene != null)
        {
            // A PhysicsScene is asked to remove the object; any other scene is just detached.
            if (_parentScene instanceof PhysicsScene) {
                ((PhysicsScene)_parentScene).removeObject(this);
            }
            else setParentScene(null);
        }
    }

    public void destroyBody()
    {
        if (_body != null)
        {
            // The body is destroyed in its own world and the field cleared, so update stops
            // following it and render uses the anchor offset again; this repeats for every
            // descendant.
            _body.getWorld().destroyBody(_body);
            _body = null;
        }
        if (_children != null)
        {
            for (PhysicsSprite child : _children)
            {
                child.destroyBody();
            }
        }
    }

    public boolean isRenderable()
    {
        return true;
    }

    public boolean isActive()
    {
        return _active;
    }

    public boolean getSwallowsTouches()
    {
        return _swallowsTouches;
    }

    public void setSwallowsTouches(boolean value)
    {
        _swallowsTouches = value;
    }

    public void setActive(boolean active)
    {
        _active = active;
    }

    public void setBodyFilterData(short category, short mask)
    {
        // A group index of 0 leaves collision to the category and mask bits alone.
        setBodyFilterData(category, mask, (short) 0);
    }

    public void setBodyFilterData(short category, short mask, short group)
    {
        if (_body != null) {
            Filter filter = new Filter();
            filter.categoryBits = category;
            filter.maskBits = mask;
            filter.groupIndex = group;
            // Every fixture of the body gets the same category, mask and group.
            for (Fixture f : _body.getFixtureList()) {
                f.setFilterData(filter);
            }
        }
    }

    public Texture.TextureFilter getFilterMode()
    {
        return _filterMode;
    }

    public void setFilterMode(Texture.TextureFilter filterMode)
    {
        this._filterMode = filterMode;
    }

    /* INPUT HANDLING */

    /** Passes the touch to active children, topmost first; returns true if it was handled or swallowed */
    public boolean touchDown (int screenX, int screenY, int pointer, int button)
    {
        if (_children != null && visible) {
            PhysicsSprite object;
            for (int i = _children.size() - 1; i >= 0; i--) {
                object = _children.get(i);
                if (object.isActive()) {
                    if (object.touchDown(screenX, screenY, pointer, button)) return true;
                }
            }
            // With no child taking the touch, the sprite's own swallow flag decides.
            return _swallowsTouches;
        }
        // A childless or invisible sprite passes no touch down but still swallows it if the flag
        // is set.
        return _swallowsTouches;
    }

    /** Passes the touch to active children, topmost first; returns true if it was handled or swallowed */
    public boolean touchUp(int screenX, int screenY, int pointer, int button)
    {
        if (_children != null && visible) {
            PhysicsSprite object;
            for (int k = _children.size() - 1; k >= 0; k--) {
                object = _children.get(k);
                if (object.isActive()) {
                    if (object.touchUp(screenX, screenY, pointer, button)) return true;
                }
            }
            // With no child taking the touch, the swallow flag decides.
            return _swallowsTouches;
        }
        return _swallowsTouches;
    }

    /** Passes the drag to active children, topmost first; returns true if it was handled or swallowed */
    public boolean touchDragged(int screenX, int screenY, int pointer)
    {
        if (_children != null && visible) {
            PhysicsSprite object;
            for (int k = _children.size() - 1; k >= 0; k--) {
                object = _children.get(k);
                if (object.isActive()) {
                    if (object.touchDragged(screenX, screenY, pointer)) return true;
                }
            }
            // With no child taking the drag, the swallow flag decides.
            return _swallowsTouches;
        }
        return _swallowsTouches;
    }

}
