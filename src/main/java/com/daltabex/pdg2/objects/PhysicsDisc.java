/*
 * Gives a physics sprite the flight and landing behaviour of a thrown disc. Each fixed step it
 * applies wind-based drag and lift, reports when the disc leaves the scene, pushes it out of
 * ground tiles, and runs two settle checks. setParentScene must run first: it caches the parent as
 * a GameScene, WeatherController and GameStateController wherever the parent implements them, and
 * derives the scene width in meters. fixedUpdate reads _gameScene for the pixel scale without a
 * null check, so it needs a GameScene parent.
 */
package com.daltabex.pdg2.objects;

import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.gamescenes.GameScene;
import com.daltabex.pdg2.gamescenes.GameStateController;
import com.daltabex.pdg2.gamescenes.WeatherController;
import com.daltabex.pdg2.map.Tile;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.typeobjects.DiscInstance;

public class PhysicsDisc extends PhysicsSprite {

	private GameScene _gameScene;
	protected float _sceneWidth;
	protected WeatherController _weather;
	protected GameStateController _game;

	public int playerNumber = 0;
	public DiscInstance disc;
	public PhysicsSprite currentTree;
	public int treeObAreaCount, treeReposAreaCount;

	// For determining if the disc has settled.
	private float stopWaitTime = 1.0f, stopTimer = stopWaitTime;
	private float stopMaxDistSq = 0.25f, stopThresholdSq = 0.25f;
	private Vector2 previousPosition = new Vector2();

	private float stopWaitTimeLargeArea = 3.0f, stopTimerLargeArea = stopWaitTimeLargeArea;
	private float stopMaxDistSqLargeArea = 4.0f, stopThresholdSqLargeArea = 4.0f;
	private Vector2 previousPositionLargeArea = new Vector2();

	@Override
	public void setParentScene(Scene parent) {
		super.setParentScene(parent);
		
		if ( parent instanceof GameScene )
		{
			_gameScene = (GameScene)parent;
			// Map width in tiles times tile width in pixels, divided by pixels per meter; for
			// example 100 tiles × 32 px / 32 gives 100 m.
			_sceneWidth = _gameScene.getMap().getWidth() * _gameScene.getMap().getTileWidth() / _gameScene.getPixelsToMetersScale();
		}
		
		if ( parent instanceof WeatherController ) {
			_weather = (WeatherController)parent;
		}

		if ( parent instanceof GameStateController ) {
			_game = (GameStateController)parent;
		}
	}

	public boolean enabled = true;

	@Override
	public void fixedUpdate(float stepSize) {
		super.fixedUpdate(stepSize);

		if ( _weather != null ) {
			applyWind();
		}

		if ( enabled )
		{
			float x = getX();
			float y = getY();
			if ( _game != null )
			{
				// Only the left, right and bottom edges are tested; a disc can go any height above
				// the scene.
				if ( x < 0.0f || x > _sceneWidth || y < 0.0f )
				_game.discOutOfBounds(this);
			}

			float pixelsToMeters = _gameScene.getPixelsToMetersScale();
			float testX = x * pixelsToMeters;
			float testY = y * pixelsToMeters;

			// Push the disc up onto the top edge of any ground tile it is inside.
			while( _gameScene != null && _gameScene.getMap().isPointInsideGround(testX, testY) )
			{
				// Integer division of the pixel point gives tile indices; the point is truncated
				// to whole pixels first.
				int tileX = ((int)testX) / _gameScene.getMap().getTileWidth();
				int tileY = ((int)testY) / _gameScene.getMap().getTileHeight();

				Tile currentTile = _gameScene.getMap().tileAt(tileX, tileY);
				float highpos = currentTile.getType().getTopEdgeHeight(_gameScene.getMap());

				// New y is the tile's base pixel plus its top-edge height plus 1 px, converted
				// back to meters; for example tileY 3, height 32, edge 10 gives 107 px, or 3.34 m
				// at 32 px/m. The loop repeats if that point is still inside ground, such as in a
				// stacked tile.
				this.setPosition(x, (highpos + tileY * _gameScene.getMap().getTileHeight() + 1.0f) / pixelsToMeters);
				// Moves the physics body to the sprite's new position.
				resetBodyPosition();

				testY = getY() * pixelsToMeters;
			}

			// Check if we need to send stopped disc signal.
			Vector2 pos = new Vector2(x, y);
			float distSq = previousPosition.dst2(pos);

			// Beyond 0.5 m from the anchor, the anchor moves to the current position and no
			// countdown happens on this step.
			if ( distSq > stopMaxDistSq ) {
				previousPosition = pos;
			} else {
				float velocitySq = this.getBody().getLinearVelocity().len2();
				// Below 0.5 m/s the timer counts down; at 1/60 s steps, about 60 slow steps
				// trigger discStopped, and because the timer is not reset it fires again on each
				// later slow step.
				if ( velocitySq < stopThresholdSq ) {
					stopTimer -= stepSize;
					if ( stopTimer < 0.0f )
						_game.discStopped(this);
				} else {
					// Any faster step restores the full one-second wait.
					if ( stopTimer < stopWaitTime )
						stopTimer = stopWaitTime;
				}
			}

			// Large-area stop check.
			distSq = previousPositionLargeArea.dst2(pos);
			// The same check over a 2 m radius, a 2 m/s speed limit and a 3 s wait, so slow
			// creeping that keeps leaving the small area can still count as stopped.
			if ( distSq > stopMaxDistSqLargeArea ) {
				previousPositionLargeArea = pos;
			} else {
				float velocitySq = this.getBody().getLinearVelocity().len2();
				if ( velocitySq < stopThresholdSqLargeArea ) {
					stopTimerLargeArea -= stepSize;
					if ( stopTimerLargeArea < 0.0f ) {
						Logger.log("Large stop!");
						_game.discStopped(this);
					}
				} else {
					if ( stopTimerLargeArea < stopWaitTimeLargeArea )
						stopTimerLargeArea = stopWaitTimeLargeArea;
				}
			}
		}
	}

