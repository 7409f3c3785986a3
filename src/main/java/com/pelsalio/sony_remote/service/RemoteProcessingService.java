/*
 * Builds the list of RemoteMetadata entries from remotes.json in the assets. The file is read
 * whole into memory as UTF-8 and parsed as a JSON array of objects. Each entry must have name and
 * image, while file, smart, type and ac fall back to org.json's defaults of an empty string and
 * false.
 */
package com.pelsalio.sony_remote.service;

import android.content.Context;

import com.pelsalio.sony_remote.model.RemoteMetadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * Reads the remotes the app offers from the remotes.json data file in its assets.
 */
public class RemoteProcessingService {
    private static final String REMOTES_FILE = "remotes.json";

    private final Context context;

    public RemoteProcessingService(Context context) {
        this.context = context;
    }

    /**
     * The remotes in file order; empty when the file can't be read.
     */
    public ArrayList<RemoteMetadata> processRemotes() {
        ArrayList<RemoteMetadata> remotes = new ArrayList<>();
        try (InputStream in = context.getAssets().open(REMOTES_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies the asset into memory in 4 KB chunks until read reports no more bytes.
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            JSONArray array = new JSONArray(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (int i = 0; i < array.length(); i++) {
                JSONObject remote = array.getJSONObject(i);
                // A missing name or image throws JSONException, which ends the loop; the entries
                // added before it are still returned.
                remotes.add(new RemoteMetadata(remote.getString("name"), remote.getString("image"),
                        remote.optString("file"), remote.optBoolean("smart"), remote.optString("type"),
                        remote.optBoolean("ac")));
            }
        } catch (IOException | JSONException e) {
            // Read and parse errors are only printed, and the method returns what it has so far.
            e.printStackTrace();
        }
        return remotes;
    }
}
