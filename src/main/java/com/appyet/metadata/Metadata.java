/*
 * Reads the bundled metadata.json asset on each load call and lets Gson fill the public fields by
 * matching JSON keys to their exact, case-sensitive names, so renaming a field drops its value
 * without any error. A missing or unreadable asset comes out as UncheckedIOException, and
 * try-with-resources closes the reader either way.
 */
package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * The app's shipped content: modules, their feeds, feed queries and settings, read from the
 * asset metadata.json.
 */
public class Metadata {
    public static final String ASSET = "metadata.json";

    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;
    public MetadataSetting MetadataSetting;

    public static Metadata load(Context context) {
        try (Reader reader = new InputStreamReader(context.getAssets().open(ASSET), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, Metadata.class);
        } catch (IOException ex) {
            throw new UncheckedIOException(ex);
        }
    }
}
