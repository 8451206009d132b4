/*
 * Read-only view of a Module row, whose package-private fields are set directly by
 * AppDatabase.readModules. setLayout changes only this object; AppDatabase.setModuleLayout is what
 * stores the layout.
 */
package com.appyet.data;

/**
 * A module of the app's navigation: Feed, Media, FeedGroup, FeedQuery or Forum.
 */
public class Module {
    Long moduleId;
    String guid;
    String type;
    String name;
    String link;
    String jsonData;
    String layout;

    public Long getModuleId() {
        return moduleId;
    }

    public String getGuid() {
        return guid;
    }

    public String getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    /** The module's address; for the Forum module the forum server's address. */
    public String getLink() {
        return link;
    }

    /** A FeedGroup module's JSON data: {"feedIds":[...]}. */
    public String getJsonData() {
        return jsonData;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }
}
