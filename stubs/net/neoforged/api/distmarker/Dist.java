// Stand-in for NeoForge 21.1 (Dist): only what LorriDex calls, in its plainest working form.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT, DEDICATED_SERVER;

    public boolean isClient() { return this == CLIENT; }
}
