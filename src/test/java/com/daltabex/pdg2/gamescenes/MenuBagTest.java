/*
 * Runs menu jobs on one game in name order, so each test starts from the state the one before
 * left: discs owned, bag slots, wear, the quest and the current menu scene. The static menu and
 * pd, plus helpers that read private fields through field() inside onRender, are imported by the
 * other menu tests, which reassign menu and pd in their own setup. saved() reads the save file
 * into a new PersistentData, so the checks see what was written to disk rather than the live pd.
 * Touches are given in screen pixels, converted from scene positions where needed.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.math.Vector2;
import com.daltabex.pdg2.map.MapRenderer;
import com.daltabex.pdg2.objects.DailyQuest;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.render.ISceneObject;
import com.daltabex.pdg2.scene.Scene;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.ui.Button;
import com.daltabex.pdg2.utils.AudioManager;
import com.daltabex.pdg2.utils.PersistentData;
import com.daltabex.pdg2.utils.ScrollList;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;

/**
 * Menu jobs on one game, in name order: the menu opening, the bag, rewarded ads, the daily quest and
 * a broken disc. Its helpers serve the other menu tests too.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuBagTest
{
    /**
     * The menu scene the helpers read from; any test that builds a new MenuScene must assign it
     * here again, or f, card and popupShown would read the old scene.
     */
    static MenuScene menu;
    static PersistentData pd;
    /**
     * Set by the startup wait once a main-page item is seen away from its rest position, which
     * shows the page flew in; test a checks it.
     */
    static boolean flewIn;

    @BeforeClass
    public static void startGame()
    {
        start();
        menu = waitForScene(MenuScene.class);
        pd = game.getPersistentData();
        // The main page's items start on a ring around the centre and fly to their places.
        waitUntil("main page flying in", () -> {
            Hashtable<?, ?> rest = (Hashtable<?, ?>) field(menu, MenuBase.class, "_itemPositions");
            ArrayList<PhysicsSprite> items = page("main").getChildren();
            for(int i = 0; i < items.size(); i++)
                if(page("main").isActive() && rest.get("main-" + i) != null && !rest.get("main-" + i).equals(new Vector2(items.get(i).getX(), items.get(i).getY())))
                    return flewIn = true;
            return false;
        });
        // Waiting for the menu afterwards lets the flight end before any test taps.
        waitForMenu();
    }

    static PhysicsSprite page(String name)
    {
        // Pages are children of _menuRoot, found by name, such as "main", "bag" and "level".
        return ((PhysicsSprite) field(menu, MenuBase.class, "_menuRoot")).getChildByName(name);
    }

    static Object f(String name)
    {
        return field(menu, MenuScene.class, name);
    }

    static String text(String name)
    {
        // Labels keep their string in _text, read here on the render thread.
        return onRender(() -> (String) field(node(name), Label.class, "_text"));
    }

    static PersistentData saved()
    {
        // Loading the game file also writes the saved values back onto shared disc instances, so
        // calling this can change in-memory state as well as return the file's contents.
        return onRender(() -> {
            PersistentData s = new PersistentData(game);
            s.loadGameFile();
            return s;
        });
    }

    static int[] listCentre()
    {
        return onRender(() -> {
            Vector2 p = node("discScrolllist").getAnchorWorldPosition();
            // The anchor plus (240, 75) is the list's middle in scene units; doubling gives screen
            // pixels, and y is flipped against the window height because touch y grows downward,
            // so an anchor at (0, 100) gives (480, height - 350).
            return new int[] {(int) (p.x + 240) * 2, game.getWindowHeight() - (int) (p.y + 75) * 2};
        });
    }

    @SuppressWarnings("unchecked")
    static PhysicsSprite card(int index)
    {
        // Built cards are cached by list index; an index whose card is not built gives null, which
        // the repair wait allows for.
        return ((HashMap<Integer, PhysicsSprite>) f("_discCardCache")).get(index);
    }

    /** Scrolls the bag's list to a disc (owned discs are a HashSet, so its place varies) and gives its index. */
    static int scrollTo(DiscInstance disc)
    {
        return onRender(() -> {
            int i = pd.getPlayerDiscInstances().indexOf(disc);
            ((ScrollList) node("discScrolllist")).setCurrentItem(i, true);
            return i;
        });
    }

    /** Holds the finger still on the list until it counts as resting (0.2 s without a drag), so the release does not fling. */
    static void rest(String list)
    {
        waitUntil("finger resting", () -> (Float) field(node(list), ScrollList.class, "_fingerIdleTimer") >= 0.2f);
    }

    static boolean popupShown(String popupField)
    {
        // A popup field is null until its popup is first built, which counts as not shown.
        return f(popupField) != null && ((PhysicsSprite) f(popupField)).isActive();
    }

    /** Closes a popup and waits for the dark layer behind it to let touches through again. */
    static void close(String button, String popupField)
    {
        tap(button);
        // Both conditions are needed, since a touch made while _blackScreen is still active would
        // not reach the menu.
        waitUntil("popup closed", () -> !popupShown(popupField) && !((PhysicsSprite) f("_blackScreen")).isActive());
    }

    static void open(String button)
    {
        tap(button);
        // Each page change is waited out, so the next tap finds the new page's buttons at rest.
        waitForMenu();
    }

    @Test
    public void a_menuOpensWithMusicBackgroundMapCharactersAndFlyingPages()
    {
        // flewIn was recorded during startup, while the items were still moving.
        assertTrue(flewIn);
        assertNotNull(onRender(() -> field(game.getAudioManager(), AudioManager.class, "_currentMusic")));
        @SuppressWarnings("unchecked")
        List<ISceneObject> objects = onRender(() -> new ArrayList<>((List<ISceneObject>) field(menu, Scene.class, "_objects")));
        assertTrue(objects.stream().anyMatch(o -> o instanceof MapRenderer));
        assertEquals(2, objects.stream().filter(o -> o instanceof PhysicsSprite && "character".equals(((PhysicsSprite) o).name)).count());
        assertTrue(onRender(() -> node("platform") != null && node("basket") != null && node("tree1") != null));
        // After the flight the logo rests at x 240 and start1P at y 190, their layout places.
        assertTrue(onRender(() -> page("main").isActive() && !page("bag").isActive()
                && page("main").getChildByName("logo").getX() == 240 && page("main").getChildByName("start1P").getY() == 190));
    }

    @Test
    public void b_bagBrowsesFullBagPopupRemovesAndAddsToTheFreeSlot()
    {
        run(() -> pd.ownedDiscs.addAll(Arrays.asList(2, 15))); // won earlier; the two start discs fill the open slots
        open("bagButton");
        assertFalse(onRender(() -> ((Button) node("addButton")).isEnabled())); // the first disc is in the bag
        int[] centre = listCentre();
        // The drag moves 180 pixels left with the finger kept down; it is lifted only after rest,
        // so the list settles on item 1 without a fling.
        drag(0, centre[0] + 90, centre[1], centre[0] - 90, centre[1], true, false);
        rest("discScrolllist");
        run(() -> game.touchUp(centre[0] - 90, centre[1], 0, 0));
        // The selection counts only once the list, _selectedDisc and the owned-disc order agree
        // and scrolling has stopped.
        waitUntil("second disc selected", () -> ((ScrollList) node("discScrolllist")).getCurrentItem() == 1
                && f("_selectedDisc") == pd.getPlayerDiscInstances().get(1)
                && "None".equals(field(node("discScrolllist"), ScrollList.class, "_scrollState").toString()));
        DiscInstance disc = (DiscInstance) onRender(() -> f("_selectedDisc"));
        assertEquals(disc, onRender(() -> card(1).userObject));

        // Both open slots hold discs, so adding gives the no-free-slot popup instead.
        tap("addButton");
        waitUntil("no free slot popup", () -> popupShown("_noFreeSlotPopup"));
        close("noFreeSlotCloseButton", "_noFreeSlotPopup");

        // Tapping a filled slot empties it: the saved bag holds 0 at index 1 and the slot's disc
        // and button are hidden.
        tap("slot2Button");
        assertEquals(0, saved().playerBag[1]);
        assertFalse(onRender(() -> node("slot2Disc").isActive() || node("slot2Button").isActive()));

        // Add now fills the freed slot with the selected disc's id, and the slot shows that disc's
        // name.
        tap("addButton");
        assertEquals(disc.id, saved().playerBag[1]);
        assertTrue(onRender(() -> node("slot2Disc").isActive() && node("slot2Button").isActive()));
        assertEquals(disc.type.name, text("slot2DiscName"));
        // The card on show for the selected disc carries the check mark.
        assertTrue(onRender(() -> card(1).userObject == disc && card(1).getChildByName("checkMark").isActive()));
        open("bagBackButton");
    }

    void watchStoreAd()
    {
        tap("watchAdButton");
        waitUntil("reward popup", () -> popupShown("_rewardPopup"));
        close("rewardCloseButton", "_rewardPopup");
    }

    @Test
    public void c_rewardedAdsGiveAStoreDiscRepairAWornDiscAndUnlockSlots()
    {
        // Disc 1 is the one worn down below and later repaired.
        DiscInstance worn = onRender(() -> game.getDataManager().getDisc(1));
        // Won earlier: twelve discs in all, 16 before 32. A thirteenth grows the owned set, which puts
        // 32 before 16 on the bag's first card, the one on show.
        run(() -> pd.ownedDiscs.addAll(Arrays.asList(16, 32, 3, 4, 5, 6, 7, 8)));
        ScrollList bag = onRender(() -> (ScrollList) node("discScrolllist"));
        run(() -> bag.setCurrentItem(0, true));
        DiscInstance first = (DiscInstance) onRender(() -> f("_selectedDisc"));
        open("getDiscButton");
        // The disc is worn again before every ad; the loop ends only when an ad leaves it at 0.5
        // and the first list entry has changed, that is, a disc not already owned was won.
        do
        {
            run(() -> worn.health = 0.5f); // worn in earlier rounds; a store disc already owned is refilled
            watchStoreAd();
        } while(onRender(() -> worn.health > 0.5f || pd.getPlayerDiscInstances().get(0) == first));
        // The disc last won must be in the saved owned set, and its name must be on the newest
        // reward popup.
        int won = onRender(() -> pd.lastWonDiscIndex);
        assertTrue(saved().ownedDiscs.contains(won));
        // each reward builds a new popup: its name is read from the last one
        assertEquals(onRender(() -> game.getDataManager().getDisc(won).name),
                onRender(() -> field(((PhysicsSprite) f("_rewardPopup")).getChildByName("rewardName"), Label.class, "_text")));
        open("iapBackButton");

        open("bagButton");
        // The new disc reordered the list: the card on show is still the disc that add would put in the bag.
        assertTrue(onRender(() -> {
            int c = ((ScrollList) node("discScrolllist")).getCurrentItem();
            return f("_selectedDisc") == pd.getPlayerDiscInstances().get(c) && card(c).userObject == f("_selectedDisc");
        }));
        int i = scrollTo(worn);
        assertEquals(worn, onRender(() -> card(i).userObject));
        // The card may be rebuilt once repaired, so the wait allows a null card before checking
        // that its repair button is hidden.
        tap(() -> (Button) card(i).getChildByName("repairDiscButton"));
        waitUntil("repaired card", () -> card(i) != null && !card(i).getChildByName("repairDiscButton").visible);
        assertEquals(1f, onRender(() -> worn.health), 0f);
        saved(); // loading the save file puts the saved health back on the disc
        assertEquals(1f, onRender(() -> worn.health), 0f);

        // Slots 3 and 4 start locked with an ad icon; each tap unlocks one, saved at index slot -
        // 1, and its icon goes away.
        for(int slot = 3; slot <= 4; slot++)
        {
            int s = slot;
            assertTrue(onRender(() -> node("slot" + s + "AdIcon").isActive()));
            tap("slot" + s + "Button");
            assertTrue(saved().unlockedBagSlots[s - 1]);
            assertFalse(onRender(() -> node("slot" + s + "AdIcon").isActive()));
        }
        open("bagBackButton");
    }

    @Test
    public void d_dailyQuestShowsItsTextAndGivesItsDiscOnce()
    {
        DailyQuest quest = (DailyQuest) onRender(() -> f("_dq"));
        open("bagButton");
        // The bag is left on its last owned entry, so the later check sees whether the shown card
        // still matches the selection after the reward disc reorders the list.
        scrollTo(onRender(() -> pd.getPlayerDiscInstances().get(pd.ownedDiscs.size() - 1)));
        open("bagBackButton");
        open("dailyQuestButton");
        // The first open shows the quest's title and description; the work is not done yet, so no
        // reward is given.
        assertTrue(onRender(() -> popupShown("_dailyQuestPopup")));
        assertEquals(onRender(() -> game.getLocalizationManager().getString("daily_quest")), text("dailyQuestTitle"));
        assertEquals(quest.getDescription(), text("questDescription"));
        close("dailyQuestCloseButton", "_dailyQuestPopup");

        run(() -> quest.increaseWork(quest.getWorkTotal())); // the quest's holes played in rounds
        open("dailyQuestButton");
        // Opening after the work is done gives the reward: the title turns to done and the
        // description ends with the won disc's name.
        int won = onRender(() -> pd.lastWonDiscIndex);
        assertEquals(onRender(() -> game.getLocalizationManager().getString("daily_quest_done")), text("dailyQuestTitle"));
        assertTrue(text("questDescription").endsWith(onRender(() -> game.getDataManager().getDisc(won).name)));
        PersistentData file = saved(); // the file holds the disc and the collected reward
        assertTrue(file.ownedDiscs.contains(won) && onRender(() -> file.getDailyQuest(0).isRewardCollected()));
        close("dailyQuestCloseButton", "_dailyQuestPopup");

        // A third open must find no quest and leave both the owned set and the last won disc
        // unchanged, so the reward is given once.
        HashSet<Integer> owned = onRender(() -> new HashSet<>(pd.ownedDiscs));
        open("dailyQuestButton");
        assertEquals(onRender(() -> game.getLocalizationManager().getString("no_quest_available")), text("dailyQuestTitle"));
        assertEquals(owned, onRender(() -> new HashSet<>(pd.ownedDiscs)));
        assertEquals(won, (int) onRender(() -> pd.lastWonDiscIndex));
        close("dailyQuestCloseButton", "_dailyQuestPopup");

        // The card on show is the disc that add would put in the bag.
        open("bagButton");
        assertTrue(onRender(() -> {
            int i = ((ScrollList) node("discScrolllist")).getCurrentItem();
            return card(i).userObject == pd.getPlayerDiscInstances().get(i) && f("_selectedDisc") == card(i).userObject;
        }));
        open("bagBackButton");
    }

    @Test
    public void e_brokenDiscLeavesTheBagOnTheNextVisitAndCannotBeAdded()
    {
        // The disc in bag slot 1 is broken, and a new MenuScene is built on the render thread so
        // the bag is checked on entering the menu.
        DiscInstance broken = onRender(() -> game.getDataManager().getDisc(pd.playerBag[0]));
        run(() -> {
            broken.health = 0;
            game.setScene(new MenuScene());
        });
        waitForMenu();
        // menu is reassigned because the helpers read fields from the scene it holds.
        menu = (MenuScene) onRender(() -> scene());
        assertEquals(0, (int) onRender(() -> pd.playerBag[0]));
        assertFalse(onRender(() -> node("slot1Disc").isActive()));
        open("bagButton");
        int i = scrollTo(broken);
        // The broken disc's card shows its cross, and add stays disabled for it.
        assertTrue(onRender(() -> card(i).userObject == broken && card(i).getChildByName("brokenX").visible
                && !((Button) node("addButton")).isEnabled()));
    }
}
