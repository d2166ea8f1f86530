/*
 * Holds one game as plain fields with a getter and setter for each, and has no logic of its own.
 * It is Serializable, so a Game can be put into a Bundle or intent extra, and the Group it holds
 * is also Serializable and travels with it. The score fields come in pairs for the two teams,
 * while the limit, step and start fields match the ones the team form asks for.
 */
package com.belrorio.tournamentmanager.model;

import java.io.Serializable;

/**
 * A game of one phase of a group's bracket: two teams, their scores and the next phase's game it feeds.
 */
public class Game implements Serializable {

    private long id;
    private String name;
    private String description;
    private String color;
    /**
     * completed, locked and confirmed are ints rather than booleans, as in the team form, which
     * saves 0 for completion and lock on a new team.
     */
    private int completed;
    private int locked;
    /**
     * The bounds, step and starting value for the scores, which are the same four values the team
     * form collects.
     */
    private int minValue;
    private int maxValue;
    private int incrementValue;
    /**
     * The first team's score; value2 holds the second team's.
     */
    private int value1;
    private int value2;
    private int startValue;
    private long timestamp;
    private long index;
    private String icon;
    private int confirmed;
    /**
     * These hold the ids of the two teams rather than the team objects, unlike group below.
     */
    private long team1Id;
    private long team2Id;
    /**
     * phase, pointer and nextPointer accept any int, because this class performs no range checks.
     */
    private int phase;
    private int pointer;
    private int nextPointer;
    /**
     * Holds the full Group object, so serialising a Game also serialises its Group.
     */
    private Group group;
    private long position;
    /**
     * Not set by any constructor, so it stays false until setSelected is called.
     */
    private boolean selected;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public int getCompleted() {
        return completed;
    }

    public void setCompleted(int completed) {
        this.completed = completed;
    }

    public int getLocked() {
        return locked;
    }

    public void setLocked(int locked) {
        this.locked = locked;
    }

    public int getMinValue() {
        return minValue;
    }

    public void setMinValue(int minValue) {
        this.minValue = minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
    }

    public int getIncrementValue() {
        return incrementValue;
    }

    public void setIncrementValue(int incrementValue) {
        this.incrementValue = incrementValue;
    }

    public int getValue1() {
        return value1;
    }

    public void setValue1(int value1) {
        this.value1 = value1;
    }

    public int getValue2() {
        return value2;
    }

    public void setValue2(int value2) {
        this.value2 = value2;
    }

    public int getStartValue() {
        return startValue;
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getIndex() {
        return index;
    }

    public void setIndex(long index) {
        this.index = index;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public int getConfirmed() {
        return confirmed;
    }

    public void setConfirmed(int confirmed) {
        this.confirmed = confirmed;
    }

    public long getTeam1Id() {
        return team1Id;
    }

    public void setTeam1Id(long team1Id) {
        this.team1Id = team1Id;
    }

    public long getTeam2Id() {
        return team2Id;
    }

    public void setTeam2Id(long team2Id) {
        this.team2Id = team2Id;
    }

    public int getPhase() {
        return phase;
    }

    public void setPhase(int phase) {
        this.phase = phase;
    }

    public int getPointer() {
        return pointer;
    }

    public void setPointer(int pointer) {
        this.pointer = pointer;
    }

    public int getNextPointer() {
        return nextPointer;
    }

    public void setNextPointer(int nextPointer) {
        this.nextPointer = nextPointer;
    }

    public Group getGroup() {
        return group;
    }

    public void setGroup(Group group) {
        this.group = group;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
