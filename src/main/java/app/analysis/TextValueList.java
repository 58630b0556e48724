/*
 * Wraps an ArrayList of TextValue; getEntries returns that live list, so changes made through it
 * show up here.
 */
package app.analysis;

import java.util.ArrayList;

/**
 * Holds TextValue objects
 */
public class TextValueList {
    private ArrayList<TextValue> entries = null;

    public TextValueList() {
        entries = new ArrayList<>();
    }

    public void addEntry(TextValue entry) {
        entries.add(entry);
    }

    public ArrayList<TextValue> getEntries() {
        return entries;
    }

    public void clearEntries() {
        entries.clear();
    }
}
