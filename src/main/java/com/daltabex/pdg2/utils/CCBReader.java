/*
 * Turns a plist-style XML scene description into trees of PhysicsSprite objects with Box2D bodies
 * and joints. readFile and readFileAsScene feed the file to SimpleXMLParser with this reader as
 * listener. elementStarted, charactersFound and elementEnded then drive a state machine over
 * _state, _depth and the _expect* fields, filling NodeTemplate, BodyTemplate and JointTemplate
 * objects held in a CCBObject. The finished CCBObject is cached by file name, and each read builds
 * fresh sprites from it: buildObject, then positionBodies, then connectJoints. setScene must be
 * called before any read, because building uses the scene's atlas, fonts, world and pixel-to-meter
 * scale.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.BitmapFont;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.Matrix4;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.math.Vector3;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.ui.Button;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Acts as the parser's listener, so all parse progress lives in instance fields. One reader
 * therefore parses one file at a time, and a new parse resets only what clearData resets.
 */
public class CCBReader implements IXMLParserListener
{
    /**
     * Set from a joint's baseClass string. connectJoints creates Box2D joints only for Pivot and
     * Spring, so a joint of any other type produces nothing.
     */
    private enum JointType
    {
        Unknown,
        Pivot,
        Distance,
        Spring,
    }

    /**
     * Chosen from a node's baseClass in foundSingleValueElement. It selects which constructor and
     * which extra setup buildObject uses.
     */
    private enum ObjectType
    {
        NONE,
        NODE,
        SPRITE,
        BUTTON,
        LABEL,
    }

    /**
     * Each state names the part of the plist the parser is inside. SINGLE_VALUE_ELEMENT and the
     * three *_ARRAY states are temporary: at their closing tag they return to _previousState. Only
     * one previous state is kept, so these temporary states cannot nest. COMPLETE is reached only
     * when the closing plist tag arrives in PLIST, and the read methods check for it.
     */
    private enum ReaderState
    {
        NONE,
        ERROR,
        PLIST,
        ROOT_OBJECT,
        JOINTS,
        NODE_GRAPH,
        NODE_PROPERTIES,
        NODE_PROPERTY,
        NODE_CHILDREN,
        NODE_PHYSICS_BODY,
        NODE_PHYSICS_BODY_KEY,
        NODE_PHYSICS_BODY_POINTS_ARRAY,
        NODE_PHYSICS_BODY_POLYGONS_ARRAY,
        NODE_PHYSICS_BODY_POLYGON_POINTS_ARRAY,
        JOINT,
        JOINT_PROPERTIES,
        JOINT_PROPERTY,
        STRING_ARRAY,
        FLOAT_ARRAY,
        BOOLEAN_ARRAY,
        SINGLE_VALUE_ELEMENT,
        BOOLEAN_ELEMENT,
        COMPLETE,
    }

    /**
     * Tells foundSingleValueElement and foundBoolean which template field the next scalar value
     * belongs to.
     */
    private enum SingleValueElement
    {
        NONE,
        NODE_PROPERTY_NAME,
        NODE_NAME_STRING,
        NODE_UUID,
        NODE_VISIBLE,
        NODE_ROTATION,
        NODE_BASE_CLASS,
        NODE_CUSTOM_CLASS,
        NODE_DISPLAY_NAME,
        BODY_AFFECTED_BY_GRAVITY,
        BODY_ALLOWS_ROTATION,
        BODY_SHAPE,
        BODY_COLLISION_TYPE,
        BODY_CORNER_RADIUS,
        BODY_DENSITY,
        BODY_IS_DYNAMIC,
        BODY_ELASTICITY,
        BODY_FRICTION,
        JOINT_BASE_CLASS,
        JOINT_UUID,
        JOINT_PROPERTY_NAME,
        JOINT_BODY_A_REFERENCE,
        JOINT_BODY_B_REFERENCE,
        JOINT_COLLIDE_BODIES,
        JOINT_DAMPED_SPRING_STIFFNESS,
        JOINT_DAMPING,
        JOINT_STIFFNESS,
        JOINT_LIMIT_ENABLED,
        JOINT_LIMIT_MIN,
        JOINT_LIMIT_MAX,
        LABEL_FONT_NAME,
        CONTROL_SELECTOR,
        CUSTOM_ELEMENT,
    }

    /**
     * Current parser state. The order of the if/else chains in elementStarted and elementEnded
     * decides which transition wins when more than one condition could match.
     */
    private ReaderState _state = ReaderState.NONE;
    /**
     * When a node's dict closes, this moves back to the node's parent, so it always points at the
     * innermost node still open.
     */
    private NodeTemplate _topNode; // Current node being read
    /**
     * While true, charactersFound appends text. elementEnded then consumes that text and turns the
     * flag off again.
     */
    private boolean _readString = false;
    /**
     * Text can arrive in several charactersFound calls for one element, so it is gathered here
     * until the element ends.
     */
    private StringBuilder _stringBuilder = new StringBuilder();
    /**
     * Receives everything parsed from the current file. clearData replaces it, so a CCBObject
     * already in the cache is never written to by a later parse.
     */
    private CCBObject _nodeObject;
    private SimpleXMLParser _parser;
    /**
     * Raised at the start of every start tag and lowered at the very end of every end tag. Inside
     * both callbacks it therefore equals the element's own depth: plist is 1, the root dict is 2,
     * and the root's keys and values are 3.
     */
    private int _depth = 0;
    /**
     * Maps a file name to its parsed templates. Both read methods share it, so a file parsed by
     * one is rebuilt by the other without parsing again.
     */
    private HashMap<String,CCBObject> _objectCache = new HashMap<String,CCBObject>();
    /**
     * Name of the start tag that must come next. When that tag arrives, elementStarted enters
     * _expectState.
     */
    private String _expectElement = null;
    private ReaderState _expectState = ReaderState.NONE;
    private SingleValueElement _expectElementType;
    private boolean _expectSkip = false;
    /**
     * The state to restore when a temporary value or array state ends. It is saved when the value
     * is announced, not when the value element arrives.
     */
    private ReaderState _previousState = ReaderState.NONE;
    /**
     * Holds the property name for a value of unknown meaning, so the value can be stored under
     * that key in customProperties.
     */
    private String _customElementName = null;
    /**
     * Set when the next start tag should be true or false. These are empty elements, so the tag
     * name itself is the value.
     */
    private boolean _expectBoolean = false;
    /**
     * Name read from the current node property dict. It picks the value parser in
     * startNodePropertyValue and the target field in the finished*Array methods, and it is cleared
     * after each array value ends.
     */
    private String _nodePropertyName;
    /**
     * Supplies the atlas, font and localization managers, the Box2D world and the pixel-to-meter
     * scale used while building.
     */
    private PhysicsScene _scene;
    /**
     * Scratch buffers shared by all array values. Each is cleared when a new array of its kind is
     * announced.
     */
    private ArrayList<String> _stringArray = new ArrayList<String>();
    private ArrayList<Float> _floatArray = new ArrayList<Float>();
    private ArrayList<Boolean> _booleanArray = new ArrayList<Boolean>();

    /**
     * The joint being filled. It is added to the joint list as soon as its dict opens, so later
     * properties change the listed object directly.
     */
    private JointTemplate _joint;
    /**
     * Name read from the current joint property dict. startJointPropertyValue and
     * finishedFloatArray use it.
     */
    private String _jointPropertyName;

    /**
     * Parsed result of one file: the root node template, a UUID-to-template map and the joint
     * templates. It can be instantiated any number of times.
     */
    private class CCBObject
    {
        NodeTemplate topNode;
        HashMap<Integer,NodeTemplate> templateDictionary = new HashMap<Integer, NodeTemplate>();
        /**
         * Rebuilt on every instantiation. It maps a node UUID to the sprite built in that pass,
         * which lets connectJoints turn the UUIDs in joint templates into bodies.
         */
        HashMap<Integer,PhysicsSprite> nodeDictionary;
        ArrayList<JointTemplate> joints = new ArrayList<JointTemplate>();

        /**
         * The order matters. Sprites must exist with their final transforms before positionBodies
         * can read world matrices. Joints come last because Box2D's initialize computes local
         * anchors from each body's current position.
         */
        PhysicsSprite instantiate ()
        {
            // A new map per call keeps joints from linking to sprites built by an earlier
            // instantiation.
            nodeDictionary = new HashMap<Integer, PhysicsSprite>();
            PhysicsSprite resultObject =  buildObject(topNode,null);
            positionBodies(resultObject);
            connectJoints();
            return resultObject;
        }

