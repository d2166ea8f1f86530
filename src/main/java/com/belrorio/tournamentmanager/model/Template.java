/*
 * Holds one team's stored fields, plus the Group it belongs to and an on-screen selection flag.
 * Every field is read and written only through its plain getter and setter, with no checks. Rules
 * such as keeping value between minValue and maxValue, or completed and locked at 0 or 1, are
 * therefore not kept here. Because the class is Serializable, writing an instance writes the whole
 * object, including its Group.
 */
package com.belrorio.tournamentmanager.model;

import java.io.Serializable;

/**
 * A team of a group, with its value (score) and the list row it is shown in.
 */
public class Template implements Serializable {

    /**
     * Starts at 0 from Java's default until the stored row's id is set.
     */
    private long id;
    private String name;
    private String description;
    private String color;
    /**
     * Kept as ints rather than booleans; the setters accept any int, not only 0 and 1.
     */
    private int completed;
    private int locked;
    /**
     * The range and step are only carried here; setValue does not compare value with them.
     */
    private int minValue;
    private int maxValue;
    private int incrementValue;
    private int value;
    private int startValue;
    /**
     * A value of 0 is what DateHelper.getDateTime turns into an empty text.
     */
    private long timestamp;
    private long index;
    private String icon;
    /**
     * Serializing a Template also serializes this reference, so Group must be serializable too, or
     * writing fails with NotSerializableException.
     */
    private Group group;
    private long position;
    /**
     * Defaults to false and is only set through setSelected.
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

    public int getValue() {
        return value;
    }

    public void setValue(int value) {
        this.value = value;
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
