package com.daltabex.pdg2.nativemanagers;

/**
 *
 * Ad manager interface for implementing across different platforms 
 * Usage:
 * showAd method is your request to show an ad for the given location.
 * After that, state can change: isAdReady
 *
 */
public interface IAdManager
{
    public void initialize();
    /**
     * State can change after showAd, so check this before requesting another ad.
     */
    public boolean isAdReady();
    public void preloadAd();
    public void showAd(String location);
    public void setListener(IAdManagerListener listener);
}
