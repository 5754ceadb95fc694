/*
 * Interface that scenes use to reach the object that runs them: it switches the active scene, with
 * or without a fade, and gives access to window and canvas sizes and to the shared managers such
 * as atlases, audio, fonts and persistent data. Scene.initialize sizes both cameras from
 * getWindowWidth and getWindowHeight, and setUICanvasSize compares those sizes with a canvas size.
 */
package com.daltabex.pdg2.scene;

import com.badlogic.gdx.math.Matrix4;
import com.daltabex.pdg2.nativemanagers.IAdManager;
import com.daltabex.pdg2.nativemanagers.IAnalyticsManager;
import com.daltabex.pdg2.nativemanagers.INativeCallManager;
import com.daltabex.pdg2.nativemanagers.ISocialManager;
import com.daltabex.pdg2.utils.AchievementManager;
import com.daltabex.pdg2.utils.AudioManager;
import com.daltabex.pdg2.utils.CCBReader;
import com.daltabex.pdg2.utils.DataManager;
import com.daltabex.pdg2.utils.FontManager;
import com.daltabex.pdg2.utils.LocalizationManager;
import com.daltabex.pdg2.utils.PersistentData;

public interface SceneDirector {
    public void setScene(Scene scene);

    public void setScene(Scene scene, FadeType fade);

    public String getPreviousSceneName();

    public Matrix4 getDefaultCameraMatrix();

    /**
     * Transition used when switching scenes; Scene.openDeepLinkMap uses BLACK when it starts a
     * game.
     */
    public enum FadeType{
        NONE,BLACK
    }

    public int getWindowWidth();

    public int getWindowHeight();

    int getCanvasWidth();

    int getCanvasHeight();

    public FontManager getFontManager();

    public CCBReader getCCBReader();

    public LocalizationManager getLocalizationManager();

    public void setPersistentData(PersistentData persistentData);

    public PersistentData getPersistentData();

    public AudioManager getAudioManager();

    public FadeType getFadeType();

    public AchievementManager getAchievementManager();

    public AtlasManager getAtlasManager();

    public IAnalyticsManager getAnalyticsManager();

    public INativeCallManager getNativeCallManager();

    public DataManager getDataManager();

    public ISocialManager getSocialManager();

    public IAdManager getAdManager();
}