        /**
         * Same three steps as instantiate, except the root template becomes a plain container
         * sized to the window instead of a built node.
         */
        PhysicsSprite instantiateAsScene (PhysicsScene scene, boolean readUiScale)
        {
            nodeDictionary = new HashMap<Integer, PhysicsSprite>();
            PhysicsSprite resultObject =  buildObjectAsScene(topNode,scene, readUiScale);
            positionBodies(resultObject);
            connectJoints();
            return resultObject;
        }

        /**
         * Builds one sprite, and recursively its subtree, from a template. A custom class is tried
         * first, using the constructor signature each type needs; if that fails, the built-in
         * class is used. Shared transform, color, texture, body and property setup follows.
         * Children are built next, and the sprite is then registered under its UUID for joint
         * lookup.
         */
        public PhysicsSprite buildObject(NodeTemplate node, PhysicsSprite parent)
        {
            if(node==null)
            {
                Logger.log("Node template given to buildObject is null");
                return null;
            }
            PhysicsSprite sprite = null;
            Class<?> cl = null;

            // An empty custom class string counts as none. A class that cannot be loaded is
            // logged, and the built-in type is used instead.
            if(node.customClass!=null && !node.customClass.equals(""))
            {
                try {
                    cl = Class.forName(node.customClass);
                } catch (ClassNotFoundException e) {
                    Logger.logError("CCBReader error: Class not found for name " + node.customClass);
                    cl = null;
                }
            }
            if(node.type==ObjectType.BUTTON)
            {
                // Atlas regions are looked up by bare file name, for example ui/play_on.png
                // becomes play_on. selectedStateTexture can come from either a Highlighted or a
                // Selected property.
                TextureRegion normalTexture = _scene.getDirector().getAtlasManager().findRegion(removeExtension(lastPathComponent(node.normalStateTexture)));
                TextureRegion selectedTexture = _scene.getDirector().getAtlasManager().findRegion(removeExtension(lastPathComponent(node.selectedStateTexture)));
                TextureRegion disabledTexture = _scene.getDirector().getAtlasManager().findRegion(removeExtension(lastPathComponent(node.disabledStateTexture)));


                Button button = null;
                if(cl!=null)
                {
                    Constructor<?> constructor = null;
                    try {
                        // The custom button class must have a public constructor taking exactly
                        // three TextureRegion arguments, in the order normal, selected, disabled.
                        constructor = cl.getConstructor(new Class[]{TextureRegion.class, TextureRegion.class, TextureRegion.class});
                        button = (Button) constructor.newInstance(normalTexture, selectedTexture, disabledTexture);
                    } catch (NoSuchMethodException | SecurityException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        Logger.logError("CCBReader error: No proper constructor or constructor not visible for " + node.customClass);
                    }
                }

                if(button==null)
                    button = new Button(normalTexture,selectedTexture,disabledTexture);

                sprite = button;
            }
            else if(node.type==ObjectType.NODE)
            {
                float width;
                // A size type of 2 makes the size a fraction of the parent's. For example, width
                // 0.5 inside a parent 400 wide gives 200. In that case the parent must not be
                // null.
                if(node.sizeTypeWidth == 2)
                {
                    width = node.width * parent.width;
                }else
                {
                    width = node.width;
                }
                float height;
                if(node.sizeTypeHeight == 2)
                {
                    height = node.height * parent.height;
                }
                else
                {
                    height = node.height;
                }

                if(cl!=null)
                {
                    Constructor<?> constructor = null;
                    try {
                        // A custom node class needs a public (int, int) constructor. The size is
                        // cut to an int here, so 200.7 becomes 200.
                        constructor = cl.getConstructor(new Class[]{int.class, int.class});
                        sprite = (PhysicsSprite) constructor.newInstance((int)width,(int)height);
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        Logger.logError("CCBReader error: No proper constructor or constructor not visible for " + node.customClass);
                    }

                }

                if(sprite==null)
                    sprite = new PhysicsSprite((int)width,(int)height);
            }

            else if(node.type==ObjectType.LABEL)
            {
                Label label = null;

                Color fontColor = new Color(node.colorR,node.colorG,node.colorB,node.colorA);

                Color outlineColor = new Color(node.outlineColorR,node.outlineColorG,node.outlineColorB,node.outlineColorA);
                String fontName;
                // When the localization manager overrides fonts, its font replaces the name stored
                // in the file for every label.
                if(_scene.getDirector().getLocalizationManager().overrideFont())
                    fontName = _scene.getDirector().getLocalizationManager().getFontName();
                else
                    fontName = node.fontName;

                // The font is requested with the node's color, size and outline settings, so
                // labels that differ in any of these ask for separate fonts.
                BitmapFont font = _scene.getDirector().getFontManager().getTtfFont(fontName,node.fontSize,fontColor,node.outlineSize,outlineColor);


                if(cl!=null)
                {
                    Constructor<?> constructor = null;
                    try {
                        // A custom label class needs a public constructor that takes a single
                        // BitmapFont.
                        constructor = cl.getConstructor(new Class[]{BitmapFont.class});
                        label = (Label) constructor.newInstance(font);
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        Logger.logError("CCBReader error: No proper constructor or constructor not visible for " + node.customClass);
                    }

                }

                if(label==null)
                    label = new Label(font);

                // The label's text from the file is handed over as a localization key rather than
                // as text to display.
                label.setLocalizationKey(node.labelString);

                sprite = label;
            }
            else
            {
                // Sprites and any other type go through here. A custom class needs a public
                // no-argument constructor.
                if(cl!=null)
                {
                    Constructor<?> constructor = null;
                    try {
                        constructor = cl.getConstructor();
                        sprite = (PhysicsSprite) constructor.newInstance();
                    } catch (NoSuchMethodException | InstantiationException | IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
                        Logger.logError("CCBReader error: No proper constructor or constructor not visible for " + node.customClass);
                    }

                }

                if(sprite==null)
                    sprite = new PhysicsSprite();
            }

            // Controls forward a selection to the scene as an input event. The event carries the
            // node's selector or block string and the control itself. Final copies are made so the
            // anonymous listener can capture them.
            if(sprite instanceof IControl)
            {
                final String inputEvent = node.buttonCall;
                final PhysicsSprite buttonRef = sprite;
                IControl control = (IControl) sprite;
                control.setListener(new IControl.Listener() {
                    @Override
                    public void select() {
                        _scene.inputEvent(inputEvent,(IControl)buttonRef);
                    }
                });
            }

            // A root call passes a null parent and is attached nowhere. Its caller receives it as
            // the return value.
            if(parent!=null)
            {
                parent.addChild(sprite);
            }

            sprite.setAnchorPoint(node.anchorX,node.anchorY);

            // A position type of 2 makes the coordinate a fraction of the parent's size. For
            // example, x 0.25 in a parent 800 wide gives 200. The parent must exist in that case.
            float posX;
            if(node.positionTypeX == 2)
                posX = node.x * parent.width;
            else
                posX = node.x;
            float posY;
            if(node.positionTypeY == 2)
                posY = node.y * parent.height;
            else
                posY = node.y;

            // Origin 1 measures Y from the parent's top, origin 3 measures X from its right, and
            // origin 2 does both. For example, origin 2 with (10, 10) in an 800 by 600 parent
            // gives (790, 590). Origin 0 leaves both values unchanged.
            if(node.positionOrigin == 1 || node.positionOrigin == 2)
                posY = parent.height - posY;
            if(node.positionOrigin == 2 || node.positionOrigin == 3)
                posX = parent.width - posX;



            sprite.setPosition(posX,posY);
            sprite.setScale(node.scaleX,node.scaleY);
            // The rotation was already negated while parsing, so it is applied as stored.
            sprite.setRotation(node.rotation);
            sprite.setColor(node.colorR,node.colorG,node.colorB,node.colorA);
            sprite.name = node.name;

            sprite.visible = node.visible;
            // Only sprite nodes take a texture. Size and origin come from the region. Integer
            // division puts the origin at the centre, rounding down for odd sizes: 65 by 32 gives
            // (32, 16).
            if(node.type == ObjectType.SPRITE)
            {
                if(node.textureName != null)
                {
                    TextureRegion textureRegion = _scene.getDirector().getAtlasManager().findRegion(node.textureName);
                    if(textureRegion==null)
                        Logger.logError("CCBReader error: No texture named "+node.textureName+" in atlas cache");
                    else
                    {
                        sprite.setRegion(textureRegion);
                        sprite.setSize(textureRegion.getRegionWidth(),textureRegion.getRegionHeight());
                        sprite.setOrigin(textureRegion.getRegionWidth()/2,textureRegion.getRegionHeight()/2);
                    }
                }
            }

            sprite.setFlip(node.flipX,node.flipY);

            // The body is created here at the world's default position. positionBodies moves it
            // once the whole tree exists.
            if(node.body != null)
            {
                createBody(sprite,node.body);
            }

            if(node.customProperties!= null)
            {
                sprite.setProperties(node.customProperties);
            }



            // Children are built after this sprite's size and position are final, because relative
            // sizes and positions read the parent's width and height.
            if(node.children != null)
            {
                for(NodeTemplate child : node.children)
                {
                    buildObject(child,sprite);
                }
            }

            // Nodes with the same UUID, including the default 0 when none was read, overwrite each
            // other here. The one built last wins.
            nodeDictionary.put(node.uuid,sprite);

            return sprite;
        }


