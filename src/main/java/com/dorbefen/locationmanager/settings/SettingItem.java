/*
 * Plain mutable holder with public fields and no checks, so callers must keep defaultValue and
 * minValue consistent with type.
 */
package com.dorbefen.locationmanager.settings;

/**
 * Describes one setting: its key and type (0 string, 1 int, 2 float, 3 boolean, 4 long, 5 JSON object,
 * 6 JSON array), its default and minimum, the setter that filters its value, and how it is stored.
 */
public class SettingItem {
    public String key;
    public int type;
    public Object defaultValue;
    public Object minValue;
    public String setterName;
    public boolean localOnly;
    public boolean persistent;
}
