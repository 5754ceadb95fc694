package com.daltabex.pdg2.objects;

import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.scene.SceneDirector;

/**
 * Plays a list of atlas frame names by swapping the region of one reused PhysicsSprite, rather
 * than creating a sprite per frame.
 */
public class FrameAnimation {

    private String[] _frameNames;

    private float _timeBetweenFrames;

    private boolean _looping;

    private boolean _flip;

    private Vector2 _anchorPoint;

    private SceneDirector _director;

    private int _currentFrameIndex;

    private PhysicsSprite _currentFrame;

    private float _timePassed;

    private boolean _stopped;

    public FrameAnimation(String[] frames, float timeBetween, boolean looping, boolean flip, Vector2 anchorPoint, SceneDirector director) {
        _frameNames = frames;
        _timeBetweenFrames = timeBetween;
        _looping = looping;
        _flip = flip;
        _anchorPoint = anchorPoint;
        _director = director;
        _currentFrameIndex = 0;
        // The first frame is shown straight away, so frames must hold at least one name.
        _currentFrame = new PhysicsSprite(_director.getAtlasManager().findRegion(_frameNames[_currentFrameIndex]));
        // The anchor stays across setRegion, so it is set once here, mirrored horizontally when
        // flipped. The flip is lost with each new region and is applied again on every frame.
        _currentFrame.setAnchorPoint(_flip ? 1.0f - _anchorPoint.x : _anchorPoint.x, _anchorPoint.y);
        if (_flip) _currentFrame.flip(true, false);
        _timePassed = 0.0f;
        _stopped = false;
    }

    public void setTimeBetweenFrames(float time) {
        _timeBetweenFrames = time;
    }

    public void update(float dt) {
        if (!_stopped) {
            _timePassed += dt;
            // At most one frame advances per update, however large dt is. Leftover time is dropped
            // because _timePassed resets to zero.
            if (_timePassed >= _timeBetweenFrames) {
                ++_currentFrameIndex;
                if (_currentFrameIndex >= _frameNames.length) {
                    if (!_looping) {
                        // Once stopped, update does nothing more, and no method shown restarts the
                        // animation.
                        _stopped = true;
                        // stay on the last frame
                        _currentFrameIndex = _frameNames.length - 1;
                    } else {
                        _currentFrameIndex = 0;
                    }
                }
                _currentFrame.setRegion(_director.getAtlasManager().findRegion(_frameNames[_currentFrameIndex]));
                _timePassed = 0.0f;
                // The new region is unflipped, so the flip is applied again. The mirrored anchor
                // turns (0.2, 0.3) into (0.8, 0.3).
                if (_flip) {
                    // flip horizontal
                    _currentFrame.flip(true, false);

                    // If we are flipped, we need a different anchor point
                    _currentFrame.setAnchorPoint(1.0f - _anchorPoint.x, _anchorPoint.y);
                }
            }
        }
    }

    public PhysicsSprite getCurrentFrame() {
        return _currentFrame;
    }
}
