/*
 * Loads texture atlases from "atlases/<name>.txt" on demand and shares them between users through
 * a name-keyed cache with per-atlas retain counts. Each registerAtlas call must be paired with an
 * unregisterAtlas call for the same name; the atlas is disposed when its count drops to zero.
 * Lookups by atlas name or by region name only see atlases that are still registered.
 */
package com.daltabex.pdg2.scene;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Texture;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.daltabex.pdg2.Logger;

import java.util.HashMap;
import java.util.Iterator;

public class AtlasManager {

    /**
     * Inner holder whose fields are written only by AtlasManager.registerAtlas; users read the
     * atlas and its tag through the getters.
     */
    public class TextureAtlasHandle {

        public TextureAtlas getAtlas() {
            return atlas;
        }

        private TextureAtlas atlas;
        private int retainCount;
        /**
         * Each newly loaded atlas gets a tag starting from 1, so no tag equals the 0 that
         * Scene.sceneRender starts lastDrawTag with.
         */
        private int batchTag;

        public int getBatchTag() {
            return batchTag;
        }
    }

    private HashMap<String, TextureAtlasHandle> _atlasCache;
    private int _lastBatchTag;
    public AtlasManager() {
        _atlasCache = new HashMap<String,TextureAtlasHandle>();
        _lastBatchTag = 0;
    }

    /**
     * Returns the cached handle with its count raised by one, or loads the atlas with a count of
     * 1; returns null if the file does not exist.
     */
    public TextureAtlasHandle registerAtlas (String name) {
        TextureAtlasHandle atlasHandle = _atlasCache.get(name);
        if (atlasHandle == null) {
            FileHandle atlasFile = Gdx.files.internal( "atlases/"+name+".txt");
            if (atlasFile == null || !atlasFile.exists()) {
                Logger.logError("Atlas "+name+" not found in registerAtlas");
                atlasHandle = null;
            } else {
                atlasHandle = new TextureAtlasHandle();
                atlasHandle.atlas = new TextureAtlas(atlasFile);
                atlasHandle.retainCount = 1;
                // An atlas loaded again after disposal gets a new tag rather than its old one.
                atlasHandle.batchTag = ++_lastBatchTag;
                Iterator<Texture> textureIterator = atlasHandle.atlas.getTextures().iterator();
                while (textureIterator.hasNext()) {
                    Texture texture = textureIterator.next();
                    texture.setFilter(Texture.TextureFilter.Nearest, Texture.TextureFilter.Nearest);
                }
                _atlasCache.put(name, atlasHandle);
            }
        } else {
            atlasHandle.retainCount += 1;
        }
        return atlasHandle;
    }

    // Removes one retain from the atlas.. if there are no retains, the atlas remove itself from internal cache
    public void unregisterAtlas(String atlasName) {
        TextureAtlasHandle atlasHandle = _atlasCache.get(atlasName);
        if (atlasHandle == null) {
            Logger.logError("Atlas " + atlasName + " not found from cache in unregisterAtlas");
            return;
        }
        // An unbalanced extra call disposes the atlas early, and later calls for that name only
        // log an error.
        atlasHandle.retainCount -= 1;
        if (atlasHandle.retainCount <= 0) {
            atlasHandle.atlas.dispose();
            _atlasCache.remove(atlasName);
        }
    }

    // Get atlas by name
    public TextureAtlas getAtlas(String atlasName) {
        TextureAtlasHandle atlasHandle = _atlasCache.get(atlasName);
        return atlasHandle == null?null:atlasHandle.atlas;
    }

    /**
     * Searches the cached atlases in HashMap order, which is unspecified, so if two atlases hold
     * the same region name, either one may be returned.
     */
    public TextureRegion findRegion(String filename) {
        TextureRegion findRegion = null;
        for (TextureAtlasHandle atlasHandle : _atlasCache.values()) {
            findRegion = atlasHandle.atlas.findRegion(filename);
            if (findRegion != null) break;
        }
        if (findRegion == null) {
            Logger.logWarning("Atlas region "+filename+" not found");
        }
        return findRegion;
    }

}
