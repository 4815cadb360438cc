// Stand-in for Minecraft 1.21.1 (CompoundTag): only what LorriDex calls, in its plainest working form.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/** Named values; a missing key reads as zero, false, empty or no UUID. */
public class CompoundTag {
    private final Map<String, Object> values = new HashMap<>();

    public Set<String> getAllKeys() { return values.keySet(); }

    public boolean contains(String key) { return values.containsKey(key); }

    public void putInt(String key, int v) { values.put(key, v); }

    public void putFloat(String key, float v) { values.put(key, v); }

    public void putDouble(String key, double v) { values.put(key, v); }

    public void putBoolean(String key, boolean v) { values.put(key, v); }

    public void putUUID(String key, UUID v) { values.put(key, v); }

    public int getInt(String key) { return values.get(key) instanceof Number n ? n.intValue() : 0; }

    public float getFloat(String key) { return values.get(key) instanceof Number n ? n.floatValue() : 0.0F; }

    public double getDouble(String key) { return values.get(key) instanceof Number n ? n.doubleValue() : 0.0; }

    /**
     * Only a value put by putBoolean reads true here; Minecraft stores booleans as bytes, so any
     * nonzero number under the key reads true there.
     */
    public boolean getBoolean(String key) { return values.get(key) instanceof Boolean b && b; }

    public boolean hasUUID(String key) { return values.get(key) instanceof UUID; }

    public UUID getUUID(String key) {
        if (values.get(key) instanceof UUID u) return u;
        throw new IllegalArgumentException("No UUID under " + key);
    }

    @Override
    public boolean equals(Object o) { return o instanceof CompoundTag t && t.values.equals(values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
