package com.syterix.blazemusicplayer;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

/**
 * Smart playlist stored as an XML file in the .xautopf format. Its conditions become an SQL
 * condition string.
 */
public class SmartPlaylist {

    public final static String EXTENSION = ".xautopf";
    private final File playlistFile;
    private ArrayList<Condition> conditions;

    // No limit unless an enabled Limit element gives a count.
    private int limit = Integer.MAX_VALUE;
    private boolean filterDuplicates;
    // All unless a Conditions element says otherwise, so a file that fails to parse still runs.
    private String combineMethod = "All";

    //XML Tags
    private final String Root_Node = "SmartPlaylist";
    private final String Conditions_Node = "Conditions";
    private final String Condition_Node = "Condition";
    private final String Limit_Node = "Limit";

    /**
     * Parse errors are printed and swallowed. The object then keeps whatever was read before the
     * failure, and combineMethod stays All if no Conditions element was read.
     */
    public SmartPlaylist(File playlistFile) {
        this.playlistFile = playlistFile;
        conditions = new ArrayList<>();
        try {
            parseFile();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseFile() throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        BufferedReader bufferedReader = new BufferedReader(new FileReader(playlistFile));
        parser.setInput(bufferedReader);
        int event = parser.getEventType();

        // Elements are matched by name only, ignoring nesting. Every Condition adds an entry, and
        // a later Conditions element overwrites combineMethod.
        while (event != XmlPullParser.END_DOCUMENT) {
            switch (event) {
                case XmlPullParser.START_TAG:
                    String tag = parser.getName();

                    if (tag.contentEquals(Conditions_Node)) {
                        combineMethod = parser.getAttributeValue(null, "CombineMethod");
                    } else if (tag.contentEquals(Condition_Node)) {
                        String field = parser.getAttributeValue(null, "Field");
                        String comparison = parser.getAttributeValue(null, "Comparison");
                        String value = parser.getAttributeValue(null, "Value");
                        conditions.add(new Condition(field, comparison, value));
                    } else if (tag.contentEquals(Limit_Node)) {
                        // parseBoolean is true only for "true" in any case, so "True" parses as
                        // true. Count is read only when Enabled; a missing or non-numeric Count
                        // then throws and aborts the parse.
                        filterDuplicates = Boolean.parseBoolean(parser.getAttributeValue(null, "FilterDuplicates"));
                        if (Boolean.parseBoolean(parser.getAttributeValue(null, "Enabled")))
                            limit = Integer.parseInt(parser.getAttributeValue(null, "Count"));
                    }
                    break;
            }
            event = parser.next();
        }
        bufferedReader.close();
    }

    public void save() throws IOException {
        // The parent directory is created when missing so the FileWriter below can open the file.
        if (!playlistFile.exists() && !playlistFile.getParentFile().exists()) {
            if (playlistFile.getParentFile().mkdirs())
                if (!playlistFile.getParentFile().exists())
                    return;
        }

        XmlSerializer serializer = Xml.newSerializer();
        // append is false, so the whole file is rewritten each save.
        BufferedWriter writer = new BufferedWriter(new FileWriter(playlistFile, false));
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", null);
        serializer.startTag(null, Root_Node).attribute(null, "ShuffleMode", "None").attribute(null, "ShuffleSameArtistWeight", "0.5").attribute(null, "MinimumArtistGap", "0");
        {
            serializer.startTag(null, "Source").attribute(null, "Type", "1");
            {
                serializer.startTag(null, "Description");
                serializer.text("");
                serializer.endTag(null, "Description");

                serializer.startTag(null, Conditions_Node).attribute(null, "CombineMethod", combineMethod);
                for (Condition condition : conditions) {
                    serializer.startTag(null, Condition_Node);
                    serializer.attribute(null, "Field", condition.getField());
                    serializer.attribute(null, "Comparison", condition.getComparison());
                    serializer.attribute(null, "Value", condition.getValue());
                    serializer.endTag(null, Condition_Node);
                }
                serializer.endTag(null, Conditions_Node);

                // The loaded limit and filterDuplicates are written back; without a limit, Count
                // keeps 30 and Enabled is False.
                serializer.startTag(null, "Limit");
                serializer.attribute(null, "FilterDuplicates", filterDuplicates ? "True" : "False");
                serializer.attribute(null, "Enabled", limit == Integer.MAX_VALUE ? "False" : "True");
                serializer.attribute(null, "Count", String.valueOf(limit == Integer.MAX_VALUE ? 30 : limit));
                serializer.endTag(null, "Limit");
            }
            serializer.endTag(null, "Source");
        }
        serializer.endTag(null, Root_Node);
        serializer.endDocument();
        serializer.flush();
        writer.close();
    }

    public String getCombineMethod() {
        return combineMethod;
    }

    public void setCombineMethod(String combineMethod) {
        this.combineMethod = combineMethod;
    }

    public String getName() {
        // Removes every occurrence of the extension, not only a suffix; "a.xautopf" gives "a".
        return playlistFile.getName().replace(EXTENSION, "");
    }

    public File getPlaylistFile() {
        return playlistFile;
    }

    public ArrayList<Condition> getConditions() {
        return conditions;
    }

    /**
     * Conditions are joined by OR only when combineMethod is exactly "Any", otherwise by AND. For
     * example, two conditions give "(a) OR (b)  ", and no conditions give "". A null combineMethod
     * throws NullPointerException.
     */
    public String toSQL() {
        String SQLStatement = "";
        String operator = combineMethod.contentEquals("Any") ? "OR" : "AND";
        for (int i = 0; i < conditions.size(); i++) {
            Condition condition = conditions.get(i);
            SQLStatement += "(" + condition.toSQL() + ") " + (i == conditions.size() - 1 ? "" : operator) + " ";
        }

        return SQLStatement;
    }

    public int getLimit() {
        return limit;
    }

    public boolean isFilterDuplicates() {
        return filterDuplicates;
    }

    /**
     * Get the Smart Playlist instance
     *
     * @param context      application context
     * @param playlistName playlist name, with or without the .xautopf extension
     * @return the Smart Playlist instance, or null if the file does not exist
     */
    public static SmartPlaylist getSmartPlaylist(Context context, String playlistName) {
        // The extension is appended only when missing. Files are looked up in the Playlists folder
        // under getFilesDir().
        if (!playlistName.endsWith(EXTENSION))
            playlistName = playlistName + EXTENSION;
        File smartPlaylistFile = new File(new File(context.getFilesDir(), "Playlists"), playlistName);
        if(!smartPlaylistFile.exists())
            return null;
        return new SmartPlaylist(smartPlaylistFile);
    }

}
