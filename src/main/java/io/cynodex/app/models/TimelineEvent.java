package io.cynodex.app.models;

/**
 * One step of the order timeline. icon is a drawable resource id.
 */
public class TimelineEvent {
    public int type;
    public String title;
    public String description;
    public int icon;
    public boolean done = false;
    public boolean active = false;

    public TimelineEvent(int type, String title, String description, int icon) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.icon = icon;
    }
}
