/*
 * Puts one archevoker in front of the caster and registers a recast that dismisses it; the spell
 * is legendary evocation with levels 1 to 3. onCast asks the caster's PlayerRecasts whether a
 * recast for this spell is active. If one is, it unsummons the caster's archevokers nearby. If
 * not, it creates, places and levels the mob, posts a SpellSummonEvent whose creature is handed to
 * SummonSpawnHelper together with a SummonedEntitiesCastData, and stores a RecastInstance holding
 * that data. onRecastFinished lets SummonManager decide whether the base recast handling runs, and
 * particle bursts mark both summoning and dismissal.
 */
package org.lorridex.spells.evocation;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.events.SpellSummonEvent;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.api.spells.ICastDataSerializable;
import io.redspace.ironsspellbooks.api.spells.SpellRarity;
import io.redspace.ironsspellbooks.api.util.Utils;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts;
import io.redspace.ironsspellbooks.capabilities.magic.RecastInstance;
import io.redspace.ironsspellbooks.capabilities.magic.RecastResult;
import io.redspace.ironsspellbooks.capabilities.magic.SummonManager;
import io.redspace.ironsspellbooks.capabilities.magic.SummonedEntitiesCastData;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.mobs.SummonedArchevokerEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

/**
 * Summons an archevoker.
 */
public class SummonArchevokerSpell extends AbstractSpell {

