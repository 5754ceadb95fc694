/*
 * Desktop answers to the game's platform calls, built on libGDX's net and clipboard services, the
 * JVM default locale and the standard streams.
 */
package com.daltabex.pdg2;

import com.badlogic.gdx.Gdx;
import com.daltabex.pdg2.nativemanagers.INativeCallManager;

import java.util.Locale;

/**
 * Desktop platform calls: a shared map link goes to the clipboard, links open in the browser and
 * logs go to standard out and err.
 */
public class DesktopNativeCallManager implements INativeCallManager
{
    @Override
    public void openLink(String url)
    {
        Gdx.net.openURI(url);
    }

    @Override
    public void share(String message)
    {
        // The editor tests read the shared link back through Gdx.app.getClipboard.
        Gdx.app.getClipboard().setContents(message);
        this.log("Shared to the clipboard: " + message);
    }

    @Override
    public String getCurrentLocale()
    {
        // Language and country joined by an underscore, such as fi_FI, or the language alone, such
        // as fi, when no country is set.
        return Locale.getDefault().toString();
    }

    @Override
    public String getAudioEffectExtension()
    {
        return "ogg";
    }

    @Override
    public void log(String message)
    {
        System.out.println(message);
    }

    @Override
    public void logError(String message)
    {
        System.err.println(message);
    }

    @Override
    public void logWarning(String message)
    {
        // Warnings share standard out with plain logs; only logError writes to standard err.
        System.out.println(message);
    }

    @Override
    public BuildTarget getBuildTarget()
    {
        return BuildTarget.Desktop;
    }

    @Override
    public void initialize()
    {
    }
}
