/*
 * Content provider used only for its onCreate, which passes the app's package name to
 * ConsentInitializer.initialize; every data method is a no-op that reports zero rows or null.
 */
package com.syvano.manifest;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import consent.ConsentInitializer;

public class BGNConsentModuleProvider extends ContentProvider {

    /**
     * No data is stored, so delete, getType, insert, query and update report nothing found or
     * changed.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        // A content provider is created before Application.onCreate runs, so consent setup happens
        // early in process start; getContext is non-null inside onCreate.
        ConsentInitializer.initialize(getContext().getPackageName());
        // Returning true tells the system the provider loaded.
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection,
                        @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection,
                      @Nullable String[] selectionArgs) {
        return 0;
    }
}
