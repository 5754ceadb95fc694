/*
 * Drives a standalone repeating ScrollList of five 10 by 10 sprites. It first gives them as a
 * fixed item list and then through a ContentProvider that returns the same sprites. Both ways must
 * place an item on the nearer side of the cycle and attach it as a child. Finally an empty list
 * must update and report item 0. An empty listener is set before the first update, which runs
 * before any items are given.
 */
package com.daltabex.pdg2.utils;

import static org.junit.Assert.*;

import com.daltabex.pdg2.objects.PhysicsSprite;

import org.junit.Test;

import java.util.ArrayList;

/** Item layout of a repeating ScrollList, which needs no game. */
public class ScrollListTest
{
    /**
     * Spacing 150 and five items make a cycle of 750: an item 330 away on one side is nearer than
     * 420 on the other, and within the visible 400.
     */
    private static void assertNearerSide(ScrollList list, ArrayList<PhysicsSprite> items)
    {
        // Resetting every sprite means any position read later comes from update, not from the
        // previous pass.
        for(PhysicsSprite item : items)
            item.setPosition(0, 0);
        // setListPosition alone is not checked; the positions are read after update has run.
        list.setListPosition(0);
        list.update(0.1f);
        assertEquals(list.getAnchorX() * 100 + 330, items.get(2).getX(), 0.01f);
        list.setListPosition(360);
        list.update(0.1f);
        assertEquals(list.getAnchorX() * 100 - 330, items.get(0).getX(), 0.01f);
        // Items 0 to 2 were placed by the two updates and must all be children of the list.
        assertTrue(list.getChildren().containsAll(items.subList(0, 3)));
    }

    @Test
    public void repeatingListShowsEachItemOnItsNearerSideAndStandsEmpty()
    {
        ScrollList list = new ScrollList(100, 100);
        list.repeating = true;
        list.listener = new ScrollList.Listener()
        {
            public void itemSelected(int newIndex, PhysicsSprite item, ScrollList l) { }
            public void scrollChanged(float newPosition, ScrollList l) { }
        };
        list.update(0.1f);
        ArrayList<PhysicsSprite> items = new ArrayList<>();
        for(int i = 0; i < 5; i++)
            items.add(new PhysicsSprite(10, 10));
        // The same five sprites go in through setItems here and through the provider below, so
        // both paths must give the same layout.
        list.setItems(items);
        assertNearerSide(list, items);
        list.setProvider(new ScrollList.ContentProvider()
        {
            public int itemCount(ScrollList l) { return 5; }
            public PhysicsSprite getItem(int index, ScrollList l) { return items.get(index); }
            public boolean itemGenerated(int index, ScrollList l) { return true; }
            public void itemHidden(int index, PhysicsSprite item, ScrollList l) { }
        });
        assertNearerSide(list, items);
        // With the provider removed and an empty item list, update has nothing to place and the
        // current item stays at 0.
        list.setProvider(null);
        list.setItems(new ArrayList<>());
        list.update(0.1f);
        assertEquals(0, list.getCurrentItem());
    }
}
