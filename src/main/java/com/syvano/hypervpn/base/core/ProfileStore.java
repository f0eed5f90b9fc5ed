package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the profiles the app connects with, one serialized file each in the app's files, and
 * remembers the profile last used and the one connected, so that a service the system restarts
 * can load its profile again.
 */
public class ProfileStore {
    private static final String PREFS = "vpn_profiles";
    private static final String LAST_USED = "lastUsedProfile";
    private static final String LAST_CONNECTED = "lastConnectedProfile";
    private static ProfileStore instance;

    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileStore getInstance(Context context) {
        if (instance == null) instance = new ProfileStore();
        return instance;
    }

    /**
     * Keeps the profile and writes it, one version up.
     */
    public synchronized void addProfile(Context context, VpnProfile profile) {
        profile.version++;
        profiles.put(profile.getId(), profile);
        write(context, profile);
    }

    public static void markUsed(Context context, VpnProfile profile) {
        getInstance(context).addProfile(context, profile);
        prefs(context).edit().putString(LAST_USED, profile.getId()).apply();
    }

    public static void saveLastProfile(Context context, VpnProfile profile) {
        ProfileStore store = getInstance(context);
        synchronized (store) {
            store.profiles.put(profile.getId(), profile);
            store.write(context, profile);
        }
        prefs(context).edit().putString(LAST_CONNECTED, profile.getId()).apply();
    }

    /**
     * The connection ended: a restarted service has no profile to go back to.
     */
    public static void release(Context context) {
        prefs(context).edit().remove(LAST_CONNECTED).apply();
    }

    public static VpnProfile loadLastProfile(Context context) {
        return loadProfile(context, prefs(context).getString(LAST_CONNECTED, null), 0, 0);
    }

    /**
     * The profile the user last connected with.
     */
    public static VpnProfile loadDefaultProfile(Context context) {
        return loadProfile(context, prefs(context).getString(LAST_USED, null), 0, 0);
    }

    /**
     * The profile with this id in at least this version. Another process may still be writing
     * it, so an older one is read again after 100 ms, up to the given number of times.
     */
    public static VpnProfile loadProfile(Context context, String uuid, int version, int tries) {
        if (uuid == null) return null;
        ProfileStore store = getInstance(context);
        for (int attempt = 0; ; attempt++) {
            VpnProfile profile;
            synchronized (store) {
                profile = store.profiles.get(uuid);
                if (profile == null || profile.version < version) {
                    VpnProfile stored = read(context, uuid);
                    if (stored != null) store.profiles.put(uuid, profile = stored);
                }
            }
            if (profile != null && profile.version >= version || attempt >= tries) return profile;
            SystemClock.sleep(100);
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static File file(Context context, String uuid) {
        return new File(context.getFilesDir(), uuid + ".vp");
    }

    private void write(Context context, VpnProfile profile) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file(context, profile.getId())))) {
            out.writeObject(profile);
        } catch (IOException e) {
            VpnLogger.logFailure("Could not save profile " + profile.getId(), e);
        }
    }

    private static VpnProfile read(Context context, String uuid) {
        File file = file(context, uuid);
        if (!file.exists()) return null;
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            return (VpnProfile) in.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            VpnLogger.logFailure("Could not load profile " + uuid, e);
            return null;
        }
    }
}
