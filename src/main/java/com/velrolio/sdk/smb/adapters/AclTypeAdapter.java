/*
 * Gson deserializer that turns an ACL JSON object keyed by id into two maps: one from each id to
 * its read flag, one to its write flag.
 */
package com.velrolio.sdk.smb.adapters;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.velrolio.sdk.smb.response.ACL;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads an ACL object, {"<id>": {"read": true, "write": false}, ...}, whose keys are ids rather
 * than field names.
 */
public class AclTypeAdapter implements JsonDeserializer<ACL> {

    @Override
    public ACL deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        HashMap<String, Boolean> readAccess = new HashMap<>();
        HashMap<String, Boolean> writeAccess = new HashMap<>();
        // Each key is an id, and its value must be an object; otherwise getAsJsonObject throws
        // IllegalStateException.
        for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
            JsonObject permissions = entry.getValue().getAsJsonObject();
            // A missing flag leaves the id out of that map rather than storing false, so {"*":
            // {"read": true}} gives read {*=true} and an empty write map.
            if (permissions.has("read")) {
                readAccess.put(entry.getKey(), permissions.get("read").getAsBoolean());
            }
            if (permissions.has("write")) {
                writeAccess.put(entry.getKey(), permissions.get("write").getAsBoolean());
            }
        }
        return new ACL(readAccess, writeAccess);
    }
}
