/*
 * Starts the real game through GameHarness and checks the data it loads once the menu is up: tile
 * types, courses and their maps, discs, localization, audio events, a CCB scene file and the save
 * file. Each test begins with menu(), and most checks run inside run() so that libGDX objects are
 * touched where the game touches them. The parser tests write small temporary files that are
 * reachable as internal paths, and use printed() to capture the console so they can check the
 * reported mistakes. The save test writes data.dat in the working folder and deletes the backup it
 * provokes.
 */
package com.daltabex.pdg2.utils;

import static com.daltabex.pdg2.GameHarness.*;
import static org.junit.Assert.*;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.joints.DistanceJoint;
import com.daltabex.pdg2.DiscGame;
import com.daltabex.pdg2.gamescenes.MenuScene;
import com.daltabex.pdg2.map.MapObject;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.map.TileType;
import com.daltabex.pdg2.objects.Label;
import com.daltabex.pdg2.objects.PhysicsSprite;
import com.daltabex.pdg2.scene.PhysicsScene;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.typeobjects.Hole;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Loading, the data parsers on the shipped files, and the save file, in one game. */
public class DataTest
{
    /**
     * Returns only after MenuScene's private _loadingReady flag, read by reflection, is true, so
     * data, atlas, fonts and audio are loaded before a test reads them.
     */
    private static DiscGame menu()
    {
        start();
        waitForScene(MenuScene.class);
        waitUntil("menu loading", () -> (Boolean) field(scene(), MenuScene.class, "_loadingReady"));
        return game;
    }