        /**
         * Builds the file's root as a plain PhysicsSprite at (0,0) with anchor (0,0). The root's
         * class, position, size and body are ignored. Only scale, rotation, color, name,
         * visibility and flip are taken from its template, and its children are built normally.
         */
        public PhysicsSprite buildObjectAsScene(NodeTemplate node, PhysicsScene scene, boolean readUiScale)
        {
            if(node==null)
            {
                Logger.log("Node template given to buildObjectAsScene is null");
                return null;
            }
            PhysicsSprite sprite = new PhysicsSprite();

            sprite.setAnchorPoint(0,0);
            sprite.setPosition(0,0);
            sprite.setScale(node.scaleX,node.scaleY);
            sprite.setRotation(node.rotation);
            sprite.setColor(node.colorR,node.colorG,node.colorB,node.colorA);
            sprite.name = node.name;

            sprite.visible = node.visible;

            // When asked, the root's content size becomes the scene's UI canvas size. This happens
            // before the sprite's size is computed from the UI scale below.
            if(readUiScale)
            {
                scene.setUICanvasSize(node.width, node.height);
            }

            // The root covers the window in UI units: a 1280 by 720 window at UI scale 2 gives 640
            // by 360. Children with relative size or position use this size.
            sprite.width = scene.getDirector().getWindowWidth()/scene.getUIScale();
            sprite.height = scene.getDirector().getWindowHeight()/scene.getUIScale();

            sprite.setFlip(node.flipX,node.flipY);

            if(node.children != null)
            {
                for(NodeTemplate child : node.children)
                {
                    buildObject(child,sprite);
                }
            }

            nodeDictionary.put(node.uuid,sprite);

            return sprite;
        }

        /**
         * Creates a body in the scene's world from a body template and links it to the sprite both
         * ways. Shape 1 with a positive radius gives one circle fixture. Shape 0 gives one fixture
         * per stored polygon. Anything else logs an error and returns before the link, leaving the
         * new body without fixtures.
         */
        private void createBody(PhysicsSprite sprite, BodyTemplate body)
        {
            BodyDef bodyDef = new BodyDef();
            bodyDef.type = body.dynamic ? BodyDef.BodyType.DynamicBody : BodyDef.BodyType.StaticBody;

            Body physicsBody = _scene.getWorld().createBody(bodyDef);

            // A gravity scale of 0 removes gravity for this body only. Other forces still act on
            // it.
            if(!body.affectedByGravity)
            {
                physicsBody.setGravityScale(0);
            }

            physicsBody.setFixedRotation(!body.allowRotation);



            // Converts pixels to meters by multiplying. With 32 pixels per meter, the scale is
            // 0.03125, so 64 pixels become 2 meters.
            float scale = 1/_scene.getPixelsToMetersScale();


            if(body.bodyShape == 1 && body.cornerRadius > 0)
            {
                CircleShape circleShape = new CircleShape();
                circleShape.setRadius(body.cornerRadius*scale);
                // The circle centre sits on the anchor point, offset from the body origin: width 40
                // with anchor 0.5 gives 20 px, which is 0.625 m at 1/32.
                Vector2 offset = (new Vector2(sprite.width*sprite.getAnchorX(),sprite.height*sprite.getAnchorY())).scl(scale);
                circleShape.setPosition(offset);

                FixtureDef fixtureDef = new FixtureDef();
                fixtureDef.shape = circleShape;
                fixtureDef.density = body.density;
                fixtureDef.friction = body.friction;
                fixtureDef.restitution = body.elasticity;
                // A collision type of "trigger", in any letter case, makes the fixture a sensor:
                // it reports contacts but does not collide.
                fixtureDef.isSensor = body.collisionType != null && body.collisionType.equalsIgnoreCase("trigger");
                fixtureDef.filter.maskBits = Constants.MASK_DEFAULT;
                fixtureDef.filter.categoryBits = Constants.CATEGORY_DEFAULT;

                physicsBody.createFixture(fixtureDef);


                // createFixture copies the shape, so the native shape memory can be freed right
                // away.
                circleShape.dispose();
            }
            else if(body.bodyShape == 0)
            {
                // Each polygon becomes a separate fixture with the same material. Box2D requires
                // each one to be convex and within its vertex limit. The template's loose points
                // list is not used here.
                for(ArrayList<Vector2> vertex : body.polygons)
                {
                    PolygonShape polygonShape = new PolygonShape();
                    Vector2[] worldVertex = new Vector2[vertex.size()];
                    int i = 0;
                    for(Vector2 point : vertex)
                    {
                        worldVertex[i++] = new Vector2(point.x * scale, point.y * scale);
                    }
                    polygonShape.set(worldVertex);

                    FixtureDef fixtureDef = new FixtureDef();
                    fixtureDef.shape = polygonShape;
                    fixtureDef.density = body.density;
                    fixtureDef.friction = body.friction;
                    fixtureDef.restitution = body.elasticity;
                    fixtureDef.isSensor = body.collisionType != null && body.collisionType.equalsIgnoreCase("trigger");
                    fixtureDef.filter.maskBits = Constants.MASK_DEFAULT;
                    fixtureDef.filter.categoryBits = Constants.CATEGORY_DEFAULT;

                    physicsBody.createFixture(fixtureDef);


                    polygonShape.dispose();
                }
            }
            else
            {
                Logger.logError("CCBReader error: unrecognized body shape type or no radius set");
                return;
            }

            // The user data lets Box2D contact callbacks find the sprite that owns a body.
            sprite.setBody(physicsBody);
            physicsBody.setUserData(sprite);
        }


        /**
         * Walks the built tree depth first. For every sprite with a body, it finds the world
         * position of the sprite's anchor-adjusted corner and its world rotation, then sets the
         * body's transform in meters and radians. The root uses its texture region size and
         * children use their content size for the anchor offset. Only children get their origin
         * reset to (0,0).
         */
        private void positionBodies(PhysicsSprite rootSprite)
        {
            if(rootSprite.getBody()!=null)
            {
                if(rootSprite.getParent() == null)
                {
                    Matrix4 positionMatrix = rootSprite.getWorldPositionMatrix();
                    positionMatrix.rotate(new Vector3(0,0,1),rootSprite.getRotation());
                    // Shifts back from the anchor along the rotated axes. For example, width 100,
                    // anchor 0.5 and scale 2 move the point -100 pixels along local x.
                    positionMatrix.translate(rootSprite.getRegionWidth()*-rootSprite.getAnchorX()*rootSprite.getScaleX(),rootSprite.getRegionHeight()*-rootSprite.getAnchorY()*rootSprite.getScaleY(), 0);

                    float[] matrixValues = positionMatrix.getValues();
                    // Entries 12 and 13 of a libGDX Matrix4 are its x and y translation. 320
                    // pixels at 32 pixels per meter gives 10 meters. The angle is converted from
                    // degrees, so 90 becomes about 1.571.
                    rootSprite.getBody().setTransform(matrixValues[12]/_scene.getPixelsToMetersScale(),matrixValues[13]/_scene.getPixelsToMetersScale(),rootSprite.getWorldRotation()*(float)Math.PI/(float)180);
                }
                else
                {
                    // Works on a copy, so the rotation and translation below do not change the
                    // matrix the sprite returned.
                    Matrix4 m = new Matrix4(rootSprite.getWorldPositionMatrix());

                    m.rotate(new Vector3(0,0,1),rootSprite.getRotation());
                    m.translate(rootSprite.getWidth()*-rootSprite.getAnchorX()*rootSprite.getScaleX(), rootSprite.getHeight()*-rootSprite.getAnchorY()*rootSprite.getScaleY(),0);

                    float[] matrixValues = m.getValues();
                    rootSprite.getBody().setTransform(matrixValues[12]/_scene.getPixelsToMetersScale(),matrixValues[13]/_scene.getPixelsToMetersScale(),rootSprite.getWorldRotation()*(float)Math.PI/(float)180);
                    rootSprite.setOrigin(0,0);
                }

            }
            // recursively positions bodies
            if(rootSprite.getChildren()!=null)
            {
                for(PhysicsSprite child : rootSprite.getChildren())
                {
                    positionBodies(child);
                }
            }
        }

