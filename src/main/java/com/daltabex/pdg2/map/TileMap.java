/*
 * Holds a rectangular grid of tiles, a list of map objects and a set of per-tile side flags, and
 * answers geometry queries on them in world units. Tiles are stored row by row with y growing
 * upward, and world coordinates map to tiles by dividing by the tile width and height. The map can
 * be copied, resized, placed into a physics scene, and packed to or from a compact bit stream
 * (Base64 for link strings). serialize and deserialize must keep the same field order and bit
 * widths.
 */
package com.daltabex.pdg2.map;

import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;
import com.daltabex.pdg2.serialization.SerializedData;
import com.daltabex.pdg2.utils.Base64;
import com.daltabex.pdg2.utils.Constants;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class TileMap implements IBinarySerializable {

	private String _name;
	private String _nameKey;
	private float _groundFriction;

	private int _width;
	private int _height;
	/**
	 * Row-major storage: the tile at (x, y) lives at index _width * y + x, and null means an empty
	 * cell.
	 */
	private Tile[] _tiles;
	private int _defaultPar;

	/**
	 * Tile size in world units, used for every tile/world conversion; serialized in 6 bits, so
	 * values above 63 do not survive a round trip.
	 */
	private int _tileWidth;
	private int _tileHeight;

	private ArrayList<MapObject> _mapObjects;

	/**
	 * Created lazily by setObTile or deserialize and may stay null, so every reader checks for
	 * null first.
	 */
	private HashSet<TilePosition> _obTiles;

	/**
	 * Equality and hash use only x and y, so the left and right flags are payload that a HashSet
	 * lookup ignores.
	 */
	private class TilePosition {
		public TilePosition(int x, int y) {
			this.x = x;
			this.y = y;
			left = true;
			right = true;
		}

		public TilePosition(int x, int y, boolean left, boolean right) {
			this.x = x;
			this.y = y;
			this.left = left;
			this.right = right;
		}

		int x, y;
		boolean left, right;

		@Override
		public int hashCode() {
			// Distinct for y below 10000; since serialized y has only 6 bits, the hash spreads the
			// positions well.
			return x * 10000 + y;
		}

		@Override
		public boolean equals(Object o) {
			if (o instanceof TilePosition) {
				TilePosition tp = (TilePosition) o;
				return x == tp.x && y == tp.y;
			}
			return false;
		}
	}

	/**
	 * Leaves _tiles null and the size at zero; deserialize allocates the grid after reading the
	 * dimensions.
	 */
	public TileMap() {
		_mapObjects = new ArrayList<MapObject>();
		_groundFriction = 2.f;
		_defaultPar = 3;
		_tileWidth = 50;
		_tileHeight = 50;
	}

	public TileMap(int width, int height) {
		this();
		this._width = width;
		this._height = height;
		_tiles = new Tile[_width * _height];
	}

	public Tile tileAt(int x, int y) {
		final int index = _width * y + x;
		if (x < 0 || y < 0 || x >= _width || y >= _height)
			return null;
		return _tiles[index];
	}

	public Tile tileAtWorldPosition(float x, float y) {
		final int tileX = (int) x / _tileWidth;
		final int tileY = (int) y / _tileHeight;
		return tileAt(tileX, tileY);
	}

	public void setTile(int x, int y, Tile tile) {
		final int index = _width * y + x;
		if (index < 0 || x >= _width || y >= _height) {
			Logger.logError("Cannot set tile at " + x + ", " + y
					+ ": coordinates outside map");
		} else {
			if (tile != null) {
				tile.x = x;
				tile.y = y;
			}
			_tiles[index] = tile;
		}
	}

	public void setObTile(int x, int y, boolean ob) {
		setObTile(x, y, ob, ob);
	}

	/**
	 * Clearing both sides removes the entry. Otherwise the old entry is removed before adding,
	 * because HashSet.add keeps an existing equal element and would not replace its flags.
	 */
	public void setObTile(int x, int y, boolean left, boolean right) {
		if (!left && !right) {
			if (_obTiles != null) {
				TilePosition tp = new TilePosition(x, y);
				if (_obTiles.contains(tp)) {
					_obTiles.remove(tp);
				}
			}
		} else {
			if (_obTiles == null) {
				_obTiles = new HashSet<TilePosition>();
			}
			TilePosition tp = new TilePosition(x, y, left, right);
			if (_obTiles.contains(tp)) {
				_obTiles.remove(tp);
			}
			_obTiles.add(tp);
		}
	}

	/**
	 * A negative side asks about the left flag and a positive side about the right flag. Zero, or
	 * an unmarked tile, returns false.
	 */
	public boolean isTileOb(int x, int y, int side) {
		boolean result = false;
		if (_obTiles != null) {
			TilePosition tp = new TilePosition(x, y);
			if (_obTiles.contains(tp)) {
				for (TilePosition _tp : _obTiles) {
					if (_tp.equals(tp)) {
						Logger.log("Tile ob left: " + _tp.left + " right: "
								+ _tp.right);
						if (side < 0 && _tp.left)
							return true;
						if (side > 0 && _tp.right)
							return true;
					}
				}
			}
		}
		return result;
	}

	public boolean isPointOb(float x, float y) {
		final int tileX = (int) x / _tileWidth;
		final int tileY = (int) y / _tileHeight;

		// The cast applies to x before the modulo. With 50-wide tiles, x = 120 gives tileX 2 and
		// offset 20; 20 < 25 picks the left side (-1).
		final int offTileX = (int) x % _tileWidth;

		// Find out side based on what side of tile the coordinate is on
		int side = (offTileX < _tileWidth / 2) ? -1 : 1;

		return isTileOb(tileX, tileY, side);
	}

	public boolean isPointInsideGround(float x, float y) {
		final int tileX = (int) x / _tileWidth;
		final int tileY = (int) y / _tileHeight;

		final Tile tile = tileAt(tileX, tileY);
		if (tile == null) {
			return false;
		}

		if (tile.getType().polygon == null) {
			return false;
		}

		// Converts to coordinates local to the tile, because the tile type's polygon is tested in
		// the tile's own space.
		float testx = x - (_tileWidth * tileX);
		float testy = y - (_tileHeight * tileY);
		boolean c = false;
		Vector2[] vertx = tile.getType().polygon;
		final int nvert = vertx.length;

		// Even-odd ray test: each polygon edge that straddles testy and crosses to the right of
		// testx toggles c. An odd number of crossings means the point is inside.
		for (int i = 0, j = nvert - 1; i < nvert; j = i++) {
			if (((vertx[i].y >= testy) != (vertx[j].y >= testy))
					&& (testx < (vertx[j].x - vertx[i].x) * (testy - vertx[i].y)
							/ (vertx[j].y - vertx[i].y) + vertx[i].x))
				c = !c;
		}

		return c;
	}

	/**
	 * An object on an empty cell is centred in that cell. On a tile, it sits horizontally centred
	 * at the height the tile type reports for its top edge.
	 */
	public Vector2 mapObjectPosition(MapObject mapObject) {
		Vector2 position = new Vector2();

		Tile tile = tileAt(mapObject.tileX, mapObject.tileY);
		if (tile == null) {
			position.x = (mapObject.tileX * _tileWidth) + _tileWidth / 2.f;
			position.y = (mapObject.tileY * _tileHeight) + _tileHeight / 2.f;
		} else {
			position.x = (tile.x * _tileWidth) + _tileWidth / 2.f;
			position.y = (tile.y * _tileHeight)
					+ tile.getType().getTopEdgeHeight(this);
		}

		return position;
	}

	public PhysicsSprite addMapObjectToScene(MapObject mapObject,
			PhysicsScene scene) {
		PhysicsSprite sprite = scene.getDirector()
				.getCCBReader()
				.readFile("objects/" + mapObject.fileName() + ".ccb");

		Vector2 pos = mapObjectPosition(mapObject);
		// Divides the world position by the scene's pixels-to-meters scale before handing it to
		// the sprite.
		sprite.setPosition(pos.x / scene.getPixelsToMetersScale(),
				pos.y / scene.getPixelsToMetersScale());
		sprite.setZOrder(Constants.ZINDEX_STAGE_OBJECT);
		scene.addObject(sprite);
		return sprite;
	}

	public void addMapObject(MapObject mapObject) {
		_mapObjects.add(mapObject);
	}

	public void addMapObjectsToScene(PhysicsScene scene) {
		for (MapObject mapObject : _mapObjects) {
			addMapObjectToScene(mapObject, scene);
		}
	}

	public int getWidth() {
		return _width;
	}

	public int getHeight() {
		return _height;
	}

	public int getTileWidth() {
		return _tileWidth;
	}

	public int getTileHeight() {
		return _tileHeight;
	}

	public String getName() {
		return _name;
	}

	public void setName(String name) {
		_name = name;
	}

	public String getNameKey() {
		return _nameKey;
	}

	public void setNameKey(String nameKey) {
		_nameKey = nameKey;
	}

	public int getDefaultPar() {
		return _defaultPar;
	}

	public float getGroundFriction() {
		return _groundFriction;
	}

	public void setDefaultPar(int defaultPar) {
		this._defaultPar = defaultPar;
	}

	public ArrayList<MapObject> getMapObjects() {
		return _mapObjects;
	}

	/**
	 * With no start object the origin is used. For example, a basket at (3, 4) gives dx 3 and dy
	 * 4, so the result is 5; non-integer lengths are truncated.
	 */
	public int getDistanceFromStartToBasket() {
		MapObject basket = null;
		MapObject start = null;
		for (MapObject o : _mapObjects) {
			if (o.type == MapObject.Type.BASKET)
				basket = o;
			else if (o.type == MapObject.Type.START_POSITION)
				start = o;
		}

		// Pythagorean
		int dx = basket.tileX - (start != null ? start.tileX : 0);
		int dy = basket.tileY - (start != null ? start.tileY : 0);
		return (int) Math.sqrt((dx * dx) + (dy * dy));
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// Rows are printed from the highest y down, so the text reads top to bottom, with '.' for
		// empty cells.
		for (int y = _height - 1; y >= 0; y--) {
			for (int x = 0; x < _width; x++) {
				Tile t = tileAt(x, y);
				if (t == null) {
					builder.append(".");
				} else {
					builder.append(t.getType().mapCharacter);
				}
			}
			builder.append('\n');
		}
		return builder.toString();
	}

	/**
	 * Packs the map with serialize and Base64-encodes the resulting bytes; generateFromFileString
	 * performs the reverse.
	 */
	public String linkString() {
		BinarySerializer serializer = new BinarySerializer();
		serializer.startSerializing();
		serialize(serializer);
		SerializedData sd = serializer.finalizeSerializing();
		return Base64.encode(sd.getData(), false);
	}

	public static TileMap generateFromFileString(String fileString) {
		SerializedData sd = new SerializedData(Base64.decode(fileString));
		BinarySerializer serializer = new BinarySerializer();
		serializer.startDeserializingWith(sd);

		TileMap map = new TileMap();
		map.deserialize(serializer);
		serializer.getToNextByte();
		return map;
	}

	/**
	 * Builds new Tile and MapObject instances, so the copy shares no tiles or objects with this
	 * map; the copy's _obTiles stays null when this map has none.
	 */
	public TileMap copy() {
		TileMap copy = new TileMap(_width, _height);
		copy._defaultPar = _defaultPar;
		copy._name = _name;
		copy._nameKey = _nameKey;
		copy._groundFriction = _groundFriction;
		copy._tileWidth = _tileWidth;
		copy._tileHeight = _tileHeight;

		for (int i = 0; i < _tiles.length; i++) {
			if (_tiles[i] != null) {
				Tile t = _tiles[i];
				// setTile stamps x and y on the fresh tile, so the copy's tiles know their own
				// cell.
				copy.setTile(t.x, t.y, new Tile(t.getType()));
			}
		}

		for (MapObject o : _mapObjects) {
			MapObject c = new MapObject(o);
			copy._mapObjects.add(c);
		}

		if (_obTiles != null && !_obTiles.isEmpty()) {
			copy._obTiles = new HashSet<TilePosition>();
			for (TilePosition tp : _obTiles) {
				TilePosition n = new TilePosition(tp.x, tp.y, tp.left, tp.right);
				copy._obTiles.add(n);
			}
		}
		return copy;
	}

	public TileMap resizedCopy(int width, int height) {
		TileMap copy = new TileMap(width, height);
		copy._defaultPar = _defaultPar;
		copy._name = _name;
		copy._nameKey = _nameKey;
		copy._groundFriction = _groundFriction;
		copy._tileWidth = _tileWidth;
		copy._tileHeight = _tileHeight;

		// Loops over the new size. tileAt returns null past the old bounds, so growing leaves
		// empty cells and shrinking drops the cut-off tiles.
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Tile t = tileAt(x, y);
				if (t != null) {
					copy.setTile(t.x, t.y, new Tile(t.getType()));
				}
			}
		}

		for (MapObject o : _mapObjects) {
			// Objects and flags are kept only when they lie inside the new width and height.
			if (o.tileX < width && o.tileY < height) {
				MapObject c = new MapObject(o);
				copy._mapObjects.add(c);
			}
		}

		if (_obTiles != null && !_obTiles.isEmpty()) {
			copy._obTiles = new HashSet<TilePosition>();
			for (TilePosition tp : _obTiles) {
				if (tp.x < width && tp.y < height) {
					TilePosition n = new TilePosition(tp.x, tp.y, tp.left,
							tp.right);
					copy._obTiles.add(n);
				}
			}
		}

		return copy;
	}

	/**
	 * Resizes in place, keeping the same Tile instances, and returns the objects that fell outside
	 * the new bounds.
	 */
	public Set<MapObject> resize(int width, int height) {
		final TileMap copy = new TileMap(width, height);

		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Tile t = tileAt(x, y);
				if (t != null) {
					copy.setTile(t.x, t.y, t);
				}
			}
		}

		// Swapped in only after the loop, since tileAt reads the old _width and _tiles while the
		// new grid is filled.
		_tiles = copy._tiles;
		_width = width;
		_height = height;

		Set<MapObject> removedObjects = new HashSet<MapObject>();
		// Walks backwards so removing an element does not shift entries that have not been visited
		// yet.
		for (int i = _mapObjects.size() - 1; i >= 0; i--) {
			MapObject o = _mapObjects.get(i);
			if (o.tileX >= width || o.tileY >= height) {
				removedObjects.add(o);
				_mapObjects.remove(o);
			}
		}

		return removedObjects;
	}

	// Bit length of a run-length element: 1 mode bit, 1 tile bit and the count
	static final int compressionElementLength = 8;

	@Override
	public void serialize(BinarySerializer serializer) {
		// Layout: 4-bit version 0, name, par in 5 bits, width in 8 bits, height in 6 bits, then
		// occupancy of each cell in index order, storing only empty versus filled.
		serializer.addUnsignedDataBits(0, 4);
		serializer.addCompressedString(_name);
		serializer.addUnsignedDataBits(_defaultPar, 5);

		serializer.addUnsignedDataBits(_width, 8);
		serializer.addUnsignedDataBits(_height, 6);

		// 2^6 - 1 = 63, the largest count the 6-bit field can hold.
		int compressionElementTileCount = (int) Math.pow(2,
				compressionElementLength - 2) - 1;
		// Each step writes one 8-bit element. For example, 20 empty cells in a row become 1, 0,
		// 010100. A shorter run instead writes 0 and then one bit for each of the next 7 cells,
		// whatever they hold; near the end it writes fewer bits.
		for (int i = 0; i < _tiles.length;) {
			boolean tile = (_tiles[i] != null);
			int sameTilesCount = 1;
			for (int j = i + 1; j < _tiles.length
					&& sameTilesCount <= compressionElementTileCount - 1
					&& (_tiles[j] != null) == tile; j++, sameTilesCount++)
				;

			if (sameTilesCount > compressionElementLength - 1) {
				// A run of equal tiles fits in a single 8 bit element
				serializer.addUnsignedDataBits(1, 1);
				serializer.addUnsignedDataBits(tile ? 1 : 0, 1);
				serializer.addUnsignedDataBits(sameTilesCount,
						compressionElementLength - 2);
				i += sameTilesCount;
			} else {
				// A leading "0" bit marks an uncompressed element, followed
				// by one bit per tile
				serializer.addUnsignedDataBits(0, 1);

				int tiles = 0;
				for (int j = i; j < _tiles.length
						&& tiles < compressionElementLength - 1; j++, tiles++) {
					serializer.addUnsignedDataBits(_tiles[j] != null ? 1 : 0, 1);
				}
				i += tiles;
			}
		}

		// Add map objects

		MapObject start = null;
		MapObject basket = null;
		for (MapObject o : _mapObjects) {
			if (o.type == MapObject.Type.BASKET)
				basket = o;
			else if (o.type == MapObject.Type.START_POSITION)
				start = o;
		}
		// Start and basket are written first at fixed positions, so they need no type field.
		serializer.addUnsignedDataBits(start.tileX, 8);
		serializer.addUnsignedDataBits(start.tileY, 6);

		serializer.addUnsignedDataBits(basket.tileX, 8);
		serializer.addUnsignedDataBits(basket.tileY, 6);

		// The count excludes the start and basket entries; each remaining object takes a 6-bit
		// type ordinal plus 8-bit x and 6-bit y.
		serializer.addUnsignedDataBits(_mapObjects.size() - 2, 8);
		for (MapObject o : _mapObjects) {
			if (o.type == MapObject.Type.BASKET)
				continue;
			else if (o.type == MapObject.Type.START_POSITION)
				continue;

			serializer.addUnsignedDataBits(o.type.ordinal(), 6);
			serializer.addUnsignedDataBits(o.tileX, 8);
			serializer.addUnsignedDataBits(o.tileY, 6);
		}

		serializer.addFloat(_groundFriction);
		serializer.addUnsignedDataBits(_tileWidth, 6);
		serializer.addUnsignedDataBits(_tileHeight, 6);

		// A single flag bit lets maps without side flags skip the 10-bit count.
		boolean obTilesExist = _obTiles != null && _obTiles.size() > 0;
		serializer.addBoolean(obTilesExist);
		if (obTilesExist) {
			serializer.addUnsignedDataBits(_obTiles.size(), 10);
			for (TilePosition tp : _obTiles) {
				serializer.addUnsignedDataBits(tp.x, 8);
				serializer.addUnsignedDataBits(tp.y, 6);
				serializer.addBoolean(tp.left);
				serializer.addBoolean(tp.right);
			}
		}
	}

	@Override
	public IBinarySerializable deserialize(BinarySerializer serializer) {
		// Map format version, not checked
		serializer.getUnsignedDataBits(4);

		_name = serializer.getCompressedString();
		_defaultPar = serializer.getUnsignedDataBits(5);

		// The grid is allocated here, so the map's earlier tiles are replaced; map objects are
		// appended to the existing list.
		_width = serializer.getUnsignedDataBits(8);
		_height = serializer.getUnsignedDataBits(6);
		_tiles = new Tile[_width * _height];
		// The char grid is indexed [x][row from top], so a cell with y = 0 goes into the last
		// column of each x array.
		char[][] map = new char[_width][_height];
		// Read in map characters

		for (int count = 0; count < _width * _height;) {
			// Mirrors the writer: a 1 bit starts a run of one value with a 6-bit count, and a 0
			// bit starts up to 7 single-cell bits.
			boolean compressed = serializer.getUnsignedDataBits(1) == 1;
			if (compressed) {
				char c = (serializer.getUnsignedDataBits(1) == 1) ? 'X' : '.';
				int tiles = serializer.getUnsignedDataBits(6);
				// Cells past the grid end are not written, but count still advances by the full
				// run, which ends the outer loop.
				for (int i = 0; i < tiles && count + i < _width * _height; i++) {
					int x = (i + count) % _width;
					int y = (i + count) / _width;
					map[x][_height - y - 1] = c;
				}
				count += tiles;
			} else {
				int i = 0;
				for (; i < compressionElementLength - 1
						&& count + i < _width * _height; i++) {
					int c = (serializer.getUnsignedDataBits(1) == 1) ? 'X' : '.';
					int x = (i + count) % _width;
					int y = (i + count) / _width;
					map[x][_height - y - 1] = (char) c;
				}
				count += i;
			}
		}

		// The grid holds only 'X' and '.' at this point. Each non-'.' character present after
		// convertToDetailedMap is then looked up in the TileType dictionary.
		TileMapLoader.convertToDetailedMap(map);

		// Flips rows back so that tile y = 0 comes from the bottom row of the char grid.
		for (int y = 0; y < _height; y++) {
			for (int x = 0; x < _width; x++) {
				char c = map[x][_height - 1 - y];
				if (c != '.') {
					TileType type = TileType.getTileTypeDictionary().get("" + c);
					Tile tile = new Tile(type);
					setTile(x, y, tile);
				}
			}
		}

		// Parse map objects
		int tileX, tileY;

		// Read in the same order as written: start, basket, then the counted remaining objects.
		tileX = serializer.getUnsignedDataBits(8);
		tileY = serializer.getUnsignedDataBits(6);
		addMapObject(new MapObject(MapObject.Type.START_POSITION, tileX, tileY));

		tileX = serializer.getUnsignedDataBits(8);
		tileY = serializer.getUnsignedDataBits(6);
		addMapObject(new MapObject(MapObject.Type.BASKET, tileX, tileY));

		int objectCount = serializer.getUnsignedDataBits(8);
		for (int i = 0; i < objectCount; i++) {
			int type = serializer.getUnsignedDataBits(6);
			tileX = serializer.getUnsignedDataBits(8);
			tileY = serializer.getUnsignedDataBits(6);
			// An unknown ordinal is logged and skipped after its x and y bits are consumed, so the
			// stream stays in step.
			if (type >= MapObject.Type.values().length) {
				Logger.logError("Unknown map object type " + type);
				continue;
			}
			addMapObject(new MapObject(MapObject.Type.values()[type], tileX,
					tileY));
		}

		_groundFriction = serializer.getFloat();
		_tileWidth = serializer.getUnsignedDataBits(6);
		_tileHeight = serializer.getUnsignedDataBits(6);

		// Leaves _obTiles unchanged when the flag is false.
		boolean obTilesExist = serializer.getBoolean();
		if (obTilesExist) {
			int size = serializer.getUnsignedDataBits(10);
			_obTiles = new HashSet<TileMap.TilePosition>();
			for (int i = 0; i < size; i++) {
				tileX = serializer.getUnsignedDataBits(8);
				tileY = serializer.getUnsignedDataBits(6);
				boolean left = serializer.getBoolean();
				boolean right = serializer.getBoolean();
				_obTiles.add(new TilePosition(tileX, tileY, left, right));
			}
		}
		return this;
	}

}