    /**
     * Returned by getSpellResource, which is also how the summon event receives the id.
     */
    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex",
            "summon_archevoker");
    /**
     * The level cap of 3 matches the 1..3 clamp used when levelling the archevoker and when
     * building the tooltip.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.EVOCATION_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(300)
            .build();

    /**
     * Per-level values read by AbstractSpell; castTime 40 is the length of the long cast in ticks.
     */
    public SummonArchevokerSpell() {
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.baseManaCost = 150;
        this.manaCostPerLevel = 150;
        this.castTime = 40;
    }

    /**
     * Uses a long cast.
     */
    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    /**
     * Returns the default config for this spell.
     */
    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    /**
     * Returns the spell id.
     */
    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    /**
     * Returns the sound played when casting starts.
     */
    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("minecraft",
                "entity.illusioner.prepare_blindness"));
    }

    /**
     * Returns the sound played when casting finishes.
     */
    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks",
                "cast.generic.evocation"));
    }

    /**
     * Fixed at 2 for every level; the value is passed into the RecastInstance created after a
     * successful summon.
     */
    @Override
    public int getRecastCount(int spellLevel, @Nullable LivingEntity entity) {
        return 2;
    }

    /**
     * Gives the recast system the same cast-data type that onCast fills, so stored summons can be
     * restored into it.
     */
    @Override
    public ICastDataSerializable getEmptyCastData() {
        return new SummonedEntitiesCastData();
    }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance,
                                 RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // The helper judges the recast result and the stored summons; when it returns false the
        // base recast-finished handling is skipped.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    public int getSummonDuration(int spellLevel) {
        // 20 ticks × 60 seconds × 10 = 12000 ticks, ten minutes at every level; it is also used as
        // the recast duration.
        return 20 * 60 * 10;
    }

    /**
     * Returns unique spell info for tooltips and spell book UI.
     */
    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
        // The clamp keeps out-of-range levels displayable; e.g. level 2 shows "40 HP" and "2 Level
        // Spellpower".
        int level = Mth.clamp(spellLevel, 1, 3);
        int extraHp = level * 20;
        return List.of(
                Component.literal(extraHp + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(level + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN)
        );
    }

    /**
     * Summons an archevoker, or dismisses the caster's archevokers on recast.
     */
    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Entity queries, spawning and particle sends run only here; client calls fall through to
        // the base onCast at the end.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            PlayerRecasts recasts = playerMagicData.getPlayerRecasts();
            // On recast, unsummon every archevoker within 100 blocks whose
            // summoner is the caster.
            if (recasts.hasRecastForSpell(this)) {
                // Matches by identity with the caster, so archevokers summoned by anyone else in
                // range are left alone.
                List<SummonedArchevokerEntity> summons = level.getEntitiesOfClass(
                        SummonedArchevokerEntity.class,
                        caster.getBoundingBox().inflate(100),
                        entity -> entity.getSummoner() == caster);
                for (SummonedArchevokerEntity archevoker : summons) {
                    // The burst is centred on each archevoker and drawn before it is unsummoned.
                    this.spawnArchevokerBurst(serverLevel, archevoker);
                    archevoker.onUnSummon();
                }
                // A null player argument makes the sound audible to everyone nearby, caster
                // included; pitch 0.8 plays it lower than normal.
                this.getCastFinishSound()
                        .ifPresent(sound -> level.playSound(null, caster.getX(), caster.getY(), caster.getZ(),
                                sound, SoundSource.PLAYERS, 1.0f, 0.8f));
            } else {
                // Shared with SummonSpawnHelper and then stored in the recast instance.
                SummonedEntitiesCastData summonCastData = new SummonedEntitiesCastData();
                int summonTime = this.getSummonDuration(spellLevel);

                // Create the archevoker entity.
                SummonedArchevokerEntity summon = MyEntityRegistry.SUMMONED_ARCHEVOKER.get()
                        .create(level);
                // If the entity type yields no instance, nothing spawns and no recast is stored,
                // but the base onCast still runs below.
                if (summon != null) {
                    // The target is 2.5 blocks ahead of the eye along the look direction, then
                    // moved to ground level within 10 blocks vertically.
                    Vec3 spawnPoint = Utils.moveToRelativeGroundLevel(level,
                            caster.getEyePosition().add(caster.getForward().scale(2.5)), 10);
                    summon.moveTo(spawnPoint.x, spawnPoint.y, spawnPoint.z, caster.getYRot(), 0);
                    summon.setOwner(caster);
                    summon.setArchevokerLevel(Mth.clamp(spellLevel, 1, 3));
                    summon.finalizeSpawn(serverLevel, level.getCurrentDifficultyAt(summon.blockPosition()),
                            MobSpawnType.MOB_SUMMONED, null);
                    // Posted after finalizeSpawn so listeners see a set-up mob; getCreature() may
                    // be a replacement, and that is what gets spawned.
                    SpellSummonEvent summonEvent = new SpellSummonEvent(caster, summon, this.getSpellResource(), spellLevel);
                    NeoForge.EVENT_BUS.post(summonEvent);

                    // On failure the base onCast runs and the method returns, so no burst or
                    // recast follows and the final base call is not reached a second time.
                    if (!SummonSpawnHelper.spawn(serverLevel, caster, summon, summonEvent.getCreature(), summonTime, summonCastData)) {
                        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
                        return;
                    }
                    // Centred on the caster, not the new summon.
                    this.spawnArchevokerBurst(serverLevel, caster);
                    // The recast duration equals summonTime, and the cast data carries the summon
                    // for later dismissal.
                    RecastInstance recastInstance = new RecastInstance(this.getSpellId(),
                            spellLevel,
                            this.getRecastCount(spellLevel, caster),
                            summonTime,
                            castSource,
                            summonCastData);
                    recasts.addRecast(recastInstance, playerMagicData);
                }
            }
        }

        // Reached on the client, after a recast dismissal, after a successful summon, and when
        // creation returned null.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedArchevokerEntity summon) {
        PlayerTeam ownerTeam = owner.getTeam();
        if (ownerTeam == null) {
            return;
        }
        Scoreboard scoreboard = level.getScoreboard();
        PlayerTeam liveTeam = scoreboard.getPlayerTeam(ownerTeam.getName());
        if (liveTeam != null) {
            scoreboard.addPlayerToTeam(summon.getScoreboardName(), liveTeam);
        }
    }

    /**
     * Totem particles rise from eye level; a poof and a 30-point witch ring of radius 1.5 sit half
     * a block lower. For example, i = 15 gives angle π, a point 1.5 blocks toward -x.
     */
    private void spawnArchevokerBurst(ServerLevel level, LivingEntity caster) {
        double baseY = caster.getEyeY() - 0.5;
        double x = caster.getX();
        double z = caster.getZ();
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, x, baseY + 0.5, z,
                20, 0.3, 0.5, 0.3, 0.1);
        level.sendParticles(ParticleTypes.POOF, x, baseY, z, 5, 0.2, 0.2, 0.2, 0.02);
        // Draw a circle of witch particles around the entity.
        double radius = 1.5;
        int points = 30;
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI / points * i;
            double dx = radius * Math.cos(angle);
            double dz = radius * Math.sin(angle);
            level.sendParticles(ParticleTypes.WITCH, x + dx, baseY, z + dz, 1, 0.0, 0.0, 0.0, 0.01);
        }
    }
}