        /**
         * Part of the build process - any joints that referred to bodies by UUID is
         * now connected physically together
         */
        public void connectJoints()
        {
            // This runs after positionBodies, so each joint is set up against bodies that are
            // already in place. Both UUIDs of every joint must name built sprites that have
            // bodies.
            float scale = 1/_scene.getPixelsToMetersScale();

            for(JointTemplate joint : joints)
            {
                if(joint.type==JointType.Pivot)
                {
                    RevoluteJointDef def = new RevoluteJointDef();
                    // Limits are stored in degrees and converted: 45 becomes about 0.785 radians.
                    // The pivot is a single world point, scaled from pixels to meters.
                    def.enableLimit = joint.limitEnabled;
                    def.lowerAngle = (float) Math.toRadians(joint.limitMin);
                    def.upperAngle = (float) Math.toRadians(joint.limitMax);
                    def.collideConnected = joint.collideBodies;
                    def.initialize(nodeDictionary.get(joint.bodyA).getBody(),nodeDictionary.get(joint.bodyB).getBody(),new Vector2(joint.x*scale,joint.y*scale));
                    _scene.getWorld().createJoint(def);
                }
                else if(joint.type==JointType.Spring)
                {
                    DistanceJointDef def = new DistanceJointDef();
                    def.collideConnected = joint.collideBodies;
                    // The file's damping maps to the damping ratio and its stiffness to the spring
                    // frequency in hertz. Both anchors are world points, scaled from pixels to
                    // meters.
                    def.dampingRatio = joint.damping;
                    def.frequencyHz = joint.stiffness;
                    def.initialize(nodeDictionary.get(joint.bodyA).getBody(),nodeDictionary.get(joint.bodyB).getBody(),new Vector2(joint.anchorAX*scale,joint.anchorAY*scale),new Vector2(joint.anchorBX*scale,joint.anchorBY*scale));
                    // initialize sets the length from the anchors, so a rest length from the file
                    // replaces it afterwards.
                    if(joint.restLengthEnabled)
                        def.length = joint.restLength*scale;
                    _scene.getWorld().createJoint(def);
                }
            }

        }
    }

    /**
     * Values read from one joint dict. Positions, anchors and rest length stay in pixels until
     * connectJoints scales them.
     */
    private class JointTemplate
    {
        int uuid;
        JointType type = JointType.Unknown;
        float x;
        float y;
        float anchorAX;
        float anchorAY;
        float anchorBX;
        float anchorBY;
        float dampedSpringStiffness;

        /**
         * UUIDs of the two connected nodes, resolved through nodeDictionary when the joint is
         * created.
         */
        int bodyA;
        int bodyB;
        boolean collideBodies;
        float damping;
        float stiffness;


        /**
         * Enabled only when the file's restLength array has 1 as its second entry.
         */
        boolean restLengthEnabled;
        float restLength;

        /**
         * Limit angles in degrees, as read from the file.
         */
        boolean limitEnabled;
        float limitMin;
        float limitMax;
        boolean motorEnabled;
        float motorMaxForce;

        boolean breakingForceEnabled;
        float breakingForce;
    }

    /**
     * Physics settings for one node. A key missing from the file leaves its default here: gravity
     * and rotation on, polygon shape, elasticity and friction 0.3, density 0, and a static body.
     */
    private class BodyTemplate
    {
        boolean affectedByGravity = true;
        boolean allowRotation = true;
        /**
         * createBody treats 0 as polygons and 1 as a circle whose radius is cornerRadius.
         */
        int bodyShape = 0;
        float cornerRadius;
        ArrayList<Vector2> points;
        /**
         * One list per inner array of the polygons key, each holding that polygon's vertices in
         * pixels.
         */
        ArrayList<ArrayList<Vector2>> polygons;
        float density;
        float elasticity = 0.3f;
        float friction = 0.3f;
        boolean dynamic; // true = dynamic, false = static
        String collisionType;
    }

    /**
     * Everything read for one node in the file, linked to its parent and children. A node with no
     * recognised baseClass keeps type NODE. Defaults give white, opaque, unscaled, visible nodes
     * with a black opaque outline.
     */
    private class NodeTemplate
    {
        String baseClass;
        String customClass = null;
        ObjectType type = ObjectType.NODE;
        int uuid;
        NodeTemplate parent;
        ArrayList<NodeTemplate> children;
        String name;
        /**
         * Equals the depth of the node's direct key elements: a node dict at depth 5 gives 6.
         * elementEnded compares against it to tell where this node's properties, body and dict
         * end.
         */
        int depth;  // required to figure out children dict
        String displayName;
        float x;
        float y;
        /**
         * 2 means a fraction of the parent's size. Any other value from the file is stored as 0,
         * meaning absolute.
         */
        int positionTypeX;
        int positionTypeY;
        /**
         * Which parent corner the position is measured from, 0 to 3, as interpreted in
         * buildObject.
         */
        int positionOrigin;
        float width;
        float height;
        int sizeTypeWidth;
        int sizeTypeHeight;
        float scaleX = 1;
        float scaleY = 1;
        float colorR = 1;
        float colorG = 1;
        float colorB = 1;
        float colorA = 1;
        /**
         * Stored as the negative of the file's value.
         */
        float rotation;
        boolean visible = true;
        /**
         * Bare atlas region name, with path and extension already removed.
         */
        String textureName;
        String fontName;
        String labelString;
        int fontSize;
        boolean flipX = false;
        boolean flipY = false;
        String normalStateTexture;
        String selectedStateTexture;
        String disabledStateTexture;
        float anchorX;
        float anchorY;
        /**
         * Filled from either a selector or a block property, whichever is read last.
         */
        String buttonCall;
        HashMap<String,String> customProperties;
        float outlineColorR = 0;
        float outlineColorG = 0;
        float outlineColorB = 0;
        float outlineColorA = 1;
        int outlineSize;

        BodyTemplate body; // Null if no physics body
    }

    /**
     * On a cache hit the stored templates are instantiated again, creating new sprites, bodies and
     * joints on every call. On a miss the file is parsed first. A parse that does not end in
     * COMPLETE returns null and caches nothing, so the next call parses again.
     */
    public PhysicsSprite readFile (String fileName)
    {
        PhysicsSprite fileObject;
        CCBObject object = _objectCache.get(fileName);
        if(object!=null)
            fileObject = object.instantiate();
        else
        {
            // Resets the parse target and state so the new file does not inherit templates from a
            // previous parse.
            clearData();
            // Reads from the application's internal assets. libGDX throws if the file cannot be
            // read.
            String data = Gdx.files.internal(fileName).readString();
            _parser = new SimpleXMLParser(data);
            _parser.setListener(this);
            _parser.parse();
            if(_state != ReaderState.COMPLETE)
            {
                Logger.logError("Could not finish ccb file reading, abort object building");
                return null;
            }
            _objectCache.put(fileName,_nodeObject);
            fileObject = _nodeObject.instantiate();
        }
        return fileObject;
    }

    /**
     * Same cache-then-parse flow as readFile, but the root becomes a window-sized scene container
     * via instantiateAsScene.
     */
    public PhysicsSprite readFileAsScene (String fileName, boolean readUiScale)
    {
        PhysicsSprite fileObject;
        CCBObject object = _objectCache.get(fileName);
        if(object!=null)
            fileObject = object.instantiateAsScene(_scene, readUiScale);
        else
        {
            clearData();
            String data = Gdx.files.internal(fileName).readString();
            _parser = new SimpleXMLParser(data);
            _parser.setListener(this);
            _parser.parse();
            if(_state != ReaderState.COMPLETE)
            {
                Logger.logError("Could not finish ccb file reading, abort object building");
                return null;
            }
            _objectCache.put(fileName,_nodeObject);
            fileObject = _nodeObject.instantiateAsScene(_scene, readUiScale);
        }
        return fileObject;
    }

