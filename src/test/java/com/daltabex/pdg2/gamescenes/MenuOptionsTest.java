/*
 * Tests character selection, the sound settings, the social buttons and the like popup on a game
 * of its own, using MenuBagTest's helpers after pointing its static menu and pd at this game.
 * Gdx.net is replaced by a proxy that records every openURI address in opened instead of opening
 * it, so link buttons are checked by the addresses they ask for. The like popup is brought up by
 * setting the session number and building a new MenuScene, and its reward is checked in the save
 * file.
 */
package com.daltabex.pdg2.gamescenes;

import static com.daltabex.pdg2.GameHarness.*;
import static com.daltabex.pdg2.gamescenes.MenuBagTest.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.utils.Constants;

import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Character selection, settings, and the social popups and links of the main menu. */
public class MenuOptionsTest
{
    /**
     * Addresses given to openURI, in call order; each check clears it first, so it holds only the
     * addresses from that check.
     */
    static final List<String> opened = new ArrayList<>();

    @BeforeClass
    public static void startGame()
    {
        start();
        waitForMenu();
        menu = (MenuScene) onRender(() -> scene());
        pd = game.getPersistentData();
        // Addresses the game opens are recorded here instead of reaching a browser.
        Net net = Gdx.net;
        // The proxy forwards every other Net method to the real object; openURI only records its
        // address and returns false.
        Gdx.net = (Net) Proxy.newProxyInstance(Net.class.getClassLoader(), new Class<?>[] {Net.class}, (proxy, method, args) -> {
            if(!method.getName().equals("openURI"))
                return method.invoke(net, args);
            opened.add((String) args[0]);
            return false;
        });
    }

    /**
     * Two regions are taken as the same when their x and y in the atlas match; the size is not
     * compared.
     */
    static boolean shows(String sprite, String region)
    {
        TextureRegion r = game.getAtlasManager().findRegion(region);
        PhysicsSprite s = node(sprite);
        return s.getRegionX() == r.getRegionX() && s.getRegionY() == r.getRegionY();
    }

    static void checkPlayer2(String character, boolean locked)
    {
        assertEquals(character, onRender(() -> pd.selectedCharacters[1]));
        assertTrue(onRender(() -> shows("character2P", character)));
        // The character key gives the file name that finds the display name: "seppo_whole" becomes
        // "objects/Seppo.ccb", and the entry at that index in playerFiles gives the name at the
        // same index in playerNames.
        String name = Constants.playerNames[Arrays.asList(Constants.playerFiles).indexOf("objects/" + character.substring(0, 1).toUpperCase() + character.substring(1, character.indexOf('_')) + ".ccb")];
        // A locked character shows "???", a black tint and a full-size unlock button; an unlocked
        // one shows its name, white, and an unlock button scaled to 0.
        assertEquals(locked ? "???" : name, text("name2P"));
        assertEquals(locked ? Color.BLACK : Color.WHITE, onRender(() -> node("character2P").getColor()));
        assertEquals(locked ? 1f : 0f, onRender(() -> node("unlock2P").getScaleX()), 0f);
    }

    @Test
    public void charactersCycleShowLockedOnesResetThemOnBackAndUnlockThroughAnAd()
    {
        open("characterSelectionButton");
        // Player 1 is selected on opening, so only its arrows are shown.
        assertTrue(onRender(() -> shows("glow1P", "Selected_glow") && node("arrowLeft1P").getScaleX() == 1 && node("arrowLeft2P").getScaleX() == 0));
        tap("choose2P");
        assertTrue(onRender(() -> shows("glow2P", "Selected_glow") && shows("glow1P", "1P_glow")
                && node("arrowRight2P").getScaleX() == 1 && node("arrowRight1P").getScaleX() == 0));
        // Going right from jeremy gives seppo, then will, then the locked chicken; left from
        // chicken is will again.
        checkPlayer2("jeremy_whole", false);
        tap("arrowRight2P");
        checkPlayer2("seppo_whole", false);
        tap("arrowRight2P");
        tap("arrowRight2P");
        checkPlayer2("chicken_whole", true);
        tap("arrowLeft2P");
        checkPlayer2("will_whole", false);
        // Leaving while the locked chicken is shown does not keep it: player 2 falls back to
        // jeremy.
        tap("arrowRight2P");
        open("characterBackButton");
        assertEquals("jeremy_whole", onRender(() -> pd.selectedCharacters[1]));

        open("characterSelectionButton");
        tap("choose2P");
        for(int i = 0; i < 3; i++)
            tap("arrowRight2P");
        checkPlayer2("chicken_whole", true);
        // Unlocking through the ad must be saved, and this time leaving keeps chicken as player
        // 2's character.
        tap("unlock2P");
        checkPlayer2("chicken_whole", false);
        assertTrue(Arrays.asList(saved().unlockedCharacters).contains("chicken_whole"));
        open("characterBackButton");
        assertEquals("chicken_whole", onRender(() -> pd.selectedCharacters[1]));
    }

