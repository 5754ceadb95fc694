package com.daltabex.pdg2;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.daltabex.pdg2.nativemanagers.INativeCallManager;

import java.util.Locale;

public class AndroidNativeCallManager implements INativeCallManager
{
    private Activity _activity;
    
    public AndroidNativeCallManager(Activity activity)
    {
        _activity = activity;
    }
    
    /**
     * Sends the url as a text extra through the system chooser, so the user picks the target app.
     */
    @Override
    public void share(String url)
    {
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("text/html");
        i.putExtra(Intent.EXTRA_TEXT, url);
        _activity.startActivity(Intent.createChooser(i,"Share map using"));
    }

    @Override
    public void openLink(String url)
    {
    }
    
    @Override
    public void initialize()
    {
    }

    @Override
    public BuildTarget getBuildTarget()
    {
        return BuildTarget.Android;
    }

    @Override
    public void log(String text)
    {
        Log.i("PDG2",text);
    }

    @Override
    public void logWarning(String text)
    {
        Log.w("PDG2", text);
    }

    @Override
    public void logError(String text)
    {
        Log.e("PDG2", text);
    }
    
    /**
     * AudioManager receives this extension when it is created and uses it for effect files.
     */
    @Override
    public String getAudioEffectExtension()
    {
        return "ogg";
    }

    @Override
    public String getCurrentLocale()
    {
        // Gives language and country joined by an underscore, such as "en_US". DiscGame feeds this
        // to LocalizationManager.
        return Locale.getDefault().toString();
    }
}