    /** Runs the job on the render thread and returns what it printed. */
    private static String printed(Runnable job)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // Both streams go into one autoflushing buffer, so warnings and errors land in a single
        // string in the order they were printed.
        PrintStream out = System.out, err = System.err, both = new PrintStream(buffer, true);
        System.setOut(both);
        System.setErr(both);
        // The finally block puts the streams back even when the job's assertion throws, so a
        // failing test does not swallow the output of later tests.
        try
        {
            run(job);
        }
        finally
        {
            System.setOut(out);
            System.setErr(err);
        }
        // The bytes are turned into text with the platform's default charset.
        return buffer.toString();
    }

    /** A temp file the game's internal file lookup reaches (a path relative to the working folder). */
    private static String internalTemp(String text) throws Exception
    {
        // The file is created in the system temp folder and removed when the JVM exits.
        File file = File.createTempFile("pdgdata", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // For example, a working folder /a/b and a file /tmp/x.txt give ../../tmp/x.txt.
        // Path.relativize throws if the two paths have different roots, such as different drives.
        return Paths.get("").toAbsolutePath().relativize(file.toPath().toAbsolutePath()).toString();
    }

    private static int count(TileMap map, MapObject.Type type)
    {
        int n = 0;
        for(MapObject o : map.getMapObjects())
            n += o.type == type ? 1 : 0;
        return n;
    }

    /**
     * The key names the failing map in every message. A map passes with exactly one start
     * position, exactly one basket, and a non-null tileAt under every object.
     */
    private static void assertPlayable(String key, TileMap map)
    {
        assertNotNull(key, map);
        assertEquals(key, 1, count(map, MapObject.Type.START_POSITION));
        assertEquals(key, 1, count(map, MapObject.Type.BASKET));
        for(MapObject o : map.getMapObjects())
            assertNotNull(key + " " + o.type + " stands on ground", map.tileAt(o.tileX, o.tileY));
    }

    @Test
    public void loadingReachesMenuWithTileTypesCoursesMapsAndDiscs()
    {
        DiscGame g = menu();
        run(() -> {
            HashMap<String, TileType> types = TileType.getTileTypeDictionary();
            // The tile characters the shipped data must define, no more and no fewer.
            assertEquals(new HashSet<>(Arrays.asList("A B C D E F G H I J K L M k n o p q r s t u v x y z".split(" "))), types.keySet());
            for(TileType type : types.values())
                assertTrue(type.mapCharacter, type.solid && type.image != null && type.polygon.length == 4);

            DataManager data = g.getDataManager();
            // At least two courses, each with at least two holes. Every hole must have a positive
            // par and a playable map.
            assertTrue(data.getCourseDictionary().size() >= 2);
            for(Course course : data.getCourseDictionary().values())
            {
                assertTrue(course.nameKey, course.getHoleCount() >= 2);
                for(Hole hole : course.getHoles())
                {
                    assertTrue(hole.mapFileName, hole.par > 0);
                    assertPlayable(hole.mapFileName, data.getMap(hole.mapFileName));
                }
            }
            // The maps named empty and testlevel must also load, even though they are not holes of
            // a course.
            assertPlayable("empty", data.getMap("empty"));
            assertPlayable("testlevel", data.getMap("testlevel"));

            List<DiscInstance> discs = data.getDiscList();
            // Ids run from 1 to the list size, so this loop needs the ids to be contiguous and to
            // start at 1.
            assertTrue(discs.size() >= 41);
            for(int id = 1; id <= discs.size(); id++)
            {
                DiscInstance disc = data.getDisc(id);
                // Every disc name must be exactly two words.
                assertEquals(2, disc.name.split(" ").length);
                assertTrue(disc.name, disc.type != null && disc.plastic != null && disc.plastic.durability > 0);
                // The stamp image must name a region in the game's atlas.
                assertNotNull(disc.stampImage, g.getAtlasManager().findRegion(disc.stampImage));
                assertTrue(disc.getValueFor(DiscInstance.AttributeName.LIFT) > 0);
            }
        });
    }

    @Test
    public void parsersStopAtOrReportAMistake() throws Exception
    {
        DiscGame g = menu();
        // B has a character, a number and a word but no image or polygon. The expected result is
        // that A alone is kept and B is reported, so C, which comes after the bad line, must not
        // reach the dictionary either.
        String tiles = internalTemp("[tiletypes]\nA 1 ground tile_A 1,1 1,49 49,49 49,1\nB 1 ground\nC 1 ground tile_C 0,1 0,49 49,49 49,1\n");
        // A new DataManager, so the loaded game's dictionaries stay untouched.
        DataManager data = new DataManager(g.getAtlasManager());
        String log = printed(() -> data.loadCourseData(tiles));
        assertEquals(Set.of("A"), data.getTileTypeDictionary().keySet());
        assertTrue(log, log.contains("Wrong amount of values at [tiles]: B 1 ground"));

        // The lift text "0;1-1;0.5" splits on '-' into points and on ';' into coordinates, giving
        // {{0, 1}, {1, 0.5}}. The plastic Glass is not defined in this file.
        String discs = internalTemp("<discs>\n<disctype name=\"Driver\">\n<volume>1</volume>\n<lift>0;1-1;0.5</lift>\n</disctype>\n"
                + "<disc id=\"3\" name=\"Odd One\">\n<type>Driver</type>\n<plastic>Glass</plastic>\n<color>FF8000</color>\n</disc>\n</discs>\n");
        DiscDataReader reader = new DiscDataReader();
        log = printed(() -> reader.readDiscData(discs));
        assertTrue(log, log.contains("No plastic type Glass found"));
        // The disc is kept even though its plastic is unknown. It keeps id 3, a null plastic and
        // the very type object held in the type dictionary.
        DiscInstance disc = reader.getDiscInstances().get(0);
        assertEquals(3, disc.id);
        assertNull(disc.plastic);
        assertSame(reader.getDiscTypeDictionary().get("Driver"), disc.type);
        assertEquals(0.5f, disc.type.liftCurve[1][1], 1e-6f);
        // The colour is hex FF8000, so green is 0x80 = 128, and 128 / 255 ≈ 0.502.
        assertEquals(0.502f, disc.getColor().g, 0.001f);
    }

    @Test
    public void localizationMapsLocalesFallsBackAndReplaces()
    {
        menu();
        run(() -> {
            // Chinese locales choose simplified or traditional from the script (Hans or Hant), or
            // from the country when there is no script. An unsupported locale, ja_JP here, falls
            // back to English.
            String[][] cases = {{"fi_FI", "Finnish"}, {"fr", "French"}, {"sv_SE", "Swedish"}, {"de_DE", "German"},
                    {"zh_CN", "Chinese simplified"}, {"zh_Hans_CN", "Chinese simplified"},
                    {"zh_Hant_TW", "Chinese traditional"}, {"zh_Hant", "Chinese traditional"}, {"ja_JP", "English"}};
            // The English string table, read by reflection, is the reference key set.
            Map<?, ?> english = (Map<?, ?>) field(new LocalizationManager("en_US"), LocalizationManager.class, "_localizedStrings");
            for(String[] c : cases)
            {
                LocalizationManager manager = new LocalizationManager(c[0]);
                assertEquals(c[0], c[1], manager.getCurrentLanguage());
                // Chinese locales use the simhei font and all others use editundo.
                assertEquals(c[0], c[0].startsWith("zh") ? "simhei" : "editundo", manager.getFontName());
                Map<?, ?> strings = (Map<?, ?>) field(manager, LocalizationManager.class, "_localizedStrings");
                // Every language must define exactly the keys English defines.
                assertEquals(c[1] + " has every key", english.keySet(), strings.keySet());
            }
            LocalizationManager en = new LocalizationManager("en_US");
            // $1 in the string is replaced by the first argument.
            assertEquals("Throw 3 birdies", en.getString("throw_birdies", new String[] {"3"}));
            // The argument "$1 \" must go in as-is; a regex replacement would treat its $ and
            // backslash as a group reference and an escape.
            assertEquals("Throw $1 \\ birdies", en.getString("throw_birdies", new String[] {"$1 \\"}));
            try
            {
                // blank lines of a file with Windows line endings, or with spaces, are skipped
                Method readLine = LocalizationManager.class.getDeclaredMethod("readDataLine", String.class);
                readLine.setAccessible(true);
                assertEquals(false, readLine.invoke(en, "\r"));
                assertEquals(false, readLine.invoke(en, "  "));
            }
            catch(ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
        });
        // A one-element array lets the lambda hand the manager out of run().
        LocalizationManager[] en = new LocalizationManager[1];
        // The manager is built before printing is captured, so only the lookup's output lands in
        // the log.
        run(() -> en[0] = new LocalizationManager("en"));
        // A missing key returns the key itself and prints a "not found" message.
        String log = printed(() -> assertEquals("no_such_key", en[0].getString("no_such_key")));
        assertTrue(log, log.contains("Key no_such_key not found"));
    }

    /** Loads the events of the xml into the manager the way loadEvents loads the shipped file. */
    private static void loadAudio(AudioManager audio, String xml) throws ReflectiveOperationException
    {
        // Gives the four private fields that the parser callbacks fill or read the values
        // loadEvents would give them: empty option and effect lists, the tags to read, and a
        // string builder. The field names must match AudioManager's.
        Object[][] working = {{"_options", new ArrayList<>()}, {"_effects", new ArrayList<>()},
                {"_tagsToRead", new String[] {"volume", "pitch", "delay", "pan"}}, {"_stringBuilder", new StringBuilder()}};
        for(Object[] w : working)
        {
            Field f = AudioManager.class.getDeclaredField((String) w[0]);
            f.setAccessible(true);
            f.set(audio, w[1]);
        }
        // The manager is the parser's listener, so parsing the string builds its events.
        SimpleXMLParser parser = new SimpleXMLParser(xml);
        parser.setListener(audio);
        assertTrue(parser.parse());
    }

    @Test
    public void audioNegativeValuesAndMusicSwitchWithoutFade()
    {
        menu();
        run(() -> {
            // A separate manager, so the game's own events and music are left alone.
            AudioManager audio = new AudioManager(null, "ogg");
            audio.setEffectMute(true);
            try
            {
                // "left" gives pan as one value. "leftish" gives the range -1 to -0.5, where the
                // dash between the two ends has to be told apart from their minus signs.
                loadAudio(audio, "<audioEvents>\n<event name=\"left\">\n<effect file=\"sounds/button\">\n<pan>-0.5</pan>\n</effect>\n</event>\n"
                        + "<event name=\"leftish\">\n<effect file=\"sounds/button\">\n<pan>-1--0.5</pan>\n</effect>\n</event>\n</audioEvents>\n");
            }
            catch(ReflectiveOperationException e)
            {
                throw new AssertionError(e);
            }
            assertEquals(-0.5f, audio.playAudioEvent("left")[0].pan, 1e-6f);
            // A range is drawn anew on each play, so only its bounds are checked.
            float pan = audio.playAudioEvent("leftish")[0].pan;
            assertTrue("pan " + pan, pan >= -1 && pan <= -0.5f);

            // With music muted, playMusic is called once with its default and then again with 0
            // before two updates. The current track's volume is then expected to be exactly 0.5.
            audio.setMusicMute(true);
            audio.playMusic("saga_musix_daydreams");
            audio.playMusic("saga_musix_daydreams", 0);
            audio.update(0.1f);
            audio.update(0.1f);
            Music music = (Music) field(audio, AudioManager.class, "_currentMusic");
            assertEquals(0.5f, music.getVolume(), 1e-6f);
            // This manager is dropped at the end of the test, so the track it loaded is disposed
            // here.
            music.dispose();
        });
    }

    @Test
    public void ccbFileKeepsRootRotationCircleAnchorRestLengthAndFontColor() throws Exception
    {
        DiscGame g = menu();
        // Closes a property's name string and gives it a two-number array value; anchorA, anchorB
        // and restLength below are built from it.
        String props = "</string><key>value</key><array><real>%s</real><real>%s</real></array></dict>";
        // The root CCNode has rotation 90, an anchor at its corner (0, 0), size 40 by 40 and a
        // static body with bodyShape 1 and corner radius 10. Its children are a dynamic 10 by 10
        // square (UUID 2) and a red label. A spring joint links UUID 1 to UUID 2, with anchors (0,
        // 0) and (32, 0) and a rest length of 64.
        String ccb = internalTemp("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n<key>nodeGraph</key>\n<dict>\n"
                + "<key>baseClass</key><string>CCNode</string><key>UUID</key><integer>1</integer>\n<key>properties</key>\n<array>\n"
                + "<dict><key>name</key><string>rotation</string><key>value</key><real>90</real></dict>\n"
                + "<dict><key>name</key><string>anchorPoint</string><key>value</key><array><real>0</real><real>0</real></array></dict>\n"
                + "<dict><key>name</key><string>contentSize</string><key>value</key><array><real>40</real><real>40</real></array></dict>\n</array>\n"
                + "<key>physicsBody</key><dict><key>bodyShape</key><integer>1</integer><key>cornerRadius</key><real>10</real><key>dynamic</key><false/></dict>\n"
                + "<key>children</key>\n<array>\n<dict>\n<key>baseClass</key><string>CCNode</string><key>UUID</key><integer>2</integer>\n<key>properties</key>\n<array>\n"
                + "<dict><key>name</key><string>contentSize</string><key>value</key><array><real>10</real><real>10</real></array></dict>\n</array>\n"
                + "<key>physicsBody</key><dict><key>bodyShape</key><integer>0</integer><key>polygons</key><array><array>"
                + "<array><real>0</real><real>0</real></array><array><real>0</real><real>10</real></array><array><real>10</real><real>10</real></array><array><real>10</real><real>0</real></array>"
                + "</array></array><key>dynamic</key><true/></dict>\n</dict>\n"
                + "<dict>\n<key>baseClass</key><string>CCLabelTTF</string><key>UUID</key><integer>3</integer>\n<key>properties</key>\n<array>\n"
                + "<dict><key>name</key><string>fontColor</string><key>value</key><array><real>1</real><real>0</real><real>0</real><real>1</real></array></dict>\n"
                + "<dict><key>name</key><string>fontName</string><key>value</key><string>fonts/editundo.ttf</string></dict>\n"
                + "<dict><key>name</key><string>fontSize</string><key>value</key><array><real>12</real><integer>0</integer></array></dict>\n</array>\n</dict>\n</array>\n</dict>\n"
                + "<key>joints</key>\n<array>\n<dict><key>baseClass</key><string>CCPhysicsSpringJoint</string><key>UUID</key><integer>900</integer><key>properties</key><array>"
                + "<dict><key>name</key><string>bodyA</string><key>value</key><integer>1</integer></dict><dict><key>name</key><string>bodyB</string><key>value</key><integer>2</integer></dict>"
                + "<dict><key>name</key><string>anchorA" + String.format(props, 0, 0) + "<dict><key>name</key><string>anchorB" + String.format(props, 32, 0)
                + "<dict><key>name</key><string>restLength" + String.format(props, 64, 1) + "</array></dict>\n</array>\n</dict>\n</plist>\n");
        run(() -> {
            // Meters per pixel, taken as the inverse of the scale of the reader's scene, so a rest
            // length of 64 pixels becomes 64 * meters.
            float meters = 1 / ((PhysicsScene) field(g.getCCBReader(), CCBReader.class, "_scene")).getPixelsToMetersScale();
            PhysicsSprite root = g.getCCBReader().readFile(ccb);
            Body body = root.getBody();
            // Only the size of the rotation is fixed, because the sign depends on the direction
            // convention used. The next line requires the body to match the sprite in either case.
            assertEquals(90, Math.abs(root.getRotation()), 1e-4f);
            assertEquals(root.getRotation() * MathUtils.degreesToRadians, body.getAngle(), 1e-4f);
            // the circle sits on the anchor point, here the corner
            assertEquals(new Vector2(), ((CircleShape) body.getFixtureList().get(0).getShape()).getPosition());
            // The spring joint becomes a Box2D DistanceJoint whose length is in meters.
            assertEquals(64 * meters, ((DistanceJoint) body.getJointList().get(0).joint).getLength(), 1e-4f);
            // The children keep the file's order, so the label is second.
            Label text = (Label) root.getChildren().get(1);
            // Font parameters are keyed by the Label's font, and the colour (1, 0, 0, 1) must
            // arrive as Color.RED.
            Map<?, ?> fonts = (Map<?, ?>) field(g.getFontManager(), FontManager.class, "_fontParameters");
            assertEquals(Color.RED, ((FreeTypeFontGenerator.FreeTypeFontParameter) fonts.get(field(text, Label.class, "_font"))).color);
            // Both bodies are taken out of the physics world of the reader's scene so they do not
            // stay in the running game.
            root.getChildren().get(0).destroyBody();
            root.destroyBody();
        });
    }

    @SuppressWarnings("unchecked")
    @Test
    public void audioEventsPickWeightedOptionsWithinRanges()
    {
        DiscGame g = menu();
        run(() -> {
            AudioManager audio = g.getAudioManager();
            // The mute state is saved here and restored at the end, so the game's manager is left
            // as it was found.
            boolean muted = audio.getEffectMute();
            audio.setEffectMute(true);
            for(String name : "buttonDown leafsHit metalHit woodHit stoneHit basketCling".split(" "))
                assertNotNull(name, audio.playAudioEvent(name));
            for(String gender : new String[] {"Male", "Female"})
                for(String name : "gruntSmall gruntMedium gruntHard gruntVeryHard obThrow parThrow birdieThrow eagleThrow".split(" "))
                    assertNotNull(name + gender, audio.playAudioEvent(name + gender));
            assertNull(audio.playAudioEvent("noSuchEvent"));

            // basketCling: weight 3 for the chains alone, weight 1 for chains and a delayed metal hit.
            int second = 0;
            // Each play of basketCling returns one or two effects. A two-effect result must be the
            // metal sound delayed by 0.1.
            for(int i = 0; i < 400; i++)
            {
                AudioEffect[] effects = audio.playAudioEvent("basketCling");
                if(effects.length == 2)
                {
                    second++;
                    assertEquals("sounds/metal", effects[1].effectName);
                    assertEquals(0.1f, effects[1].delay, 1e-6f);
                }
            }
            // Weight 1 out of 4 means p = 0.25, so about 100 of 400 plays are expected, with a
            // spread of about sqrt(400 * 0.25 * 0.75) ≈ 8.7. The bounds 50 and 150 are roughly 6
            // of those spreads away, so random failures are negligible.
            assertTrue("picked " + second + " of 400", second > 50 && second < 150);

            // leafsHit: volume 0.6-0.9, pitch 0.9-1.1
            Set<Float> pitches = new HashSet<>();
            for(int i = 0; i < 50; i++)
            {
                AudioEffect leaves = audio.playAudioEvent("leafsHit")[0];
                assertTrue(leaves.volume >= 0.6f && leaves.volume <= 0.9f && leaves.pitch >= 0.9f && leaves.pitch <= 1.1f);
                pitches.add(leaves.pitch);
            }
            // More than 10 distinct pitches in 50 plays shows that pitch is drawn within its range
            // on each play, not fixed once.
            assertTrue(pitches.size() > 10);
            ((ArrayList<Object>) field(audio, AudioManager.class, "_effectQueue")).clear();
            audio.setEffectMute(muted);
        });
    }

    @Test
    public void saveReloadKeepsBagDiscsAndCoursesAndUnreadableSaveGoesToBackup() throws Exception
    {
        DiscGame g = menu();
        run(() -> {
            PersistentData pd = g.getPersistentData();
            // fresh start
            assertArrayEquals(new int[] {1, 41, 0, 0}, pd.playerBag);
            assertEquals(Set.of(1, 41), pd.ownedDiscs);
            assertArrayEquals(new boolean[] {true, true, false, false}, pd.unlockedBagSlots);

            // Unlocks the third slot and puts disc 7 into it, so the reload must bring back all
            // three of these changes together.
            pd.unlockedBagSlots[2] = true;
            pd.playerBag[2] = 7;
            pd.ownedDiscs.add(7);
            Hole hole = new Hole();
            hole.name = "My Hole";
            hole.par = 4;
            // A copy, so the shipped testlevel map is not changed by this test.
            hole.map = g.getDataManager().getMap("testlevel").copy();
            Course course = new Course();
            course.name = "My Course";
            course.userGenerated = true;
            course.setHoles(new Hole[] {hole});
            pd.playerCourses.add(course);
            pd.saveGameFile();

            // A second PersistentData reads what saveGameFile wrote, rather than reusing the
            // in-memory objects.
            PersistentData loaded = new PersistentData(g);
            assertTrue(loaded.loadGameFile());
            assertArrayEquals(new int[] {1, 41, 7, 0}, loaded.playerBag);
            assertArrayEquals(new boolean[] {true, true, true, false}, loaded.unlockedBagSlots);
            assertEquals(Set.of(1, 7, 41), loaded.ownedDiscs);
            // Loading counts as a new session, so the loaded number is one higher than the saved
            // one.
            assertEquals(pd.sessionNumber + 1, loaded.sessionNumber);
            // The player's course was added last, so it is read back from the end of the list.
            Course back = loaded.playerCourses.get(loaded.playerCourses.size() - 1);
            assertEquals("My Course", back.name);
            assertTrue(back.userGenerated);
            assertEquals("My Hole", back.getHole(0).name);
            assertEquals(4, back.getHole(0).par);
            assertEquals(hole.map.getWidth(), back.getHole(0).map.getWidth());
            assertEquals(hole.map.getMapObjects().size(), back.getHole(0).map.getMapObjects().size());
            // a never-played course keeps "no score"; a score set later reads back
            assertEquals(1000, back.highScore);
            course.highScore = -3;
            pd.saveGameFile();
            // The same instance loads again after the score changes, and must now report -3.
            assertTrue(loaded.loadGameFile());
            assertEquals(-3, loaded.playerCourses.get(loaded.playerCourses.size() - 1).highScore);
            // a high score for a course no longer shipped is passed over
            HashMap<String, Course> shipped = g.getDataManager().getCourseDictionary();
            // A score is saved for a shipped course named gone, which is removed before loading.
            // Loading must still succeed with that course missing.
            shipped.put("gone", new Course());
            pd.saveGameFile();
            shipped.remove("gone");
            assertTrue(loaded.loadGameFile());
        });

        File save = new File("data.dat"), backup = new File("data.dat_backup");
        // The old backup is removed first, so the check below reads the copy made in this run.
        backup.delete();
        byte[] junk = "not a save file".getBytes(StandardCharsets.US_ASCII);
        // Overwrites the save in the working folder with bytes that are not a save.
        Files.write(save.toPath(), junk);
        PersistentData[] fresh = new PersistentData[1];
        // initializeData on an unreadable save prints the error, moves the file's bytes unchanged
        // to data.dat_backup and starts fresh: the default bag and no player courses.
        String log = printed(() -> {
            fresh[0] = new PersistentData(g);
            fresh[0].initializeData();
        });
        assertTrue(log, log.contains("#Error loading save file, making a backup"));
        assertFalse(save.exists());
        assertArrayEquals(junk, Files.readAllBytes(backup.toPath()));
        assertArrayEquals(new int[] {1, 41, 0, 0}, fresh[0].playerBag);
        assertTrue(fresh[0].playerCourses.isEmpty());
        // The test leaves no backup behind; data.dat itself was already moved away above.
        backup.delete();
    }
}
