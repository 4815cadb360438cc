// Stand-in for Minecraft 1.21.1 (MutableComponent): only what LorriDex calls, in its plainest working form.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final StringBuilder text;
    private final List<ChatFormatting> style = new ArrayList<>();

    MutableComponent(String text) { this.text = new StringBuilder(text); }

    public MutableComponent withStyle(ChatFormatting... formats) {
        style.addAll(List.of(formats));
        return this;
    }

    public MutableComponent append(String more) {
        text.append(more);
        return this;
    }

    public MutableComponent append(Component more) { return append(more.getString()); }

    public List<ChatFormatting> getStyle() { return style; }

    @Override
    public String getString() { return text.toString(); }

    @Override
    public String toString() { return getString(); }
}
