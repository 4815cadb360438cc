// Stand-in for Minecraft 1.21.1 (ServerPlayer): only what LorriDex calls, in its plainest working form.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

public class ServerPlayer extends Player {
    private final List<Component> chat = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) { super(level, name); }

    public ServerLevel serverLevel() { return (ServerLevel) level(); }

    /**
     * This stub only keeps the message, while Minecraft sends it to the player's client.
     */
    @Override
    public void sendSystemMessage(Component message) { chat.add(message); }

    /** What this player's chat has shown, oldest first. */
    public List<Component> getChat() { return chat; }

    @Override
    public void tick() {
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Pre(this));
        super.tick();
        NeoForge.EVENT_BUS.post(new PlayerTickEvent.Post(this));
    }
}
