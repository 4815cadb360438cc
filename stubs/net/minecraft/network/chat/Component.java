// Stand-in for Minecraft 1.21.1 (Component): only what LorriDex calls, in its plainest working form.
package net.minecraft.network.chat;

public interface Component {
    String getString();

    static MutableComponent literal(String text) { return new MutableComponent(text); }
}
