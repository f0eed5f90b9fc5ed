package com.syvano.hypervpn.base.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.syvano.hypervpn.R;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Serializable;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.UUID;

/**
 * A server's OpenVPN configuration as ConfigParser reads it: the remotes, the certificate and key
 * files (a path, or the content itself behind INLINE_TAG) and every other directive as written.
 */
public class VpnProfile implements Serializable {
    private static final long serialVersionUID = 1L;
    public static final String INLINE_TAG = "[[INLINE]]";
    static final String NAME_TAG = "[[NAME]]";
    private static final String CONFIG_FILE = "android.conf";
    private static final String SERVICE = "com.syvano.hypervpn.base.core.OpenVPNService";

    private final String uuid = UUID.randomUUID().toString();
    int version;

    public String name;
    public boolean nativeRouting;
    public boolean blockListMode = true;
    public boolean allowBypass;
    public ArrayList<ServerEntry> servers = new ArrayList<>();
    public HashSet<String> appList = new HashSet<>();
    public String caFilename;
    public String clientCertFilename;
    public String clientKeyFilename;
    public String tlsAuthFilename;
    public String pkcs12Filename;
    public String crlFilename;
    final ArrayList<String> options = new ArrayList<>();

    public String getId() {
        return uuid;
    }

    /**
     * Data that is a file's content rather than its path.
     */
    public static boolean isEmbedded(String data) {
        return data != null && (data.startsWith(INLINE_TAG) || data.startsWith(NAME_TAG));
    }

    /**
     * Whether the engine runs inside the app's process instead of as the openvpn executable
     * driven over its management interface. This build has only the executable.
     */
    public static boolean isEmbedded(Context context) {
        return false;
    }

    /**
     * Drops apps from the app list that are no longer installed.
     */
    public void prepare(Context context) {
        PackageManager packageManager = context.getPackageManager();
        for (Iterator<String> apps = appList.iterator(); apps.hasNext(); ) {
            try {
                packageManager.getApplicationInfo(apps.next(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                apps.remove();
            }
        }
    }

    /**
     * R.string.no_error_found, or the string that tells what the profile lacks.
     */
    public int checkProfile(Context context) {
        return servers.isEmpty() ? R.string.no_remote_defined : R.string.no_error_found;
    }

    /**
     * The service is named rather than referenced, so that profiles are read and kept by code
     * that is built without it.
     */
    public Intent getStartServiceIntent(Context context) {
        String prefix = context.getPackageName();
        return new Intent().setClassName(context, SERVICE)
                .putExtra(prefix + ".profileUUID", uuid)
                .putExtra(prefix + ".profileVersion", version);
    }

    static File configFile(Context context) {
        return new File(context.getCacheDir(), CONFIG_FILE);
    }

    /**
     * Writes the configuration the openvpn executable reads, with every embedded file inline.
     */
    public void writeConfig(Context context) throws IOException {
        try (Writer out = new FileWriter(configFile(context))) {
            for (String option : options) out.write(option + "\n");
            for (ServerEntry server : servers) {
                out.write("remote " + server.host + " " + server.port + " " + server.proto + "\n");
            }
            writeFile(out, "ca", caFilename);
            writeFile(out, "cert", clientCertFilename);
            writeFile(out, "key", clientKeyFilename);
            writeFile(out, "tls-auth", tlsAuthFilename);
            writeFile(out, "pkcs12", pkcs12Filename);
            writeFile(out, "crl-verify", crlFilename);
        }
    }

    private static void writeFile(Writer out, String directive, String file) throws IOException {
        if (file == null) return;
        if (!isEmbedded(file)) {
            out.write(directive + " \"" + file.replace("\\", "\\\\").replace("\"", "\\\"") + "\"\n");
            return;
        }
        String content = file.substring(file.indexOf(INLINE_TAG) + INLINE_TAG.length());
        out.write("<" + directive + ">\n" + content + (content.endsWith("\n") ? "" : "\n") + "</" + directive + ">\n");
    }
}
