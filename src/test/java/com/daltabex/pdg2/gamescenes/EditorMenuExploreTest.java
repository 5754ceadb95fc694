package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.EditorCourseTest.*;

import org.junit.Test;

public class EditorMenuExploreTest
{
    @Test
    public void explore() throws Exception
    {
        openNewCourse();
        EditorExploreTest.shot(31);
        tap("detailsToolButton");
        tap("increaseSizeXButton");
        tap("increaseSizeYButton");
        tap("detailsToolButton");
        frames(10);
        EditorExploreTest.shot(32);
        tap("detailsToolButton");
        tap("decreaseSizeXButton");
        tap("decreaseSizeYButton");
        tap("decreaseSizeYButton");
        tap("detailsToolButton");
        frames(10);
        EditorExploreTest.shot(33);
        tap("moveToolButton");
        drag(0, 800, 300, 100, 300, true, true);
        frames(60);
        EditorExploreTest.shot(34);
    }
}