    private void clearData()
    {
        // A fresh CCBObject is required because the previous one may already sit in the cache.
        _nodeObject = new CCBObject();
        _state = ReaderState.NONE;
        _topNode = null;
    }

    /**
     * Must be called before reading. Cached templates use whichever scene is set at the time they
     * are instantiated.
     */
    public void setScene (PhysicsScene scene)
    {
        this._scene = scene;
    }

    @Override
    public void elementStarted(SimpleXMLParser sender, String elementName, HashMap<String,String> attributes)
    {
        // The counter is raised first, so every comparison below sees this element's own depth.
        _depth++;

        if(_state == ReaderState.NONE && elementName.equals("plist"))
        {
            _state = ReaderState.PLIST;
        }
        else if(_state == ReaderState.PLIST && elementName.equals("dict"))
        {
            _state = ReaderState.ROOT_OBJECT;
        }
        else if(_depth==3 && _state == ReaderState.ROOT_OBJECT && elementName.equals("key"))
        {
            _readString = true;
        }
        else if(_state == ReaderState.JOINTS && elementName.equals("dict"))
        {
            _joint = new JointTemplate();
            _nodeObject.joints.add(_joint);
            _state = ReaderState.JOINT;
        }
        else if(_state == ReaderState.NODE_GRAPH && _topNode!=null && _depth == _topNode.depth && elementName.equals("key"))
        {
            _readString = true;
        }
        else if(_state == ReaderState.JOINT && elementName.equals("key"))
        {
            _readString = true;
        }
        else if(_state == ReaderState.JOINT_PROPERTIES && elementName.equals("dict"))
        {
            _state = ReaderState.JOINT_PROPERTY;
        }
        else if(_state == ReaderState.JOINT_PROPERTY && elementName.equals("key"))
        {
            _readString = true;
        }

        else if(_state == ReaderState.NODE_PROPERTIES && elementName.equals("dict"))
        {
            _state = ReaderState.NODE_PROPERTY;
        }
        else if(_state == ReaderState.NODE_PROPERTY && elementName.equals("key"))
        {
            _readString = true;
        }
        else if(_state == ReaderState.NODE_CHILDREN && elementName.equals("dict"))
        {
            enterState(ReaderState.NODE_GRAPH);
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY && elementName.equals("key"))
        {
            _readString=true;
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY_POINTS_ARRAY && elementName.equals("array"))
        {
            _previousState = _state;
            _state = ReaderState.FLOAT_ARRAY;
            _floatArray.clear();
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY_POLYGONS_ARRAY && elementName.equals("array"))
        {
            _state = ReaderState.NODE_PHYSICS_BODY_POLYGON_POINTS_ARRAY;
            if(_topNode.body.polygons == null)
                _topNode.body.polygons = new ArrayList<ArrayList<Vector2>>();
            _topNode.body.polygons.add(new ArrayList<Vector2>());
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY_POLYGON_POINTS_ARRAY && elementName.equals("array"))
        {
            _previousState = _state;
            _state = ReaderState.FLOAT_ARRAY;
            _floatArray.clear();
        }
        else if(_state == ReaderState.STRING_ARRAY && elementName.equals("string"))
        {
            _readString = true;
        }
        else if(_state == ReaderState.BOOLEAN_ARRAY)
        {
            if(elementName.equals("true"))
            {
                _booleanArray.add(true);
            }
            else if(elementName.equals("false"))
            {
                _booleanArray.add(false);
            }
        }
        else if(_state == ReaderState.FLOAT_ARRAY && (elementName.equals("real") || elementName.equals("integer")))
        {
            _readString = true;
        }  // int in case of positionOrigin
        else if(_state == ReaderState.FLOAT_ARRAY)
        {
            if(elementName.equals("true"))
            {
                _floatArray.add(1f);
            }
            else if(elementName.equals("false"))
            {
                _floatArray.add(0f);
            }
        }
        else if(_expectElement!=null && elementName.equals(_expectElement))
        {
            enterState(_expectState);
            _expectElement = null;
            _expectState = ReaderState.NONE;
            _expectSkip = false;
        }
        else if(_expectElement!=null && !_expectSkip)
        {
            // Allow the loader to skip values that we do not recognize
            if(_state == ReaderState.NODE_PROPERTY)
            {
                _expectElement = null;
                _expectState = ReaderState.NONE;
                _expectSkip = false;
            }
            else
            {

            Logger.logError("CCBReader error: did not receive expected element "+_expectElement);
            _parser.abortParsing();
            }
        }
        else if(_expectBoolean)
        {
            if(elementName.equals("true"))
            {
                foundBoolean(true);
            }
            else if(elementName.equals("false"))
            {
                foundBoolean(false);
            }
            else
            {
                Logger.logError("CCBReader error: expected boolean, got: "+elementName);
            }
            _expectBoolean = false;
        }
    }

    @Override
    public void charactersFound(SimpleXMLParser sender, String characters)
    {
        // Text outside a captured element, such as whitespace between tags, is ignored.
        if(_readString)
            _stringBuilder.append(characters);
    }

