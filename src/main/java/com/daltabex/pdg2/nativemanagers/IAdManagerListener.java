/*
 * Callbacks that report when an ad, identified by id, begins or finishes, and whether it
 * succeeded.
 */
package com.daltabex.pdg2.nativemanagers;

public interface IAdManagerListener
{
    public void adFinished(String id, boolean success);
    public void adBegin(String id);
}
