/*
 * Plain fields with one getter and setter each; because it is Serializable, the model form can
 * receive one through its intent.
 */
package com.belrorio.tournamentmanager.model;

import java.io.Serializable;

/**
 * A saved team name, offered again as a suggestion; added marks it as added to the group on screen.
 */
public class Model implements Serializable {

    /**
     * The model form compares this id with the id found for a name, so saving a model under its
     * own name is not refused as a duplicate.
     */
    private long id;
    private String name;
    private String description;
    private int counter;
    private long timestamp;
    /**
     * Not stored by the model form, so it stays false until setAdded is called.
     */
    private boolean added;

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

    public int getCounter() {
        return counter;
    }

    public void setCounter(int counter) {
        this.counter = counter;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isAdded() {
        return added;
    }

    public void setAdded(boolean added) {
        this.added = added;
    }
}
