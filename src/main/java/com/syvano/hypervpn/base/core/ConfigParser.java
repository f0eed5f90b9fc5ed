/*
 * Turns OpenVPN configuration text into a VpnProfile in two steps: parseLines, or parseReader
 * after it has read every line, fills the shared directives list, and buildProfile then walks that
 * list. Each directive is a list of words whose first word is its name. An inline file becomes a
 * two-word directive made of the block name and the tagged file text. Each parseLines call adds to
 * what earlier calls read, so buildProfile sees all of it.
 */
package com.syvano.hypervpn.base.core;

import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads OpenVPN configuration text: one directive a line, words split at blanks unless quoted,
 * "#" or ";" starting a comment line, and a file given inline between {@code <name>} and
 * {@code </name>}. buildProfile turns what was read into a VpnProfile.
 */
public class ConfigParser {
    /**
     * Every entry holds at least one word, because only trimmed, non-empty lines are split and
     * such a line starts with a word.
     */
    private final List<List<String>> directives = new ArrayList<>();

    public void parseLines(List<String> lines) {
        List<String> block = null;
        String blockName = null;
        for (String raw : lines) {
            String line = raw.trim();
            // Inside a block, every line except the closing tag is kept untrimmed, comment lines
            // included.
            if (blockName != null) {
                if (line.equals("</" + blockName + ">")) {
                    List<String> inline = new ArrayList<>();
                    inline.add(blockName);
                    // The kept lines are joined with newlines after INLINE_TAG; for example, <ca>,
                    // two lines, then </ca> gives ca followed by the tagged two-line text.
                    inline.add(VpnProfile.INLINE_TAG + TextUtils.join("\n", block));
                    directives.add(inline);
                    blockName = null;
                } else {
                    block.add(raw);
                }
            } else if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                // The text between the angle brackets names the block; for example, <tls-auth>
                // gives tls-auth.
                blockName = line.substring(1, line.length() - 1);
                block = new ArrayList<>();
            } else if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                directives.add(splitWords(line));
            }
        }
    }

    public void parseReader(Reader reader) throws IOException {
        List<String> lines = new ArrayList<>();
        BufferedReader in = new BufferedReader(reader);
        for (String line = in.readLine(); line != null; line = in.readLine()) lines.add(line);
        parseLines(lines);
    }

    private static List<String> splitWords(String line) {
        List<String> words = new ArrayList<>();
        StringBuilder word = null;
        char quote = 0;
        for (int i = 0; i < line.length(); i++) {
            char c = line.charAt(i);
            // Inside single quotes a backslash is kept as it is; inside double quotes it takes the
            // next character literally, so \" adds a quote to the word.
            if (quote != 0) {
                if (c == quote) quote = 0;
                else if (c == '\\' && quote == '"' && i + 1 < line.length()) word.append(line.charAt(++i));
                else word.append(c);
            } else if (Character.isWhitespace(c)) {
                if (word != null) words.add(word.toString());
                word = null;
            } else {
                // The word starts before the quote is opened, so an empty pair of quotes still
                // gives an empty word; for example, setenv X "" gives three words, the last of
                // them empty.
                if (word == null) word = new StringBuilder();
                if (c == '"' || c == '\'') quote = c;
                else if (c == '\\' && i + 1 < line.length()) word.append(line.charAt(++i));
                else word.append(c);
            }
        }
        // Flushes the last word, since a line need not end in a blank.
        if (word != null) words.add(word.toString());
        return words;
    }

    /**
     * The remotes become server entries (port 1194 and the "proto" protocol unless the line
     * names its own), the certificate, key, tls-auth, pkcs12 and crl-verify files go to their
     * fields, management directives are left to the app, and every other directive is kept.
     */
    public VpnProfile buildProfile() {
        VpnProfile profile = new VpnProfile();
        // udp stands unless a proto directive names another protocol.
        String proto = "udp";
        // First pass: the last proto directive wins and applies to every remote, even one written
        // above it.
        for (List<String> words : directives) {
            if (words.get(0).equals("proto") && words.size() > 1) proto = words.get(1);
        }

        for (List<String> words : directives) {
            String name = words.get(0);
            String value = words.size() > 1 ? words.get(1) : null;
            switch (name) {
                case "remote":
                    if (value == null) break;
                    ServerEntry server = new ServerEntry();
                    server.host = value;
                    // Without a third word, the port stays at whatever ServerEntry starts with.
                    if (words.size() > 2) server.port = words.get(2);
                    server.proto = words.size() > 3 ? words.get(3) : proto;
                    profile.servers.add(server);
                    // The first remote's host names the profile.
                    if (profile.name == null) profile.name = value;
                    break;
                case "proto":
                    break;
                case "ca":
                    profile.caFilename = value;
                    break;
                case "cert":
                    profile.clientCertFilename = value;
                    break;
                case "key":
                    profile.clientKeyFilename = value;
                    break;
                case "tls-auth":
                    profile.tlsAuthFilename = value;
                    // For example, tls-auth ta.key 1 stores ta.key and adds key-direction 1 to the
                    // options.
                    if (words.size() > 2) profile.options.add("key-direction " + words.get(2));
                    break;
                case "pkcs12":
                    profile.pkcs12Filename = value;
                    break;
                case "crl-verify":
                    profile.crlFilename = value;
                    break;
                default:
                    // Every other directive is rebuilt into one option line through join, so its
                    // quoting survives.
                    if (!name.startsWith("management")) profile.options.add(join(words));
            }
        }
        return profile;
    }

    private static String join(List<String> words) {
        StringBuilder line = new StringBuilder();
        for (String word : words) {
            if (line.length() > 0) line.append(' ');
            // Words that are empty or contain a blank, a quote, a backslash, # or ; are quoted so
            // that splitWords reads them back whole; for example, the word my file becomes "my
            // file".
            boolean quote = word.isEmpty() || word.matches(".*[\\s\"'\\\\#;].*");
            line.append(quote ? "\"" + word.replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : word);
        }
        return line.toString();
    }
}
