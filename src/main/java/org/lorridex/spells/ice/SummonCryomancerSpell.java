/*
 * Summons one cryomancer ally for the caster as a long-cast ice spell that can be recast to
 * dismiss it. On the server, onCast checks the caster's PlayerRecasts and then takes one of two
 * paths. If a recast for this spell is already open, the cast finds the caster's cryomancers
 * nearby, bursts and unsummons them, and plays a sound. Otherwise it builds, places and levels a
 * new cryomancer and posts a SpellSummonEvent. It then spawns the event's creature through
 * SummonSpawnHelper and opens a recast that carries the resulting SummonedEntitiesCastData.
 * onRecastFinished hands that same cast data to SummonManager when the recast ends.
 */
package org.lorridex.spells.ice;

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
import org.lorridex.entity.mobs.SummonedCryomancerEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonCryomancerSpell extends AbstractSpell {

    /**
     * Registry id of the spell; getSpellResource returns it, and its string form keys the recast
     * registered in onCast.
     */
    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_cryomancer");

    /**
     * Caps the spell at level 3 with a 300-second cooldown, so tier clamps elsewhere to 1..3 match
     * this range.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ICE_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(300)
            .build();

    public SummonCryomancerSpell() {
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.baseManaCost = 150;
        this.manaCostPerLevel = 150;
        this.castTime = 40;
    }

    @Override public CastType getCastType() { return CastType.LONG; }

    @Override
    public DefaultConfig getDefaultConfig() { return defaultConfig; }

    @Override
    public ResourceLocation getSpellResource() { return spellId; }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.ice_block"));
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.generic.ice"));
    }

    /**
     * Two recasts at every spell level, so the caster level argument is ignored.
     */
    @Override public int getRecastCount(int spellLevel, @Nullable LivingEntity caster) { return 2; }

    /**
     * Must stay SummonedEntitiesCastData, because onCast stores that type in the RecastInstance
     * and SummonManager reads it back when the recast ends.
     */
    @Override
    public ICastDataSerializable getEmptyCastData() { return new SummonedEntitiesCastData(); }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // The superclass cleanup runs only when the summon helper reports true for this recast
        // result.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    /**
     * 20 ticks per second times 60 seconds times 10 gives 12000 ticks, or ten minutes, whatever
     * the spell level.
     */
    public int getSummonDuration(int spellLevel) { return 20 * 60 * 10; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {

        // Summoning and unsummoning happen only on the server; a client-side call falls through to
        // the super.onCast at the end.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {

            PlayerRecasts recasts = playerMagicData.getPlayerRecasts();

            // ── RECAST: dismiss existing Cryomancer ────────────────────────
            if (recasts.hasRecastForSpell(this)) {
                // Matches only cryomancers whose summoner is this exact caster, within 100 blocks
                // on each side of its bounding box; ones farther away are not dismissed here.
                List<SummonedCryomancerEntity> orb = level.getEntitiesOfClass(
                        SummonedCryomancerEntity.class,
                        entity.getBoundingBox().inflate(100),
                        e -> e.getSummoner() == entity);

                for (SummonedCryomancerEntity cryomancer : orb) {
                    spawnFrostBurst(serverLevel, cryomancer);
                    cryomancer.onUnSummon();
                }

                BuiltInRegistries.SOUND_EVENT.getOptional(
                        ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "ice_block_cast")
                ).ifPresent(sound -> level.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                        sound, SoundSource.PLAYERS, 1F, 1F));

                // The recast path returns early so that the summon code below does not run in the
                // same cast.
                super.onCast(level, spellLevel, entity, castSource, playerMagicData);
                return;
            }

            // ── INITIAL CAST: summon ───────────────────────────────────────
            spawnFrostBurst(serverLevel, entity);

            SummonedEntitiesCastData summons = new SummonedEntitiesCastData();
            int summonTime = getSummonDuration(spellLevel);

            SummonedCryomancerEntity cryomancer =
                    MyEntityRegistry.SUMMONED_CRYOMANCER.get().create(level);

            if (cryomancer != null) {
                // Target point is 2.5 blocks ahead of the caster's eyes, moved to ground level
                // with a limit of 10 passed to the helper.
                Vec3 spawnVec = Utils.moveToRelativeGroundLevel(
                        level,
                        entity.getEyePosition().add(entity.getForward().scale(2.5f)),
                        10
                );

                cryomancer.moveTo(spawnVec.x, spawnVec.y, spawnVec.z, entity.getYRot(), 0);
                cryomancer.setOwner(entity);
                // The level passed on to the mob is held to 1..3, so a spell level of 5 gives
                // level 3.
                cryomancer.setCryomancerLevel(Mth.clamp(spellLevel, 1, 3));

                // Called after position and owner are set, so the difficulty is read at the mob's
                // final block position.
                cryomancer.finalizeSpawn(
                        serverLevel,
                        level.getCurrentDifficultyAt(cryomancer.blockPosition()),
                        MobSpawnType.MOB_SUMMONED,
                        null
                );

                var summonEvent = new SpellSummonEvent(entity, cryomancer, getSpellResource(), spellLevel);
                NeoForge.EVENT_BUS.post(summonEvent);

                // Listeners may replace the creature, so the event's creature is spawned; on
                // failure no recast is opened and the cast ends here.
                if (!SummonSpawnHelper.spawn(serverLevel, entity, cryomancer, summonEvent.getCreature(), summonTime, summons)) {
                    super.onCast(level, spellLevel, entity, castSource, playerMagicData);
                    return;
                }

                // The recast lasts as long as the summon and holds its summon data, so recasting
                // or expiry can find the mob.
                recasts.addRecast(
                        new RecastInstance(
                                getSpellResource().toString(),
                                spellLevel,
                                getRecastCount(spellLevel, entity),
                                summonTime,
                                castSource,
                                summons
                        ),
                        playerMagicData
                );
            }
        }

        // Also reached when the registry returns no entity, in which case no recast is added.
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Adds the summon to the scoreboard team of its owner, if the owner has one.
     */
    private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedCryomancerEntity cryomancer) {
        PlayerTeam ownerTeam = owner.getTeam();
        if (ownerTeam == null) return;
        Scoreboard scoreboard = level.getScoreboard();
        // Looks the owner's team up again by name on this level's scoreboard; if the scoreboard
        // has no such team, nothing is joined.
        PlayerTeam currentTeam = scoreboard.getPlayerTeam(ownerTeam.getName());
        if (currentTeam != null) {
            scoreboard.addPlayerToTeam(cryomancer.getScoreboardName(), currentTeam);
        }
    }

    /**
     * Cosmetic burst at the middle of the entity's height: snowflakes and clouds, then a flat ring
     * of snowball particles.
     */
    private void spawnFrostBurst(ServerLevel serverLevel, LivingEntity caster) {
        double x = caster.getX(), y = caster.getY() + caster.getBbHeight() * 0.5, z = caster.getZ();
        serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 15, 0.25, 0.5, 0.25, 0.02);
        serverLevel.sendParticles(ParticleTypes.CLOUD,     x, y, z, 8,  0.3,  0.3, 0.3,  0.05);
        int count = 16; double radius = 1.0;
        for (int i = 0; i < count; i++) {
            // Sixteen points spaced 22.5 degrees apart on a radius of 1; for example, i = 4 gives
            // 90 degrees and a particle at (x, z + 1).
            double angle = 2 * Math.PI * i / count;
            serverLevel.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                    x + Math.cos(angle) * radius, y, z + Math.sin(angle) * radius,
                    1, 0, 0.05, 0, 0);
        }
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
        // Tooltip tier uses the same 1..3 clamp; level 2 shows "40 HP" and "2 Level Spellpower".
        int tier = Mth.clamp(spellLevel, 1, 3);
        return List.of(
                Component.literal(20 * tier + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(tier + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN)
        );
    }
}
