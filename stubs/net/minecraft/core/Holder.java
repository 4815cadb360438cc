// Stand-in for Minecraft 1.21.1 (Holder): only what LorriDex calls, in its plainest working form.
package net.minecraft.core;

public interface Holder<T> {
    T value();

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    record Direct<T>(T value) implements Holder<T> { }
}