	private void applyWind()
	{
		// Check Wind.
		Vector2 wind = _weather.getWind().cpy();
		// Only horizontal wind affects the disc.
		wind.y = 0;

		float windMultiplier = disc.getValueFor(DiscInstance.AttributeName.WIND_MULTIPLIER);

		// Calculate *APPARENT* velocity, based on wind.
		Vector2 velocityVector = _body.getLinearVelocity().sub(wind.scl(windMultiplier));
		float velocity = velocityVector.len();

		if ( Math.abs(velocity) < 0.0001f ) {
			// Skip calculation if there is no apparent movement.
			return;
		}

		float angle = _body.getAngle();

		// The disc's facing axis and its perpendicular, the facing axis rotated by −90°.
		Vector2 directionUnit = new Vector2(MathUtils.cos(angle), MathUtils.sin(angle));
		float halfPi = (float)Math.PI / 2.0f;
		Vector2 upUnit = new Vector2(MathUtils.cos(angle - halfPi), MathUtils.sin(angle - halfPi));

		float linearVelocity = velocityVector.dot(directionUnit);
		float lateralVelocity = velocityVector.dot(upUnit);

		float velocityRatio = linearVelocity / velocity;
		float lateralVelocityRatio = lateralVelocity / velocity;

		float dragCoefficient = disc.getValueFor(DiscInstance.AttributeName.DRAG_COEFFICIENT);
		float lift = disc.getValueFor(DiscInstance.AttributeName.LIFT);

		float dragCoefficientBottom = 0.7f;
		float mass = disc.getMass();
		// Quadratic drag against the motion along each axis, divided by mass; with drag 1, speed
		// 10 and mass 0.2, the force is 0.005·1·100/0.2 = 2.5 against the motion. The lateral axis
		// uses a fixed coefficient of 0.7.
		float windResForce = 0.005f * dragCoefficient * linearVelocity * linearVelocity * -Math.signum(linearVelocity) * 1.0f / mass;
		float windResForceBottom = 0.005f * dragCoefficientBottom * lateralVelocity * lateralVelocity * -Math.signum(lateralVelocity) * 1.0f / mass;

		_body.applyForceToCenter(directionUnit.scl(windResForce), true);
		// A copy is scaled here, so upUnit stays a unit vector for the lift force below.
		_body.applyForceToCenter(upUnit.cpy().scl(windResForceBottom), true);

		// Throw force lift
		float liftForce = 0.1f * Math.abs(velocityRatio) * lift * linearVelocity * linearVelocity;
		_body.applyForceToCenter(upUnit.scl(liftForce), true);
	}
}
