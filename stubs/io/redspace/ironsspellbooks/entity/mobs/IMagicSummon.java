// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (IMagicSummon): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs;

import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;

import net.minecraft.network.chat.Component;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public interface IMagicSummon {
    LivingEntity getSummoner();

    void onUnSummon();

    /** Damage from the summoner or from another of its summons does nothing. */
    default boolean shouldIgnoreDamage(DamageSource source) {
        Entity attacker = source.getEntity();
        LivingEntity summoner = getSummoner();
        if (attacker == null || summoner == null) return false;
        return attacker == summoner || attacker.getUUID().equals(summoner.getUUID())
                || attacker instanceof IMagicSummon other && other.getSummoner() != null
                && other.getSummoner().getUUID().equals(summoner.getUUID());
    }

    /** Tells the summoner its summon died. */
    default void onDeathHelper() {
        if (getSummoner() instanceof Player player && this instanceof Entity self) {
            player.sendSystemMessage(Component.literal("Your " + self.getDisplayName().getString() + " has died"));
        }
    }

    /** Once removed, a dismissed summon's summoner is told; its tracking ends only when it is gone for good. */
    default void onRemovedHelper(Entity entity) {
        Entity.RemovalReason reason = entity.getRemovalReason();
        if (reason == Entity.RemovalReason.DISCARDED && getSummoner() instanceof Player player) {
            player.sendSystemMessage(Component.literal("Your " + entity.getDisplayName().getString() + " has been unsummoned"));
        }
        if (!reason.shouldDestroy()) return;
        SummonManager.removeSummon(entity);
        SummonManager.stopTrackingExpiration(entity);
    }
}
