// Stand-in for Minecraft 1.21.1 (MutableComponent): only what LorriDex calls, in its plainest working form.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    /** With nothing drawn here, the style changes nothing. */
    public MutableComponent withStyle(ChatFormatting... formats) { return this; }

    @Override
    public String getString() { return text.toString(); }

    @Override
    public String toString() { return getString(); }
}
