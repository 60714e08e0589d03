package com.velrolio.sdk.classes.core;

import com.velrolio.sdk.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Vector;

/**
 * Reads OpenVPN config text: one directive per line with its arguments separated by blanks,
 * comment lines starting with '#' or ';', and inline blocks such as <ca>...</ca> whose whole text
 * becomes the single argument of the directive named by the tag.
 */
public class OvpnConfigParser {

    private final HashMap<String, Vector<Vector<String>>> options = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader bufferedReader = new BufferedReader(reader);
        String line;
        while ((line = bufferedReader.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            Vector<String> args = new Vector<>();
            if (line.startsWith("<") && line.endsWith(">") && !line.startsWith("</")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder content = new StringBuilder();
                String blockLine;
                while (true) {
                    blockLine = bufferedReader.readLine();
                    if (blockLine == null) {
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    }
                    if (blockLine.trim().equals("</" + tag + ">")) {
                        break;
                    }
                    content.append(blockLine).append('\n');
                }
                args.add(tag);
                args.add(content.toString());
            } else {
                for (String arg : line.split("\\s+")) {
                    args.add(arg);
                }
            }
            String name = args.get(0);
            if (!options.containsKey(name)) {
                options.put(name, new Vector<Vector<String>>());
            }
            options.get(name).add(args);
        }
    }

    /**
     * The first "remote host [port [proto]]" line gives the server; a config without one cannot
     * be connected.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        Vector<Vector<String>> remotes = options.get("remote");
        if (remotes == null || remotes.get(0).size() < 2) {
            throw new ConfigParseError("No remote server in config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remotes.get(0).get(1);
        return profile;
    }
}
