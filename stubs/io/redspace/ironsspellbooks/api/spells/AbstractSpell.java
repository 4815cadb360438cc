// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (AbstractSpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

import java.util.List;
import java.util.Optional;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts;
import io.redspace.ironsspellbooks.capabilities.magic.RecastInstance;
import io.redspace.ironsspellbooks.capabilities.magic.RecastResult;

import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractSpell {
    protected int baseManaCost;
    protected int manaCostPerLevel;
    protected int baseSpellPower;
    protected int spellPowerPerLevel;
    protected int castTime;

    public abstract ResourceLocation getSpellResource();

    public abstract DefaultConfig getDefaultConfig();

    public abstract CastType getCastType();

    public String getSpellId() { return getSpellResource().toString(); }

    public String getSpellName() { return getSpellResource().getPath(); }

    public int getMaxLevel() { return getDefaultConfig().maxLevel; }

    public int getManaCost(int level) { return baseManaCost + manaCostPerLevel * (level - 1); }

    public int getCastTime(int spellLevel) { return castTime; }

    /** The spell's power at the level, times the caster's spell power (1 here). */
    public float getSpellPower(int spellLevel, Entity sourceEntity) {
        return baseSpellPower + spellPowerPerLevel * (spellLevel - 1);
    }

    /** Ticks of cooldown after a cast, from the config. */
    public int getSpellCooldown() { return (int) (getDefaultConfig().cooldownInSeconds * 20); }

    public Optional<SoundEvent> getCastStartSound() { return Optional.empty(); }

    public Optional<SoundEvent> getCastFinishSound() { return Optional.empty(); }

    public int getRecastCount(int spellLevel, LivingEntity entity) { return 0; }

    public ICastDataSerializable getEmptyCastData() { return null; }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) { return List.of(); }

    public boolean checkPreCastConditions(Level level, int spellLevel, LivingEntity entity, MagicData playerMagicData) {
        return true;
    }

    /** Whether a mob should give up casting the spell at the target. */
    public boolean shouldAIStopCasting(int spellLevel, Mob mob, LivingEntity target) { return false; }

    /** What every cast does at its end: the finish sound. */
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        playSound(getCastFinishSound(), entity);
    }

    /** A recast window that ended puts the spell on cooldown. */
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult,
                                 ICastDataSerializable castDataSerializable) {
        MagicData.getPlayerMagicData(serverPlayer).getPlayerCooldowns().addCooldown(this, getSpellCooldown());
    }

    protected void playSound(Optional<SoundEvent> sound, Entity entity) {
        sound.ifPresent(s -> entity.level().playSound(null, entity.getX(), entity.getY(), entity.getZ(), s,
                SoundSource.PLAYERS, 2.0F, 1.0F));
    }

    /**
     * A player's cast, as a spell book runs it: refused on cooldown or short of mana; mana is
     * charged unless a recast window of the spell is open; then onCast; an open window counts the
     * recast down; a cast that leaves no window open puts the spell on cooldown.
     */
    public boolean attemptInitiateCast(Level level, int spellLevel, ServerPlayer player, CastSource castSource) {
        MagicData magicData = MagicData.getPlayerMagicData(player);
        PlayerRecasts recasts = magicData.getPlayerRecasts();
        boolean recast = recasts.hasRecastForSpell(this);
        if (magicData.getPlayerCooldowns().isOnCooldown(this)) return false;
        if (!recast && magicData.getMana() < getManaCost(spellLevel)) return false;
        if (!recast) magicData.addMana(-getManaCost(spellLevel));
        // Here the cast ends at once for every cast type and never asks checkPreCastConditions;
        // the real method runs long and continuous casts over their cast time.
        onCast(level, spellLevel, player, castSource, magicData);
        if (recast) recasts.decrementRecastCount(getSpellId());
        if (!recasts.hasRecastForSpell(this)) magicData.getPlayerCooldowns().addCooldown(this, getSpellCooldown());
        return true;
    }

    @Override
    public String toString() { return getSpellId(); }
}