    @Override
    public void elementEnded(SimpleXMLParser sender, String elementName)
    {
        // Works in two phases. First, any captured text is applied according to the current state.
        // Then the closing tag may change the state. The depth counter drops last.
        String readString;
        if(_readString)
        {
             readString = _stringBuilder.toString();

            if(_depth == 3 && _state ==ReaderState.ROOT_OBJECT)
            {
                // Other root keys set no expectation, so their values are passed over.
                if(readString.equals("joints"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.JOINTS;
                }
                else if(readString.equals("nodeGraph"))
                {
                    _expectElement = "dict";
                    _expectState = ReaderState.NODE_GRAPH;
                }
            }
            else if(_state == ReaderState.NODE_GRAPH && elementName.equals("key"))
            {
                // Both lists are parsed the same way, as property dicts of this node.
                if(readString.equals("properties") || readString.equals("customProperties"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.NODE_PROPERTIES;

                }
                else if(readString.equals("children"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.NODE_CHILDREN;
                }
                else if(readString.equals("UUID"))
                {
                    // Scalar values go through expectElement, which also saves the current state
                    // so the value can return to it.
                    expectElement("integer", SingleValueElement.NODE_UUID);
                }
                else if(readString.equals("baseClass"))
                {
                    expectElement("string", SingleValueElement.NODE_BASE_CLASS);
                }
                else if(readString.equals("customClass"))
                {
                    expectElement("string", SingleValueElement.NODE_CUSTOM_CLASS);
                }
                else if(readString.equals("displayName"))
                {
                    expectElement("string", SingleValueElement.NODE_DISPLAY_NAME);
                }
                else if(readString.equals("physicsBody"))
                {
                    _expectElement = "dict";
                    _expectState = ReaderState.NODE_PHYSICS_BODY;
                }
            }

            else if(_state == ReaderState.JOINT && elementName.equals("key"))
            {
                if(readString.equals("properties"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.JOINT_PROPERTIES;
                }
                else if(readString.equals("UUID"))
                {
                    expectElement("integer", SingleValueElement.JOINT_UUID);
                }
                else if(readString.equals("baseClass"))
                {
                    expectElement("string", SingleValueElement.JOINT_BASE_CLASS);
                }
            }
            else if(_state == ReaderState.JOINT_PROPERTY &&elementName.equals("key"))
            {
                if(readString.equals("name"))
                {
                    expectElement("string",SingleValueElement.JOINT_PROPERTY_NAME);
                }
                else if(readString.equals("value"))
                {
                    startJointPropertyValue();
                }
            }



            else if(_state == ReaderState.NODE_PHYSICS_BODY && elementName.equals("key"))
            {
                if(readString.equals("affectedByGravity"))
                {
                    expectBoolean(SingleValueElement.BODY_AFFECTED_BY_GRAVITY);
                }
                else if(readString.equals("allowsRotation"))
                {
                    expectBoolean(SingleValueElement.BODY_ALLOWS_ROTATION);
                }
                else if(readString.equals("bodyShape"))
                {
                    expectElement("integer", SingleValueElement.BODY_SHAPE);
                }
                else if(readString.equals("collisionType"))
                {
                    expectElement("string",SingleValueElement.BODY_COLLISION_TYPE);
                }
                else if(readString.equals("cornerRadius"))
                {
                    expectElement("real",SingleValueElement.BODY_CORNER_RADIUS);
                }
                else if(readString.equals("density"))
                {
                    expectElement("real",SingleValueElement.BODY_DENSITY);
                }
                else if(readString.equals("dynamic"))
                {
                    expectBoolean(SingleValueElement.BODY_IS_DYNAMIC);
                }
                else if(readString.equals("elasticity"))
                {
                    expectElement("real",SingleValueElement.BODY_ELASTICITY);
                }
                else if(readString.equals("friction"))
                {
                    expectElement("real",SingleValueElement.BODY_FRICTION);
                }
                else if(readString.equals("points"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.NODE_PHYSICS_BODY_POINTS_ARRAY;
                }
                else if(readString.equals("polygons"))
                {
                    _expectElement = "array";
                    _expectState = ReaderState.NODE_PHYSICS_BODY_POLYGONS_ARRAY;
                }
            }

            else if(_state == ReaderState.SINGLE_VALUE_ELEMENT)
            {
                foundSingleValueElement(readString);
            }
            else if(_state == ReaderState.NODE_PROPERTY && elementName.equals("key"))
            {
                if(readString.equals("name"))
                {
                   expectElement("string",SingleValueElement.NODE_PROPERTY_NAME);
                }
                else if(readString.equals("value"))
                {
                    startNodePropertyValue();
                }

            }

            else if(_state == ReaderState.STRING_ARRAY)
            {
                // Each string element in the array adds one entry, and each real or integer adds
                // one float.
                _stringArray.add(readString);
            }
            else if(_state == ReaderState.FLOAT_ARRAY)
            {
                _floatArray.add(Float.parseFloat(readString));
            }


            // Resetting here keeps the next element's text separate from this one.
            _stringBuilder.setLength(0);
            _readString = false;
        }

        if(_state == ReaderState.PLIST && elementName.equals("plist"))
        {
            _state = ReaderState.COMPLETE;
        }
        else if(_depth == 2 && _state == ReaderState.ROOT_OBJECT && elementName.equals("dict"))
        {
            _state = ReaderState.PLIST;
        }
        else if(_depth == 3 && _state == ReaderState.NODE_GRAPH && elementName.equals("dict")) // may have false positives
        {
            _state = ReaderState.ROOT_OBJECT;
        }
        else if(_depth==3 && _state == ReaderState.JOINTS && elementName.equals("array"))
        {
            _state = ReaderState.ROOT_OBJECT;
        }


        else if(_topNode!=null && _depth ==_topNode.depth -1 && _state == ReaderState.NODE_GRAPH && elementName.equals("dict"))
        {
            _state = ReaderState.NODE_CHILDREN;
            _topNode = _topNode.parent;
        }
        else if(_state == ReaderState.JOINT && elementName.equals("dict"))
        {
            _state = ReaderState.JOINTS;
        }
        else if(_state == ReaderState.JOINT_PROPERTIES && elementName.equals("array"))
        {
            _state = ReaderState.JOINT;
        }
        else if(_state == ReaderState.NODE_CHILDREN && elementName.equals("array"))
        {
            _state = ReaderState.NODE_GRAPH;
        }
        else if(_topNode != null && _depth ==_topNode.depth && elementName.equals("array"))
        {
            _state = ReaderState.NODE_GRAPH;
        }
        else if(_state == ReaderState.NODE_PROPERTY && _depth == _topNode.depth + 1 && elementName.equals("dict"))
        {
            _state = ReaderState.NODE_PROPERTIES;
        }
        else if(_state == ReaderState.JOINT_PROPERTY && _depth == 6 && elementName.equals("dict"))
        {
            _state = ReaderState.JOINT_PROPERTIES;
        }
        else if(_topNode !=null && _depth == _topNode.depth && _state == ReaderState.NODE_PHYSICS_BODY && elementName.equals("dict"))
        {
            _state = ReaderState.NODE_GRAPH;
        }
        else if(_topNode !=null && _state == ReaderState.NODE_PHYSICS_BODY_POINTS_ARRAY && elementName.equals("array"))
        {
            _state = ReaderState.NODE_PHYSICS_BODY;
        }
        else if(_topNode !=null && _state == ReaderState.NODE_PHYSICS_BODY_POLYGON_POINTS_ARRAY && elementName.equals("array"))
        {
            _state = ReaderState.NODE_PHYSICS_BODY_POLYGONS_ARRAY;
        }
        else if(_topNode !=null && _state == ReaderState.NODE_PHYSICS_BODY_POLYGONS_ARRAY && elementName.equals("array"))
        {
            _state = ReaderState.NODE_PHYSICS_BODY;
        }
        else if(_state == ReaderState.SINGLE_VALUE_ELEMENT)
        {
            _state = _previousState;
            _previousState = ReaderState.NONE;
        }
        else if(_state == ReaderState.STRING_ARRAY && elementName.equals("array"))
        {
            // The state is restored before the array is handed on. finishedFloatArray checks
            // _state to recognise body points and polygon vertices. The names are then cleared so
            // a later array is not matched to a stale property.
            _state = _previousState;
            _previousState = ReaderState.NONE;
            finishedStringArray();
            _nodePropertyName = null;
            _jointPropertyName = null;

        }
        else if(_state == ReaderState.FLOAT_ARRAY && elementName.equals("array"))
        {
            _state = _previousState;
            _previousState = ReaderState.NONE;
            finishedFloatArray();
            _nodePropertyName = null;
            _jointPropertyName = null;
        }
        else if(_state == ReaderState.BOOLEAN_ARRAY && elementName.equals("array"))
        {
            _state = _previousState;
            _previousState = ReaderState.NONE;
            finishedBooleanArray();
            _nodePropertyName = null;
            _jointPropertyName = null;
        }

        _depth--;
    }

    @Override
    public void errorOccured(SimpleXMLParser sender, String errorMessage)
    {
        // Only logs. The state is left as it is, and the read methods judge success by whether
        // COMPLETE was reached.
        Logger.logError("XML Parse error: "+errorMessage);
    }

    /*
    Expect a single value element e.g. real, integer, string
     */
    private void expectElement(String elementName, SingleValueElement elementType)
    {
        // The state to return to is saved now, while the key's enclosing state is still current.
        _expectElement = elementName;
        _expectState = ReaderState.SINGLE_VALUE_ELEMENT;
        _previousState = _state;
        _expectElementType = elementType;
    }

    private void expectBoolean(SingleValueElement type)
    {

        // Unlike expectElement, this leaves the state alone, because the value is the next start
        // tag itself.
        _expectElementType = type;
        _expectBoolean = true;
    }

    private void foundBoolean(boolean value)
    {
        // A type that matches none of these branches drops the value.
        if(_expectElementType == SingleValueElement.BODY_AFFECTED_BY_GRAVITY)
        {
            _topNode.body.affectedByGravity = value;
        }
        else if(_expectElementType == SingleValueElement.BODY_ALLOWS_ROTATION)
        {
            _topNode.body.allowRotation = value;
        }
        else  if(_expectElementType == SingleValueElement.BODY_IS_DYNAMIC)
        {
            _topNode.body.dynamic = value;
        }
        else if(_expectElementType == SingleValueElement.NODE_VISIBLE)
        {
            _topNode.visible = value;
        }
        else if(_expectElementType == SingleValueElement.JOINT_COLLIDE_BODIES)
        {
            _joint.collideBodies = value;
        }
        else if(_expectElementType == SingleValueElement.JOINT_LIMIT_ENABLED)
        {
            _joint.limitEnabled = value;
        }
    }

    private void foundSingleValueElement(String elementValue)
    {
        if(_expectElementType == SingleValueElement.NODE_PROPERTY_NAME)
        {
            _nodePropertyName = elementValue;
        }
        else if(_expectElementType == SingleValueElement.NODE_NAME_STRING)
        {
            _topNode.name = elementValue;
        }
        else if(_expectElementType == SingleValueElement.NODE_UUID)
        {
            // Besides storing the UUID, this registers the template under it. A non-numeric value
            // throws NumberFormatException.
            int uuidValue = Integer.parseInt(elementValue);
            this._nodeObject.templateDictionary.put(uuidValue,_topNode);
            _topNode.uuid = uuidValue;
        }
        else if(_expectElementType==SingleValueElement.NODE_BASE_CLASS)
        {
            _topNode.baseClass = elementValue;
            // Only these four names change the type. Any other base class stays NODE.
            if(elementValue.equals("CCSprite"))
            {
                _topNode.type = ObjectType.SPRITE;
            }
            else if(elementValue.equals("CCNode"))
            {
                _topNode.type = ObjectType.NODE;
            }
            else if(elementValue.equals("CCButton"))
            {
                _topNode.type = ObjectType.BUTTON;
            }
            else if(elementValue.equals("CCLabelTTF"))
            {
                _topNode.type = ObjectType.LABEL;
            }
        }
        else if(_expectElementType==SingleValueElement.NODE_CUSTOM_CLASS)
        {
            _topNode.customClass = elementValue;
        }
        else if(_expectElementType==SingleValueElement.NODE_DISPLAY_NAME)
        {
            _topNode.displayName = elementValue;
        }
        else if(_expectElementType==SingleValueElement.NODE_ROTATION)
        {
            // Negated on storage: 30 in the file becomes -30.
            _topNode.rotation = -Float.parseFloat(elementValue);
        }
        else if(_expectElementType==SingleValueElement.BODY_SHAPE)
        {
            _topNode.body.bodyShape = Integer.parseInt(elementValue);
        }
        else if(_expectElementType==SingleValueElement.BODY_COLLISION_TYPE)
        {
            _topNode.body.collisionType = elementValue;
        }
        else if(_expectElementType==SingleValueElement.BODY_CORNER_RADIUS)
        {
            _topNode.body.cornerRadius = Float.parseFloat(elementValue);
        }
        else if(_expectElementType==SingleValueElement.BODY_DENSITY)
        {
            _topNode.body.density = Float.parseFloat(elementValue);
        }
        else if(_expectElementType==SingleValueElement.BODY_ELASTICITY)
        {
            _topNode.body.elasticity = Float.parseFloat(elementValue);
        }
        else if(_expectElementType==SingleValueElement.BODY_FRICTION)
        {
            _topNode.body.friction = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_UUID)
        {
            _joint.uuid = Integer.parseInt(elementValue);

        }
        else if(_expectElementType == SingleValueElement.JOINT_BASE_CLASS)
        {
            // Any other joint class leaves the type Unknown, and connectJoints skips it.
            if(elementValue.equals("CCPhysicsPivotJoint"))
            {
                _joint.type = JointType.Pivot;
            }
            else if(elementValue.equals("CCPhysicsSpringJoint"))
            {
                _joint.type = JointType.Spring;
            }
        }
        else if(_expectElementType == SingleValueElement.JOINT_PROPERTY_NAME)
        {
            _jointPropertyName = elementValue;
        }
        else if(_expectElementType == SingleValueElement.JOINT_BODY_A_REFERENCE)
        {
            _joint.bodyA = Integer.parseInt(elementValue);

        }
        else if(_expectElementType == SingleValueElement.JOINT_BODY_B_REFERENCE)
        {
            _joint.bodyB = Integer.parseInt(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_DAMPED_SPRING_STIFFNESS)
        {
            _joint.dampedSpringStiffness = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_DAMPING)
        {
            _joint.damping = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_STIFFNESS)
        {
            _joint.stiffness = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_LIMIT_MIN)
        {
            _joint.limitMin = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.JOINT_LIMIT_MAX)
        {
            _joint.limitMax = Float.parseFloat(elementValue);
        }
        else if(_expectElementType == SingleValueElement.LABEL_FONT_NAME)
        {
            // Path and extension are removed: fonts/title.ttf becomes title.
            _topNode.fontName = removeExtension(lastPathComponent(elementValue));
        }
        else if(_expectElementType == SingleValueElement.CONTROL_SELECTOR)
        {
            _topNode.buttonCall = elementValue;
        }
        else if(_expectElementType == SingleValueElement.CUSTOM_ELEMENT)
        {
            // The map is created on first use, so nodes without custom values keep it null and
            // buildObject skips setProperties.
            if(_topNode.customProperties == null)
            {
                _topNode.customProperties = new HashMap<String, String>();
            }
            _topNode.customProperties.put(_customElementName, elementValue);
        }
    }

    /**
     * Sets up the parser for the value element of a node property, based on its name. Array values
     * save the current state by hand, since expectElement handles only single values. The
     * backgroundSpriteFrame prefix covers the per-state names such as
     * backgroundSpriteFrame|Normal.
     */
    private void startNodePropertyValue()
    {
        if(_nodePropertyName.equals("spriteFrame") || _nodePropertyName.equals("string") || _nodePropertyName.equals("block") || _nodePropertyName.startsWith("backgroundSpriteFrame"))
        {
            _expectElement = "array";
            _expectState = ReaderState.STRING_ARRAY;
            _stringArray.clear();
            _previousState = _state;
        }
        else if(_nodePropertyName.equals("name"))
        {
           expectElement("string",SingleValueElement.NODE_NAME_STRING);
        }
        else if(_nodePropertyName.equals("position") || _nodePropertyName.equals("anchorPoint") || _nodePropertyName.equals("color") || _nodePropertyName.equals("fontColor")
                || _nodePropertyName.equals("scale") || _nodePropertyName.equals("contentSize") || _nodePropertyName.equals("fontSize") || _nodePropertyName.equals("outlineWidth")
                || _nodePropertyName.equals("outlineColor"))
        {
            _expectElement = "array";
            _expectState = ReaderState.FLOAT_ARRAY;
            _floatArray.clear();
            _previousState = _state;
        }
        else if(_nodePropertyName.equals("flip"))
        {
            _expectElement = "array";
            _expectState = ReaderState.BOOLEAN_ARRAY;
            _booleanArray.clear();
            _previousState = _state;
        }
        else if(_nodePropertyName.equals("visible"))
        {
            expectBoolean(SingleValueElement.NODE_VISIBLE);
        }
        else if(_nodePropertyName.equals("rotation"))
        {
            expectElement("real", SingleValueElement.NODE_ROTATION);
        }
        else if(_nodePropertyName.equals("fontName"))
        {
            expectElement("string",SingleValueElement.LABEL_FONT_NAME);
        }
        else if(_nodePropertyName.equals("selector"))
        {
            expectElement("string",SingleValueElement.CONTROL_SELECTOR);
        }
        else
        {
            // This may be a custom property that we have no defined rules, e.g.
            // - a custom string property
            _customElementName = _nodePropertyName;
            expectElement("string", SingleValueElement.CUSTOM_ELEMENT);
        }
    }

    /**
     * Joint property names not listed here set no expectation, so their value element is read by
     * nothing and ignored.
     */
    private void startJointPropertyValue()
    {
        if(_jointPropertyName.equals("position") || _jointPropertyName.equals("anchorA") || _jointPropertyName.equals("anchorB") || _jointPropertyName.equals("restLength"))
        {
            _expectElement = "array";
            _expectState = ReaderState.FLOAT_ARRAY;
            _floatArray.clear();
            _previousState = _state;
        }
        else if(_jointPropertyName.equals("bodyA"))
        {
            expectElement("integer", SingleValueElement.JOINT_BODY_A_REFERENCE);
        }
        else if(_jointPropertyName.equals("bodyB"))
        {
            expectElement("integer", SingleValueElement.JOINT_BODY_B_REFERENCE);
        }
        else if(_jointPropertyName.equals("collideBodies"))
        {
            expectBoolean(SingleValueElement.JOINT_COLLIDE_BODIES);
        }
        else if(_jointPropertyName.equals("dampedSpringStiffness"))
        {
            expectElement("real", SingleValueElement.JOINT_DAMPED_SPRING_STIFFNESS);
        }
        else if(_jointPropertyName.equals("damping"))
        {
            expectElement("real", SingleValueElement.JOINT_DAMPING);
        }
        else if(_jointPropertyName.equals("stiffness"))
        {
            expectElement("real", SingleValueElement.JOINT_STIFFNESS);
        }
        else if(_jointPropertyName.equals("limitEnabled"))
        {
            expectBoolean(SingleValueElement.JOINT_LIMIT_ENABLED);
        }
        else if(_jointPropertyName.equals("limitMin"))
        {
            expectElement("real", SingleValueElement.JOINT_LIMIT_MIN);
        }
        else if(_jointPropertyName.equals("limitMax"))
        {
            expectElement("real", SingleValueElement.JOINT_LIMIT_MAX);
        }


    }

    private void finishedStringArray()
    {
        // Every entry containing a dot overwrites the texture name, so the last such entry wins.
        // For example, sheet.plist then img/hero.png gives hero.
        if(_nodePropertyName != null && _nodePropertyName.equals("spriteFrame"))
        {
            for(String frameName : _stringArray)
            {
                if(frameName.contains("."))
                    _topNode.textureName = removeExtension(lastPathComponent(frameName));
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("block"))
        {
            if(_stringArray.size() >= 1)
            {
                _topNode.buttonCall = _stringArray.get(0);
            }
        }
        else if(_nodePropertyName.equals("string"))
        {
            if(_stringArray.size() >= 1)
            {
                _topNode.labelString = _stringArray.get(0);
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.endsWith("|Normal"))
        {
            // Button state textures use the array's second entry. Highlighted and Selected both
            // fill the selected texture, so whichever finishes later wins.
            if(_stringArray.size() >= 2)
            {
                _topNode.normalStateTexture = _stringArray.get(1);
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.endsWith("|Highlighted"))
        {
            if(_stringArray.size() >= 2)
            {
                _topNode.selectedStateTexture = _stringArray.get(1);
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.endsWith("|Disabled"))
        {
            if(_stringArray.size() >= 2)
            {
                _topNode.disabledStateTexture = _stringArray.get(1);
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.endsWith("|Selected"))
        {
            if(_stringArray.size() >= 2)
            {
                _topNode.selectedStateTexture = _stringArray.get(1);
            }
        }
    }

    private void finishedBooleanArray()
    {
        if(_nodePropertyName != null && _nodePropertyName.equals("flip"))
        {
            // Needs both flags. A shorter array leaves both flips unchanged.
            if(_booleanArray.size() >= 2)
            {
                _topNode.flipX = _booleanArray.get(0);
                _topNode.flipY = _booleanArray.get(1);
            }
        }
    }


    private void finishedFloatArray()
    {
        // Node property names are checked before joint names and body states. This works because
        // finishing any array clears both names.
        if(_nodePropertyName != null && _nodePropertyName.equals("position"))
        {
            if(_floatArray.size() >= 2)
            {
                _topNode.x = _floatArray.get(0);
                _topNode.y = _floatArray.get(1);
            }
            // Five entries also carry origin and types. For example, [10, 20, 1, 0, 2] gives x 10,
            // y 20, origin 1, typeX 0 and typeY 2. A type of 1 would also be stored as 0.
            if(_floatArray.size() >= 5)
            {
                // Position type is about origin of reference
                _topNode.positionOrigin = (int) _floatArray.get(2).floatValue();
                _topNode.positionTypeX = (int) _floatArray.get(3).floatValue() == 2 ? 2 : 0;
                _topNode.positionTypeY = (int) _floatArray.get(4).floatValue() == 2 ? 2 : 0;
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("anchorPoint"))
        {
            if(_floatArray.size() >= 2)
            {
                _topNode.anchorX = _floatArray.get(0);
                _topNode.anchorY = _floatArray.get(1);

            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("contentSize"))
        {
            if(_floatArray.size() >= 2)
            {
                _topNode.width = _floatArray.get(0);
                _topNode.height = _floatArray.get(1);

            }
            // Four entries carry the size types. As with position, only 2 stays relative and every
            // other value becomes 0.
            if(_floatArray.size() >= 4)
            {
                _topNode.sizeTypeWidth = (int) _floatArray.get(2).floatValue() == 2 ? 2 : 0;
                _topNode.sizeTypeHeight = (int) _floatArray.get(3).floatValue() == 2 ? 2 : 0;
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("scale"))
        {
            if(_floatArray.size() >= 2)
            {
                _topNode.scaleX = _floatArray.get(0);
                _topNode.scaleY = _floatArray.get(1);

            }
        }
        else if(_nodePropertyName != null && (_nodePropertyName.equals("color") || _nodePropertyName.equals("fontColor")))
        {
            if(_floatArray.size() >= 4)
            {
                _topNode.colorR = _floatArray.get(0);
                _topNode.colorG = _floatArray.get(1);
                _topNode.colorB = _floatArray.get(2);
                _topNode.colorA = _floatArray.get(3);

            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("outlineColor"))
        {
            if(_floatArray.size() >= 4)
            {
                _topNode.outlineColorR = _floatArray.get(0);
                _topNode.outlineColorG = _floatArray.get(1);
                _topNode.outlineColorB = _floatArray.get(2);
                _topNode.outlineColorA = _floatArray.get(3);

            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("fontSize"))
        {
            if(_floatArray.size() >= 1)
            {
                // Truncated toward zero, so 18.6 becomes 18. The same applies to outlineWidth.
                _topNode.fontSize = (int) _floatArray.get(0).floatValue();
            }
        }
        else if(_nodePropertyName != null && _nodePropertyName.equals("outlineWidth"))
        {
            if(_floatArray.size() >= 1)
            {
                _topNode.outlineSize = (int) _floatArray.get(0).floatValue();
            }
        }
        else if(_jointPropertyName != null && _jointPropertyName.equals("position"))
        {
            if(_floatArray.size() >= 2)
            {
                _joint.x = _floatArray.get(0);
                _joint.y = _floatArray.get(1);

            }
        }
        else if(_jointPropertyName != null && _jointPropertyName.equals("anchorA"))
        {
            if(_floatArray.size() >= 2)
            {
                _joint.anchorAX = _floatArray.get(0);
                _joint.anchorAY = _floatArray.get(1);

            }
        }
        else if(_jointPropertyName != null && _jointPropertyName.equals("anchorB"))
        {
            if(_floatArray.size() >= 2)
            {
                _joint.anchorBX = _floatArray.get(0);
                _joint.anchorBY = _floatArray.get(1);

            }
        }
        else if(_jointPropertyName != null && _jointPropertyName.equals("restLength"))
        {
            if(_floatArray.size() >= 2)
            {
                // second element values: 0 == false, 1 == true
                if(_floatArray.get(1)==1)
                {
                    _joint.restLength = _floatArray.get(0);
                    _joint.restLengthEnabled = true;
                }
            }
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY_POINTS_ARRAY)
        {
            // Each inner array of points is one vertex, x then y, in pixels.
            if(_floatArray.size() >= 2)
            {
                if(_topNode.body.points == null)
                {
                    _topNode.body.points = new ArrayList<Vector2>();
                }
                _topNode.body.points.add(new Vector2(_floatArray.get(0), _floatArray.get(1)));
            }
        }
        else if(_state == ReaderState.NODE_PHYSICS_BODY_POLYGON_POINTS_ARRAY)
        {
            if(_floatArray.size() >= 2)
            {
                // Appends to the polygon opened most recently by elementStarted.
                _topNode.body.polygons.get(_topNode.body.polygons.size()-1).add(new Vector2(_floatArray.get(0), _floatArray.get(1)));
            }
        }
    }

    private void enterState (ReaderState state)
    {
        // Besides setting the state, this does the setup a few states need on entry.
        _state = state;

        // When we receive dict then instantiate a node and link it to
        // parent if existing (top node)
        if(state==ReaderState.NODE_GRAPH)
        {
            NodeTemplate parentNode = _topNode;
            _topNode =  new NodeTemplate();
            // The node dict's keys sit one level below the dict: a dict at depth 5 gives a node
            // depth of 6.
            _topNode.depth = _depth+1; // New node depth is going to be current depth+1
            _topNode.parent = parentNode;
            // The first node created in a parse is the tree root. clearData resets it to null for
            // each file.
            if(_nodeObject.topNode==null) // TOP node in ccb file is also the top node in our object
                _nodeObject.topNode = _topNode;
            if(parentNode!=null)
            {
                if(parentNode.children==null)
                    parentNode.children = new ArrayList<NodeTemplate>();
                parentNode.children.add(_topNode);
            }
        }
        else if(state==ReaderState.SINGLE_VALUE_ELEMENT)
        {
            _readString = true;
        }

        else if(state==ReaderState.NODE_PHYSICS_BODY)
        {
            // Body keys that follow need a template to write into, so one is created as soon as
            // the body dict opens.
            _topNode.body = new BodyTemplate();
        }
    }

    private void log (String string)
    {
        Logger.log(string);
    }

    private void depthLog(String string)
    {
        // Indents by the current depth: at depth 3 the message is preceded by three spaces.
        Logger.log((new String(new char[_depth])).replace('\0', ' ')+string);
    }

    private String lastPathComponent(String input)
    {
        // Splits on slashes and keeps the last piece: a/b/c.png gives c.png, and a name without a
        // slash is returned whole.
        String[] components = input.split("\\/");
        return components[components.length-1];
    }

    private String removeExtension(String input)
    {
        // Returns the piece before the last dot: c.png gives c, but a.b.png gives only b. A name
        // without a dot is returned whole.
        String[] components = input.split("\\.");
        if(components.length>1)
            return components[components.length-2];
        else
            return components[components.length-1];
    }


}
