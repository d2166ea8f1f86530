/*
 * Holds a group's stored values plus two values counted by the list, with one getter and setter
 * each; because it is Serializable, the forms receive it as an intent extra.
 */
package com.belrorio.tournamentmanager.model;

import java.io.Serializable;

/**
 * A tournament: its teams are templates and its bracket is made of games. Position is the row the list shows it in; noTemplates is the team count the list counted.
 */
public class Group implements Serializable {

    private long id;
    private String name;
    /**
     * AddGroupActivity always saves this as at least 1, because an empty or non-positive entry
     * becomes 1.
     */
    private int incrementValue;
    private String description;
    /**
     * A colour name from colors_array; the group form starts new groups at "red".
     */
    private String color;
    /**
     * The group form gives a new group the list index it was passed, and an update keeps this
     * value.
     */
    private long index;
    /**
     * New groups created by the form get an empty string, and updates keep the stored value.
     */
    private String icon;
    private int generated;
    private long position;
    /**
     * AddGroupActivity never writes this field; the group list fills it in.
     */
    private int noTemplates;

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

    public int getIncrementValue() {
        return incrementValue;
    }

    public void setIncrementValue(int incrementValue) {
        this.incrementValue = incrementValue;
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

    public int getGenerated() {
        return generated;
    }

    public void setGenerated(int generated) {
        this.generated = generated;
    }

    public long getPosition() {
        return position;
    }

    public void setPosition(long position) {
        this.position = position;
    }

    public int getNoTemplates() {
        return noTemplates;
    }

    public void setNoTemplates(int noTemplates) {
        this.noTemplates = noTemplates;
    }
}
