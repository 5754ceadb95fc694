/*
 * Checks that getValueFor reads LIFT off the disc type's curve at the disc's health. It first uses
 * the default type at four health values, then a custom three-point curve.
 */
package com.daltabex.pdg2.typeobjects;

import static org.junit.Assert.*;

import org.junit.Test;

/** Disc attributes follow the type curves as the disc wears. */
public class DiscInstanceTest
{
    @Test
    public void wearBlendsBetweenTheEnclosingCurvePoints()
    {
        DiscInstance disc = new DiscInstance();
        float[] health = {1.0f, 0.9f, 0.5f, 0.0f}, lift = {1.0f, 0.93f, 0.65f, 0.3f};
        for(int i = 0; i < health.length; i++)
        {
            disc.health = health[i];
            assertEquals("health " + health[i], lift[i], disc.getValueFor(DiscInstance.AttributeName.LIFT), 1e-5f);
        }
        // The expected value reads the first column as wear, 1 - health. Health 0.75 is wear 0.25,
        // halfway from (0, 2.0) to (0.5, 1.5), which gives 1.75.
        disc.type.liftCurve = new float[][] {{0.0f, 2.0f}, {0.5f, 1.5f}, {1.0f, 0.0f}};
        disc.health = 0.75f;
        assertEquals(1.75f, disc.getValueFor(DiscInstance.AttributeName.LIFT), 1e-5f);
    }
}
