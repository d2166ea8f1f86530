package com.belrorio.tournamentmanager.model;

/**
 * A table's name and the columns DBHelper.checkDbIsValid expects it to have.
 */
public class Table {

    private final String name;
    private final String[] columns;

    public Table(String name, String[] columns) {
        this.name = name;
        this.columns = columns;
    }

    public String getName() {
        return name;
    }

    public String[] getColumns() {
        return columns;
    }
}
