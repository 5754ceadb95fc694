/*
 * Holds one day's quest, identified by day of year and year, with a work counter, a completion
 * flag and a reward-collected flag. increaseWork adds progress and sets the completion flag once
 * the counter reaches the total. serialize and deserialize read and write the fields in one fixed
 * order with fixed bit widths, so any change to one must be made to the other in the same
 * position.
 */
package com.daltabex.pdg2.objects;

import com.daltabex.pdg2.serialization.BinarySerializer;
import com.daltabex.pdg2.serialization.IBinarySerializable;

public class DailyQuest implements IBinarySerializable {
    private int dayOfYear;
    private int year;
    private String description;
    private int workDone;
    private int workTotal;
    private boolean completed;
    private boolean rewardCollected;
    private QuestType questType;

    /**
     * Leaves every field at its default so deserialize can fill it in.
     */
    public DailyQuest(){}

    /**
     * rewardCollected is not set here, so it starts false.
     */
    public DailyQuest(int dayOfYear,int year,String description,QuestType questType,int workTotal){
        this.completed = false;
        this.workDone = 0;
        this.dayOfYear = dayOfYear;
        this.year = year;
        this.description = description;
        this.questType = questType;
        this.workTotal = workTotal;
    }

    public void increaseWork(int work){
        workDone += work;
        // Completion latches: once set it stays true even if later work is negative. With
        // workTotal 3, calls of 2 and 2 give workDone 4 and completed true. With workTotal 0, any
        // call completes the quest.
        if(workDone >= workTotal && !completed)completed = true;
    }

    public boolean isRewardCollected() {
        return rewardCollected;
    }

    public void setRewardCollected(boolean rewardCollected) {
        this.rewardCollected = rewardCollected;
    }

    public int getDayOfYear() {
        return dayOfYear;
    }

    public void setDayOfYear(int dayOfYear) {
        this.dayOfYear = dayOfYear;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getWorkTotal() {
        return workTotal;
    }

    public void setWorkTotal(int workTotal) {
        this.workTotal = workTotal;
    }

    public boolean isCompleted(){
        return completed;
    }

    public int getWorkDone() {
        return workDone;
    }

    public QuestType getQuestType() {
        return questType;
    }

    public int getYear() {
        return year;
    }

    @Override
    public void serialize(BinarySerializer serializer) {
        // Four zero bits lead the record; deserialize reads and discards the same four bits.
        serializer.addUnsignedDataBits(0,4);
        serializer.addBoolean(completed);
        // Ten bits hold 0 to 1023 and fourteen bits hold 0 to 16383. workDone and workTotal below
        // use ten bits as well.
        serializer.addUnsignedDataBits(dayOfYear,10);
        serializer.addUnsignedDataBits(year,14);
        serializer.addCompressedString(description);
        serializer.addUnsignedDataBits(workDone,10);
        serializer.addUnsignedDataBits(workTotal,10);
        // The ordinal is stored, not the name, so reordering the enum constants changes the
        // meaning of saved records.
        serializer.addUnsignedDataBits(questType.ordinal(),8);
        serializer.addBoolean(rewardCollected);
    }

    @Override
    public IBinarySerializable deserialize(BinarySerializer serializer) {
        serializer.getUnsignedDataBits(4);// leading 4 bits are skipped
        completed = serializer.getBoolean();
        dayOfYear = serializer.getUnsignedDataBits(10);
        year = serializer.getUnsignedDataBits(14);
        description = serializer.getCompressedString();
        workDone = serializer.getUnsignedDataBits(10);
        workTotal = serializer.getUnsignedDataBits(10);
        int t = serializer.getUnsignedDataBits(8);
        // A stored value that is not an ordinal of a current constant throws
        // ArrayIndexOutOfBoundsException.
        questType = QuestType.values()[t];
        rewardCollected = serializer.getBoolean();
        return this;
    }

    public enum QuestType{
        HOLE_IN_ONE,
        BIRDIE,
        EAGLE;
        public static QuestType getRandom(){
            // Math.random() is in [0, 1), so with three constants the product truncates to 0, 1 or
            // 2 with equal chance.
            return values()[(int) (Math.random()*values().length)];
        }
    }
}
