/*
 * Keeps the player's lasting progress and the state of the round in progress, and reads and writes
 * the progress to a local binary file. The constructor calls reset to fill defaults.
 * initializeData then tries loadGameFile; if that throws, it moves the file to a backup and
 * resets, and if nothing loaded it seeds a starter bag. saveGameFile writes fields in a fixed
 * order under version 3. loadGameFile reads the same order and returns early at each version
 * threshold, so older files keep defaults for later fields. Every newGame overload ends in
 * newGame(int, Course), and hole maps are fetched lazily through loadHoleMap.
 */
package com.daltabex.pdg2.utils;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.daltabex.pdg2.Logger;
import com.daltabex.pdg2.map.TileMap;
import com.daltabex.pdg2.objects.DailyQuest;
import com.daltabex.pdg2.scene.SceneDirector;
import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.SerializedData;
import com.daltabex.pdg2.typeobjects.Course;
import com.daltabex.pdg2.typeobjects.DiscInstance;
import com.daltabex.pdg2.typeobjects.Hole;
import com.daltabex.pdg2.typeobjects.Player;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public class PersistentData {

    /**
     * Name of the file in Gdx local storage that load and save use; initializeData also builds
     * backup names from it.
     */
    private String _saveFileName = "data.dat";
    private SceneDirector _director;

    /**
     * Ids of owned discs; being a set, adding an id twice has no effect. On save each id is paired
     * with the health of its DiscInstance from the data manager.
     */
    public HashSet<Integer> ownedDiscs;

    /**
     * Disc id per bag slot, with four slots; 0 marks an empty slot in the starter setup. Each
     * entry is saved in 10 unsigned bits, so ids must stay within 0 to 1023 to round-trip.
     */
    public int[] playerBag;
    /**
     * Whether each of the four bag slots is usable; saved as one bit per slot.
     */
    public boolean[] unlockedBagSlots;
    /**
     * Not written by saveGameFile or read by loadGameFile, so it lasts only for the session.
     */
    public int[] selectedDiscIndex;
    /**
     * Character key for each player seat. newGame reads entry i for each player, so it holds at
     * most four players.
     */
    public String[] selectedCharacters;
    /**
     * Twenty character keys saved as compressed strings from version 3 on; reset fills the first
     * four and leaves the rest as empty strings.
     */
    public String[] unlockedCharacters;
    /**
     * Saved and loaded as a whole object; it needs the director's achievement manager attached
     * both at creation and after loading.
     */
    public Stats stats;

    public Course editorCourse;
    public TileMap editorMap;

    /**
     * Courses built by the player, stored as one serialized list; a null list read from the file
     * is replaced with an empty one.
     */
    public ArrayList<Course> playerCourses;

    public String deepLinkMap;
    public int mainMenuVisitedCount;

    /**
     * Saved in 31 signed bits and increased by one on every load, so a file saved at 4 loads as 5;
     * a fresh start sets 1.
     */
    public int sessionNumber;

    // FB like status
    public boolean likedUsOnFacebook;
    public boolean likedProdigyOnFacebook;

    // player is playing these
    public Player[] players;
    /**
     * Strokes indexed as scores[player][hole], created zero-filled by newGame for the chosen
     * course.
     */
    public int[][] scores;
    public Course course;
    /**
     * Hole index within course, read by getCurrentMap; newGame sets it back to 0.
     */
    public int currentHoleIndex;

    // did the player win something in his last round
    public int lastWonDiscIndex;

    // has menuloading been done?
    public boolean menuLoadingDone = false;

    /**
     * The director must be set before reset runs, because reset asks it for the achievement
     * manager.
     */
    public PersistentData(SceneDirector director) {
        _director = director;
        reset();
    }

    /**
     * Rebuilds every saved field with defaults. It also runs after a failed load to discard fields
     * that loadGameFile had already filled before it threw.
     */
    private void reset() {

        ownedDiscs = new HashSet<>();

        playerBag = new int[4];
        unlockedBagSlots = new boolean[4];

        // Only the first four characters start unlocked; the other sixteen entries are empty
        // strings.
        unlockedCharacters = new String[20];
        for (int i = 0; i < unlockedCharacters.length; i++) {
            if (i == 0) {
                unlockedCharacters[i] = "catrina_whole";
            } else if (i == 1) {
                unlockedCharacters[i] = "jeremy_whole";
            } else if (i == 2) {
                unlockedCharacters[i] = "seppo_whole";
            } else if (i == 3) {
                unlockedCharacters[i] = "will_whole";
            } else {
                unlockedCharacters[i] = "";
            }
        }

        playerCourses = new ArrayList<>();

        selectedDiscIndex = new int[4];
        selectedCharacters = new String[4];

        stats = new Stats(_director.getAchievementManager());

        selectedCharacters[0] = "catrina_whole";
        selectedCharacters[1] = "jeremy_whole";
        selectedCharacters[2] = "seppo_whole";
        selectedCharacters[3] = "will_whole";
    }

    // load save data file
    public void initializeData() {
        // Stays false both when no file exists and when loading throws, and both cases lead to the
        // starter setup below.
        boolean loaded = false;
        try {
            loaded = loadGameFile();
        } catch (Exception e) {

            // if reading this file failed, we make a backup
            Logger.log("#Error loading save file, making a backup");

            // Picks a backup name. If "data.dat_backup" is free it is used; otherwise the first
            // free name from "data.dat_backup0" to "data.dat_backup9" is taken. For example, with
            // the base name and suffix 0 already used, it becomes suffix 1. If all ten are used,
            // the name stays at the base, which is deleted and overwritten.
            String backupfilename = _saveFileName + "_backup";
            if (Gdx.files.local(backupfilename).exists()) {
                for (int i = 0; i < 10; i++) {
                    if (!Gdx.files.local(backupfilename + i).exists()) {
                        backupfilename = backupfilename + i;
                        break;
                    }
                }
            }

            if (Gdx.files.local(backupfilename).exists()) {
                Gdx.files.local(backupfilename).delete();
            }
            // Moves the unreadable file aside so the next launch does not fail on it again, and
            // the next save writes a new file.
            Gdx.files.local(_saveFileName).moveTo(Gdx.files.local(backupfilename));

            // Throws away any fields that were partly loaded before the exception.
            reset();
        }

        if (!loaded) {

            // Starter state: two unlocked slots holding discs 1 and 41, with the other two slots
            // empty.
            unlockedBagSlots[0] = true;
            unlockedBagSlots[1] = true;

            ownedDiscs.add(1);
            ownedDiscs.add(41);
            playerBag[0] = 1;
            playerBag[1] = 41;
            playerBag[2] = 0;
            playerBag[3] = 0;

            sessionNumber = 1;

            selectedCharacters[0] = "catrina_whole";
            selectedCharacters[1] = "jeremy_whole";
            selectedCharacters[2] = "seppo_whole";
            selectedCharacters[3] = "will_whole";
        }
    }


    // creates a new game with the given amount of players and course
    public void newGame(int playerCount, String courseNameKey) {
        // The course is looked up by key; a null result is logged and ignored by the overload
        // below.
        newGame(playerCount, _director.getDataManager()
                .getCourse(courseNameKey));
    }

    public void newGame(int playerCount, Course course) {


        // On a null course the previous round's players, scores and course stay unchanged.
        if (course == null) {
            Logger.logError("Course is null in PersistentData.newGame()");
            return;
        }

        this.course = course;

        // Each player takes name, file and gender from the Constants index that matches its
        // selected character key. A key not listed leaves those Player fields at their defaults. A
        // playerCount above 4 overruns selectedCharacters.
        players = new Player[playerCount];
        for (int i = 0; i < players.length; i++) {

            players[i] = new Player();

            if (selectedCharacters[i].equals("catrina_whole")) {
                players[i].characterFileName = Constants.playerFiles[0];
                players[i].name = Constants.playerNames[0];
                players[i].gender = Constants.playerGenders[0];
            } else if (selectedCharacters[i].equals("jeremy_whole")) {
                players[i].characterFileName = Constants.playerFiles[1];
                players[i].name = Constants.playerNames[1];
                players[i].gender = Constants.playerGenders[1];
            } else if (selectedCharacters[i].equals("seppo_whole")) {
                players[i].characterFileName = Constants.playerFiles[2];
                players[i].name = Constants.playerNames[2];
                players[i].gender = Constants.playerGenders[2];
            } else if (selectedCharacters[i].equals("will_whole")) {
                players[i].characterFileName = Constants.playerFiles[3];
                players[i].name = Constants.playerNames[3];
                players[i].gender = Constants.playerGenders[3];
            } else if (selectedCharacters[i].equals("chicken_whole")) {
                players[i].characterFileName = Constants.playerFiles[4];
                players[i].name = Constants.playerNames[4];
                players[i].gender = Constants.playerGenders[4];
            } else if (selectedCharacters[i].equals("panda_whole")) {
                players[i].characterFileName = Constants.playerFiles[5];
                players[i].name = Constants.playerNames[5];
                players[i].gender = Constants.playerGenders[5];
            } else if (selectedCharacters[i].equals("zombie_whole")) {
                players[i].characterFileName = Constants.playerFiles[6];
                players[i].name = Constants.playerNames[6];
                players[i].gender = Constants.playerGenders[6];
            } else if (selectedCharacters[i].equals("astronaut_whole")) {
                players[i].characterFileName = Constants.playerFiles[7];
                players[i].name = Constants.playerNames[7];
                players[i].gender = Constants.playerGenders[7];
            } else if (selectedCharacters[i].equals("cale_whole")) {
                players[i].characterFileName = Constants.playerFiles[8];
                players[i].name = Constants.playerNames[8];
                players[i].gender = Constants.playerGenders[8];
            } else if (selectedCharacters[i].equals("manabu_whole")) {
                players[i].characterFileName = Constants.playerFiles[9];
                players[i].name = Constants.playerNames[9];
                players[i].gender = Constants.playerGenders[9];
            } else if (selectedCharacters[i].equals("martin_whole")) {
                players[i].characterFileName = Constants.playerFiles[10];
                players[i].name = Constants.playerNames[10];
                players[i].gender = Constants.playerGenders[10];
            } else if (selectedCharacters[i].equals("marvin_whole")) {
                players[i].characterFileName = Constants.playerFiles[11];
                players[i].name = Constants.playerNames[11];
                players[i].gender = Constants.playerGenders[11];
            } else if (selectedCharacters[i].equals("paul_whole")) {
                players[i].characterFileName = Constants.playerFiles[12];
                players[i].name = Constants.playerNames[12];
                players[i].gender = Constants.playerGenders[12];
            }
        }

        // One row per player and one column per hole, all starting at zero.
        scores = new int[players.length][course.getHoleCount()];

        currentHoleIndex = 0;
    }

    /**
     * Loads the map first so a missing name and par are filled from it, then wraps the hole in a
     * one-hole course named after the hole.
     */
    public void newGame(int playerCount, Hole hole) {

        loadHoleMap(hole);

        Course course = new Course();
        course.setHoles(new Hole[]{hole});
        course.name = hole.name;

        newGame(playerCount, course);
    }

    public void newGame(int playerCount, TileMap map, int par) {

        // The map is already set here, so loadHoleMap keeps it and keeps the given par.
        Hole tempHole = new Hole();
        tempHole.par = par;
        tempHole.map = map;
        tempHole.name = map.getName();

        newGame(playerCount, tempHole);
    }

    public void newGame(int playerCount, TileMap map) {
        // Uses the map's own default par.
        newGame(playerCount, map, map.getDefaultPar());
    }

    /**
     * Loads the current hole's map if it is still missing.
     */
    public TileMap getCurrentMap() {
        Hole hole = course.getHole(currentHoleIndex);
        loadHoleMap(hole);
        return hole.map;
    }

    private DailyQuest _dailyQuest;

    /**
     * Keeps the cached quest while its stored day is at least today and its year at least this
     * year; otherwise it makes a new quest and saves at once. For example, a quest from day 40
     * asked for on day 41 of the same year fails the day test and is replaced. A quest from day
     * 365 of last year fails the year test on day 1.
     */
    public DailyQuest getDailyQuest(int dayOfYear) {

        int year = Calendar.getInstance().get(Calendar.YEAR);
        int today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);

        if (_dailyQuest != null && _dailyQuest.getDayOfYear() >= today
                && _dailyQuest.getYear() >= year) {
            // the stored quest is still valid for today
        } else {

            // 1 - 3 numbers
            int workTotal = new Random().nextInt(3) + 1;
            DailyQuest.QuestType randomQuestType = DailyQuest.QuestType
                    .getRandom();

            // Stays empty if the random type is none of the three handled below.
            String description = "";

            // Uses the plural text key filled with the count, or the singular key without a count
            // when the count is 1.
            if (randomQuestType == DailyQuest.QuestType.BIRDIE) {
                description = _director.getLocalizationManager().getString(
                        "throw_birdies", new String[]{Integer.toString(workTotal)});
                if (workTotal == 1) {
                    description = _director.getLocalizationManager().getString(
                            "throw_birdie");
                }
            } else if (randomQuestType == DailyQuest.QuestType.EAGLE) {
                description = _director.getLocalizationManager().getString(
                        "throw_eagles", new String[]{Integer.toString(workTotal)});
                if (workTotal == 1) {
                    description = _director.getLocalizationManager().getString(
                            "throw_eagle");
                }
            } else if (randomQuestType == DailyQuest.QuestType.HOLE_IN_ONE) {
                description = _director.getLocalizationManager().getString(
                        "throw_hole_in_ones", new String[]{Integer.toString(workTotal)});
                if (workTotal == 1) {
                    description = _director.getLocalizationManager().getString(
                            "throw_hole_in_one");
                }
            }

            // Stamps the quest with the current day and year so the validity check above can
            // compare against them later.
            _dailyQuest = new DailyQuest(Calendar.getInstance().get(
                    Calendar.DAY_OF_YEAR), Calendar.getInstance().get(
                    Calendar.YEAR), description, randomQuestType, workTotal);

            // Writes the new quest right away so a restart on the same day keeps the same quest.
            saveGameFile();
        }

        return _dailyQuest;
    }

    public TileMap getHoleMap(int holeNumber) {

        // Uses the same lazy map load as getCurrentMap, for any hole index.
        Hole hole = course.getHole(holeNumber);

        loadHoleMap(hole);

        return hole.map;
    }

    /**
     * Fetches the map only when it is missing. It then fills a null name from the map, and
     * replaces a par of zero or less with the map's default par.
     */
    public void loadHoleMap(Hole hole) {
        if (hole.map == null) {
            hole.map = _director.getDataManager().getMap(hole.mapFileName);

            if (hole.name == null) {
                hole.name = hole.map.getName();
            }
            if (hole.par <= 0) {
                hole.par = hole.map.getDefaultPar();
            }
        }
    }

    // creates disc instances from owned disc ids
    public ArrayList<DiscInstance> getPlayerDiscInstances() {
        // Order follows HashSet iteration, not ascending id order.
        ArrayList<DiscInstance> discs = new ArrayList<>();

        for (int discId : ownedDiscs) {
            discs.add(_director.getDataManager().getDisc(discId));
        }

        return discs;
    }

    /**
     * Must read fields in exactly the order saveGameFile writes them. Exceptions pass up to
     * initializeData, and false is returned only when the file does not exist.
     */
    @SuppressWarnings("unchecked")
    public boolean loadGameFile() {

        FileHandle fh = Gdx.files.local(_saveFileName);

        if (!fh.exists()) {
            return false;
        } else {

            Logger.log("Load save file at path: " + fh.file().getAbsolutePath());

            BinarySerializer serializer = new BinarySerializer();
            byte[] data = fh.readBytes();

            Logger.log("Save data length: " + data.length);

            serializer.startDeserializingWith(new SerializedData(data));

            // Six-bit version; saveGameFile currently writes 3.
            int version = serializer.getDataBits(6);

            String slots = "";

            for (int i = 0; i < unlockedBagSlots.length; i++) {
                // Reads one bit per slot, in the same order as the save loop.
                unlockedBagSlots[i] = serializer.getUnsignedDataBits(1) == 1;
                slots += unlockedBagSlots[i] ? " [open]" : " [LOCKED]";
            }

            Logger.log("Disc slots:" + slots);

            slots = "";
            for (int i = 0; i < playerBag.length; i++) {
                // Reads ten unsigned bits per slot, the same width used when saving.
                playerBag[i] = serializer.getUnsignedDataBits(10);
                slots += " " + playerBag[i];
            }

            Logger.log("Slot selections:" + slots);

            // Restores ownership and copies each saved health onto the shared DiscInstance held by
            // the data manager, which is where save reads health from.
            ArrayList<DiscStatus> statuses = (ArrayList<DiscStatus>) serializer.getObject();
            for (DiscStatus stat : statuses) {
                ownedDiscs.add(stat.id);
                _director.getDataManager().getDisc(stat.id).health = stat.health;
            }

            Logger.log("Player has got the following discs:");
            for (int discId : ownedDiscs) {
                Logger.log(" id " + discId + ", health "
                        + _director.getDataManager().getDisc(discId).health);
            }

            likedUsOnFacebook = serializer.getBoolean();
            likedProdigyOnFacebook = serializer.getBoolean();

            // Adding one here means each load counts as a new session.
            sessionNumber = serializer.getSignedDataBits(31) + 1;

            Logger.log("Data: " + likedUsOnFacebook + " "
                    + likedProdigyOnFacebook + " sn: " + sessionNumber);

            playerCourses = (ArrayList<Course>) serializer.getObject();

            if (playerCourses == null) {
                Logger.log("No player courses");
                playerCourses = new ArrayList<>();
            } else {
                Logger.log("Player courses:");
                for (Course c : playerCourses) {
                    Logger.log("Name: " + c.name);

                    for (Hole h : c.getHoles()) {
                        Logger.log("Hole " + h.name);
                    }
                }
            }

            // May be null if no quest was stored; getDailyQuest then makes a new one.
            _dailyQuest = (DailyQuest) serializer.getObject();

            // version 0 save end
            if (version <= 0) {
                // Each early return logs the padding bits left before the next byte and whether
                // all data was consumed; these values are only logged.
                int remainder = serializer.getToNextByte();
                boolean readComplete = serializer.isDoneDeserializing();
                Logger.log("Save file version: " + version + " remainder: "
                        + remainder + " read complete: " + readComplete);
                return true;
            }

            // version 1 upwards
            HashMap<String, Integer> highScores = (HashMap<String, Integer>) serializer
                    .getObject();
            // High scores are applied only to course keys present in the current dictionary; other
            // keys are skipped.
            HashMap<String, Course> courseDictionary = _director
                    .getDataManager().getCourseDictionary();
            for (String courseKey : highScores.keySet()) {
                Course c = courseDictionary.get(courseKey);
                if (c != null)
                    c.highScore = highScores.get(courseKey);
            }

            if (version <= 1) {
                int remainder = serializer.getToNextByte();
                boolean readComplete = serializer.isDoneDeserializing();
                Logger.log("Save file version: " + version + " remainder: "
                        + remainder + " read complete: " + readComplete);
                return true;
            }

            // version 2 upwards
            for (int i = 0; i < selectedCharacters.length; i++) {
                selectedCharacters[i] = serializer.getCompressedString();
            }

            if (version <= 2) {
                int remainder = serializer.getToNextByte();
                boolean readComplete = serializer.isDoneDeserializing();
                Logger.log("Save file version: " + version + " remainder: "
                        + remainder + " read complete: " + readComplete);
                return true;
            }

            // Replaces the stats made by reset and attaches the director's achievement manager, as
            // the constructor path does.
            stats = (Stats) serializer.getObject();
            stats.setAchievementManager(_director.getAchievementManager());

            slots = "";
            for (int i = 0; i < unlockedCharacters.length; i++) {
                unlockedCharacters[i] = serializer.getCompressedString();
                slots += unlockedCharacters[i];
            }

            Logger.log("Characters:" + slots);

            if (version <= 3) {
                int remainder = serializer.getToNextByte();
                boolean readComplete = serializer.isDoneDeserializing();
                Logger.log("Save file version: " + version + " remainder: "
                        + remainder + " read complete: " + readComplete);
                return true;
            }

            // Versions above 3 have no further fields in this reader.
            int remainder = serializer.getToNextByte();
            boolean readComplete = serializer.isDoneDeserializing();
            Logger.log("Save file version: " + version + " remainder: "
                    + remainder + " read complete: " + readComplete);
            return true;
        }

    }

    /**
     * Writes the whole progress state in the order loadGameFile reads it, then replaces the file
     * without appending.
     */
    public void saveGameFile() {

        Logger.log("#Save data");

        BinarySerializer serializer = new BinarySerializer();

        serializer.startSerializing(8);

        // save file version number
        serializer.addSignedDataBits(3, 6);

        for (int i = 0; i < unlockedBagSlots.length; i++) {
            serializer.addUnsignedDataBits(unlockedBagSlots[i] ? 1 : 0, 1);
        }

        for (int i = 0; i < playerBag.length; i++) {
            serializer.addUnsignedDataBits(playerBag[i], 10);
        }

        // Pairs each owned id with its current health so disc wear survives a restart.
        ArrayList<DiscStatus> statuses = new ArrayList<>();
        for (int discId : ownedDiscs) {
            DiscInstance disc = _director.getDataManager().getDisc(discId);
            DiscStatus stat = new DiscStatus();
            stat.id = discId;
            stat.health = disc.health;
            statuses.add(stat);
        }

        serializer.addObject(statuses);

        serializer.addBoolean(likedUsOnFacebook);
        serializer.addBoolean(likedProdigyOnFacebook);

        // Stored in 31 signed bits; the loader adds one when reading it back.
        serializer.addSignedDataBits(sessionNumber, 31);

        serializer.addObject(playerCourses);

        serializer.addObject(_dailyQuest);

        // course highscores
        HashMap<String, Integer> highScores = new HashMap<>();
        HashMap<String, Course> courseDictionary = _director.getDataManager()
                .getCourseDictionary();
        for (String courseKey : courseDictionary.keySet()) {
            Course c = courseDictionary.get(courseKey);
            highScores.put(courseKey, c.highScore);
        }

        serializer.addObject(highScores);

        for (int i = 0; i < selectedCharacters.length; i++) {
            serializer.addCompressedString(selectedCharacters[i]);
        }

        serializer.addObject(stats);

        for (int i = 0; i < unlockedCharacters.length; i++) {
            serializer.addCompressedString(unlockedCharacters[i]);
        }

        SerializedData data = serializer.finalizeSerializing();
        // The false argument overwrites any existing file instead of appending to it.
        Gdx.files.local(_saveFileName).writeBytes(data.getData(), false);
    }
}
