/*
 * A long-cast nature spell that summons one apothecarist companion in front of the caster; if a
 * recast for this spell is pending, it instead dismisses that caster's apothecarists within 100
 * blocks. The first cast spawns and sets up the entity, then posts a SpellSummonEvent so listeners
 * may replace the creature. It then hands the result to SummonSpawnHelper, and on success
 * registers a recast carrying the summoned-entity cast data for the summon duration. Both branches
 * draw the same particle burst, and recast completion goes through SummonManager before the base
 * handler.
 */
package org.lorridex.spells.nature;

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
import org.lorridex.entity.mobs.SummonedApothecaristEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonApothecaristSpell extends AbstractSpell {
    /**
     * Registry key returned by getSpellResource, which is also passed into the SpellSummonEvent so
     * listeners can tell which spell summoned the creature.
     */
    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_apothecarist");

    /**
     * Max level 3 lines up with the 1..3 clamp applied to the apothecarist level and to the
     * tooltip figures.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.NATURE_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(300)
            .build();

    /**
     * Spell power and mana cost each grow by the same amount per level as their base value;
     * castTime is the channel length of the LONG cast.
     */
    public SummonApothecaristSpell() {
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.baseManaCost = 150;
        this.manaCostPerLevel = 150;
        this.castTime = 40;
    }

    @Override
    public CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        // getOptional yields empty instead of failing when the sound is not registered, so the
        // cast still works without it.
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spell.poison_splash.begin"));
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.generic.nature"));
    }

    @Override
    public int getRecastCount(int spellLevel, @Nullable LivingEntity entity) {
        // Fixed at two for every level; the RecastInstance created in onCast is also given 2.
        return 2;
    }

    @Override
    public ICastDataSerializable getEmptyCastData() {
        // Same cast-data type that onCast fills with the spawned summon and attaches to the
        // recast.
        return new SummonedEntitiesCastData();
    }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // The base recast-finish logic runs only when SummonManager's helper returns true;
        // otherwise it is skipped.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    /**
     * 12000 ticks regardless of level, which is 10 minutes at 20 ticks per second; onCast uses it
     * as both the summon lifetime and the recast window.
     */
    public int getSummonDuration(int spellLevel) {
        return 12000;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // All spawning and dismissal happens server-side; on the client only the base onCast at
        // the end runs.
        if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
            PlayerRecasts recasts = playerMagicData.getPlayerRecasts();

            // Recasting dismisses the caster's apothecaries nearby
            if (recasts.hasRecastForSpell(this)) {
                // The caster's box is grown 100 blocks in each direction, and the filter compares
                // the summoner by reference, so only this caster's apothecaries inside that box
                // are dismissed.
                List<SummonedApothecaristEntity> existingApothecaries = level.getEntitiesOfClass(
                        SummonedApothecaristEntity.class,
                        caster.getBoundingBox().inflate(100),
                        summonedEntity -> summonedEntity.getSummoner() == caster
                );

                // The burst is drawn before onUnSummon so it uses the apothecary's position while
                // it is still in the world.
                for (SummonedApothecaristEntity apothecary : existingApothecaries) {
                    spawnNatureBurst(serverLevel, apothecary);
                    apothecary.onUnSummon();
                }

                // A null player argument means the sound is sent to every nearby listener, the
                // caster included.
                level.playSound(
                        null,
                        caster.getX(),
                        caster.getY(),
                        caster.getZ(),
                        BuiltInRegistries.SOUND_EVENT.get(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.generic.nature")),
                        SoundSource.PLAYERS,
                        1.0F,
                        1.0F
                );
            } else {
                spawnNatureBurst(serverLevel, caster);

                SummonedEntitiesCastData summonedEntities = new SummonedEntitiesCastData();
                int summonTime = getSummonDuration(spellLevel);

                // If create returns null, nothing is spawned and no recast is added, but the base
                // onCast below still runs.
                SummonedApothecaristEntity apothecary = MyEntityRegistry.SUMMONED_APOTHECARIST.get().create(level);
                if (apothecary != null) {
                    // Target point is 2.5 blocks ahead of the eyes along the facing direction,
                    // then moved to ground level using a search range of 10; a caster with eyes at
                    // (0, 65.6, 0) facing +X aims at (2.5, 65.6, 0) before snapping.
                    Vec3 spawnPosition = Utils.moveToRelativeGroundLevel(
                            level,
                            caster.getEyePosition().add(caster.getForward().scale(2.5)),
                            10
                    );

                    apothecary.moveTo(spawnPosition.x, spawnPosition.y, spawnPosition.z, caster.getYRot(), 0);
                    apothecary.setOwner(caster);
                    // Keeps the summon's level in 1..3 even when the incoming spell level is
                    // boosted or zero: 5 becomes 3, 0 becomes 1.
                    apothecary.setApothecaristLevel(Mth.clamp(spellLevel, 1, 3));
                    apothecary.finalizeSpawn(
                            serverLevel,
                            level.getCurrentDifficultyAt(apothecary.blockPosition()),
                            MobSpawnType.MOB_SUMMONED,
                            null
                    );

                    // Listeners may swap the creature, so the spawn helper receives both the
                    // original entity and getCreature().
                    SpellSummonEvent spellSummonEvent = new SpellSummonEvent(caster, apothecary, getSpellResource(), spellLevel);
                    NeoForge.EVENT_BUS.post(spellSummonEvent);

                    // On a failed spawn the base onCast is run here and the method returns, so no
                    // recast is registered and the base call at the end is not repeated.
                    if (!SummonSpawnHelper.spawn(serverLevel, caster, apothecary, spellSummonEvent.getCreature(), summonTime, summonedEntities)) {
                        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
                        return;
                    }

                    // The recast gets two charges and lasts summonTime ticks; it carries
                    // summonedEntities so SummonManager can find the summon when the recast
                    // finishes.
                    recasts.addRecast(
                            new RecastInstance(
                                    getSpellId(),
                                    spellLevel,
                                    2,
                                    summonTime,
                                    castSource,
                                    summonedEntities
                            ),
                            playerMagicData
                    );
                }
            }
        }

        // Reached after a dismissal, after a successful summon, after a null create, and on the
        // client.
        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedApothecaristEntity apothecary) {
        PlayerTeam ownerTeam = owner.getTeam();
        if (ownerTeam == null) {
            return;
        }

        Scoreboard scoreboard = level.getScoreboard();
        PlayerTeam existingTeam = scoreboard.getPlayerTeam(ownerTeam.getName());
        if (existingTeam != null) {
            scoreboard.addPlayerToTeam(apothecary.getScoreboardName(), existingTeam);
        }
    }

    /**
     * Burst height is 85% of the entity's bounding height above its feet: a 1.8-tall entity at y
     * 64 gives y 65.53.
     */
    private void spawnNatureBurst(ServerLevel serverLevel, LivingEntity entity) {
        double y = entity.getY() + entity.getBbHeight() * 0.85;
        double x = entity.getX();
        double z = entity.getZ();

        serverLevel.sendParticles(
                ParticleTypes.HAPPY_VILLAGER,
                x,
                y,
                z,
                12,
                0.3,
                0.2,
                0.3,
                0.02
        );

        int particleCount = 16;
        double radius = 0.9;
        // Sixteen spore particles evenly spaced on a 0.9-radius ring, 22.5 degrees apart; i = 4
        // gives angle π/2, placing the particle 0.9 blocks along +Z.
        for (int i = 0; i < particleCount; i++) {
            double angle = Math.PI * 2 * i / particleCount;
            double offsetX = x + Math.cos(angle) * radius;
            double offsetZ = z + Math.sin(angle) * radius;
            serverLevel.sendParticles(
                    ParticleTypes.SPORE_BLOSSOM_AIR,
                    offsetX,
                    y,
                    offsetZ,
                    1,
                    0.0,
                    0.02,
                    0.0,
                    0.0
            );
        }
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
        // Tooltip uses the same clamp as the summon: spell level 2 shows "40 HP" and "2 Level
        // Spellpower", and any level above 3 shows 60 HP.
        int apothecaryLevel = Mth.clamp(spellLevel, 1, 3);
        return List.of(
                Component.literal(20 * apothecaryLevel + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(apothecaryLevel + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN)
        );
    }
}
