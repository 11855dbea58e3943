package com.taldarel;

/**
 * One of the user's own trainers, as the app server lists them.
 */
public class Trainer {

    private String name;
    private int id;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
