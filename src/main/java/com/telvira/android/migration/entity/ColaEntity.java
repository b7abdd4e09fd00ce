/*
 * Holds a migration payload for Gson, made of a schema version that defaults to the current
 * DaoMaster schema and one JsonObject. That object keeps category, folder, note and relation
 * arrays under keys of those names. Getters and setters read and write the object directly.
 */
package com.telvira.android.migration.entity;

import app.json.JsonUtils;
import com.telvira.android.entity.Entity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.annotations.Expose;

import com.telvira.greendao.DaoMaster;

public class ColaEntity extends Entity {

    @Expose
    private int version = DaoMaster.SCHEMA_VERSION;
    @Expose
    private JsonObject entity = new JsonObject();

    public static ColaEntity fromJson(String json) {
        return (ColaEntity) JsonUtils.fromJson(json, ColaEntity.class);
    }

    public JsonArray getCategory() {
        // getAsJsonArray returns null when the key is absent and throws ClassCastException if the
        // member is not an array, and the same holds for the other getters.
        return entity.getAsJsonArray("category");
    }

    public JsonObject getEntity() {
        return entity;
    }

    public JsonArray getFolder() {
        return entity.getAsJsonArray("folder");
    }

    public JsonArray getNote() {
        return entity.getAsJsonArray("note");
    }

    public JsonArray getRelation() {
        return entity.getAsJsonArray("relation");
    }

    public int getVersion() {
        return version;
    }

    public void setCategory(JsonArray category) {
        // add replaces any existing member with that key, and a null argument is stored as
        // JsonNull.
        entity.add("category", category);
    }

    public void setFolder(JsonArray folder) {
        entity.add("folder", folder);
    }

    public void setNote(JsonArray note) {
        entity.add("note", note);
    }

    public void setRelation(JsonArray relation) {
        entity.add("relation", relation);
    }

    public void setVersion(int version) {
        this.version = version;
    }
}
