package com.daltabex.pdg2;

import com.daltabex.pdg2.nativemanagers.INativeCallManager;

/**
 * Static logging entry point. Until setNativeManager runs, which DiscGame.create calls, messages
 * go to standard out, and errors go to standard error.
 */
public class Logger
{
    private static INativeCallManager _manager = null;
    public static void setNativeManager(INativeCallManager manager)
    {
        Logger._manager = manager;
    }
    
    public static void log(String text)
    {
        if(Logger._manager != null)
            Logger._manager.log(text);
        else
            System.out.println(text);
    }
    
    /**
     * Same as log, with no separate debug level.
     */
    public static void logDebug(String text)
    {
        Logger.log(text);
    }
    
    public static void logError(String text)
    {
        if(Logger._manager != null)
            Logger._manager.logError(text);
        else
            System.err.println(text);
    }
    
    public static void logWarning(String text)
    {
        if(Logger._manager != null)
            Logger._manager.logWarning(text);
        else
            System.out.println(text);
    }
    
    
}