    @Test
    public void settingsToggleSoundEffectsAndMusic()
    {
        open("settingsButton");
        for(String sound : new String[] {"sfx", "music"})
        {
            for(boolean mute : new boolean[] {true, false})
            {
                // Tapping the On button mutes and shows the Off button; tapping Off unmutes and
                // shows On again, for effects and music alike.
                tap(sound + (mute ? "On" : "Off") + "Button");
                assertEquals(mute, onRender(() -> sound.equals("sfx") ? game.getAudioManager().getEffectMute() : game.getAudioManager().getMusicMute()));
                assertTrue(onRender(() -> node(sound + "OffButton").isActive() == mute && node(sound + "OffButton").visible == mute
                        && node(sound + "OnButton").isActive() != mute && node(sound + "OnButton").visible != mute));
            }
        }
        // Switched on after the page was left and opened again, a button stands at its layout place.
        tap("sfxOnButton");
        open("settingsBackButton");
        open("settingsButton");
        tap("sfxOffButton");
        // The wait ends when the On button has no actions left; it must then stand where the Off
        // button is, and tapping it must mute.
        waitUntil("moves over", () -> ((List<?>) field(node("sfxOnButton"), PhysicsSprite.class, "_actions")).isEmpty());
        assertTrue(onRender(() -> node("sfxOnButton").getX() == node("sfxOffButton").getX() && node("sfxOnButton").getY() == node("sfxOffButton").getY()));
        tap("sfxOnButton");
        assertTrue(onRender(() -> game.getAudioManager().getEffectMute()));
        // Effects are unmuted again before leaving, the state the loop above ended in.
        tap("sfxOffButton");
        open("settingsBackButton");
    }

    @Test
    public void socialLinksAchievementsAndTheLikePopupWithItsReward()
    {
        assertNull(onRender(() -> f("_likePopup"))); // none on the first visit of the first session
        opened.clear();
        tap("facebookButton");
        // The button opens two addresses in this order: the app link, then the web page.
        assertEquals(Arrays.asList("fb://profile/1000000000000001", "https://community-page.example/groups/1000000000000001/"), opened);

        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The achievements are printed to standard output; printing is captured and put back in
        // finally, so later output is not lost even if the tap fails.
        System.setOut(new PrintStream(printed, true));
        try
        {
            tap("achievementsButton");
        }
        finally
        {
            System.setOut(out);
        }
        assertTrue(printed.toString().contains("Achievements:"));

        // The second menu visit of an even-numbered session asks for a like.
        opened.clear();
        run(() -> {
            pd.sessionNumber = 2;
            game.setScene(new MenuScene());
        });
        waitForMenu();
        menu = (MenuScene) onRender(() -> scene());
        // The like popup shows on this visit, and liking opens two addresses and gives a disc.
        assertTrue(onRender(() -> popupShown("_likePopup")));
        tap("likeButton");
        waitUntil("reward popup", () -> popupShown("_rewardPopup"));
        assertEquals(2, opened.size());
        // Exactly one of the two liked flags is set in the save file.
        assertTrue(saved().likedUsOnFacebook ^ saved().likedProdigyOnFacebook);
        int won = onRender(() -> pd.lastWonDiscIndex);
        assertTrue(saved().ownedDiscs.contains(won));
        assertEquals(onRender(() -> game.getDataManager().getDisc(won).name), text("rewardName"));
        close("rewardCloseButton", "_rewardPopup");
    }
}
