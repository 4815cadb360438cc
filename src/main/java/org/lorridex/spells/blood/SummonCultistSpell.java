/*
 * Blood-school legendary spell that summons one cultist in front of the caster and lets a recast
 * of the same spell dismiss it. The first cast builds the cultist and lets the SpellSummonEvent
 * substitute another creature. It then spawns the result through SummonSpawnHelper and records a
 * recast carrying the same SummonedEntitiesCastData. A later cast finds the caster's cultists
 * nearby and unsummons them with a particle burst. getSummonDuration fixes one lifetime that
 * serves as both the summon's duration and its recast window.
 */
package org.lorridex.spells.blood;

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
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.mobs.SummonedCultistEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonCultistSpell extends AbstractSpell {
    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_cultist");

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    /**
     * Levels run from 1 to 3 with a 300-second cooldown and legendary minimum rarity.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(300)
            .build();

    /**
     * Mana cost has a 150 base plus 150 per level, while spell power stays at 1 at every level
     * because the per-level gain is 0.
     */
    public SummonCultistSpell() {
        manaCostPerLevel = 150;
        baseSpellPower = 1;
        spellPowerPerLevel = 0;
        castTime = 40;
        baseManaCost = 150;
    }

    @Override
    public io.redspace.ironsspellbooks.api.spells.CastType getCastType() {
        return CastType.LONG;
    }

    @Override
    public DefaultConfig getDefaultConfig() {
        return defaultConfig;
    }

    @Override
    public Optional<SoundEvent> getCastStartSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.generic.blood"));
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "heartstop_cast"));
    }

    /**
     * Fixed at 2 regardless of level or caster; this value goes into the RecastInstance recorded
     * on the first cast.
     */
    @Override
    public int getRecastCount(int spellLevel, @Nullable LivingEntity entity) {
        return 2;
    }

    @Override
    public ICastDataSerializable getEmptyCastData() {
        // Same cast data type that onCast creates and stores in the RecastInstance.
        return new SummonedEntitiesCastData();
    }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // Parent recast handling runs only when SummonManager's helper returns true for this
        // result.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // Clamping keeps the tooltip in the 1 to 3 range. Spell level 2 shows 40 HP, 2 Level
        // Spellpower and 8.0 Damage, while level 5 is shown as level 3: 60 HP and 10.0 Damage.
        int level = Mth.clamp(spellLevel, 1, 3);
        return List.of(
                Component.literal(20 * level + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(level + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(String.format("%.1f Damage", 4.0 + 2.0 * level)).withStyle(ChatFormatting.DARK_GREEN)
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (world instanceof ServerLevel serverLevel) {
            PlayerRecasts recasts = playerMagicData.getPlayerRecasts();
            // A pending recast means a cultist is already out, so this cast dismisses instead of
            // summoning.
            if (recasts.hasRecastForSpell(this)) {
                // The search covers the caster's box grown by 100 blocks in every direction and
                // keeps only cultists whose summoner is this exact entity, leaving other casters'
                // cultists alone.
                List<SummonedCultistEntity> cultists = world.getEntitiesOfClass(SummonedCultistEntity.class,
                        entity.getBoundingBox().inflate(100), c -> c.getSummoner() == entity);
                for (SummonedCultistEntity c : cultists) {
                    spawnCultistBurst(serverLevel, c);
                    // Every matching cultist is unsummoned, not just the most recent one.
                    c.onUnSummon();
                }
            } else {
                SummonedEntitiesCastData castData = new SummonedEntitiesCastData();
                // Always 12000 ticks whatever the level; the same value bounds both the summon and
                // the recast window.
                int summonTime = getSummonDuration(spellLevel);

                // create may return null, in which case no cultist, recast or sound follows and
                // only the trailing parent onCast runs.
                SummonedCultistEntity cultist = MyEntityRegistry.SUMMONED_CULTIST.get().create(world);
                if (cultist != null) {
                    // Spawn point is 2.5 blocks ahead of the caster's eyes along its facing, then
                    // passed through Utils.moveToRelativeGroundLevel with 10 as its last argument.
                    Vec3 spawnPos = Utils.moveToRelativeGroundLevel(world,
                            entity.getEyePosition().add(entity.getForward().scale(2.5)), 10);
                    cultist.moveTo(spawnPos.x, spawnPos.y, spawnPos.z, entity.getYRot(), 0);
                    // Body and head yaw both follow the caster so the cultist faces the same way,
                    // with pitch zero.
                    cultist.setYRot(entity.getYRot());
                    cultist.setYHeadRot(entity.getYRot());
                    cultist.setOwner(entity);
                    cultist.setCultistLevel(spellLevel);
                    // Owner and cultist level are set before finalizeSpawn and before the event is
                    // posted, so listeners receive a fully prepared creature.
                    cultist.finalizeSpawn(serverLevel, world.getCurrentDifficultyAt(cultist.blockPosition()),
                            MobSpawnType.MOB_SUMMONED, null);
                    var event = new SpellSummonEvent(entity, cultist, getSpellResource(), spellLevel);
                    NeoForge.EVENT_BUS.post(event);
                    // Listeners may replace the creature; SummonSpawnHelper decides whether the
                    // returned entity can be used.
                    var replacement = event.getCreature();
                    if (!SummonSpawnHelper.spawn(serverLevel, entity, cultist, replacement, summonTime, castData)) {
                        // On failure the parent onCast still runs once, and the return skips the
                        // trailing call so it does not run twice.
                        super.onCast(world, spellLevel, entity, castSource, playerMagicData);
                        return;
                    }
                    // The burst is centred on whichever entity actually spawned, which may be a
                    // substitute.
                    spawnCultistBurst(serverLevel, replacement);

                    // The recast records the spell id, level, 2 recasts, the summon duration, the
                    // cast source and the shared cast data.
                    recasts.addRecast(new RecastInstance(getSpellId(), spellLevel, getRecastCount(spellLevel, entity),
                            summonTime, castSource, castData), playerMagicData);
                    getCastFinishSound().ifPresent(sound ->
                            world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound,
                                    SoundSource.PLAYERS, 1f, 1f));
                }
            }
        }
        super.onCast(world, spellLevel, entity, castSource, playerMagicData);
    }

    private void spawnCultistBurst(ServerLevel level, LivingEntity e) {
        // The burst centre sits half a block below eye height.
        double y = e.getEyeY() - 0.5;
        double x = e.getX(), z = e.getZ();
        // A dense cluster of witch particles and large smoke marks the centre before the ring is
        // drawn.
        level.sendParticles(ParticleTypes.WITCH, x, y, z, 25, 0.3, 0.5, 0.3, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, y, z, 10, 0.2, 0.2, 0.2, 0.02);
        double radius = 1.5;
        // The ring has 40 points on a 1.5-block circle, each 9 degrees apart (2π/40). Every point
        // gets smoke, and the 20 even-numbered points also get a damage indicator.
        int count = 40;
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI / count * i;
            double px = x + radius * Math.cos(angle);
            double pz = z + radius * Math.sin(angle);
            level.sendParticles(ParticleTypes.SMOKE, px, y, pz, 1, 0, 0, 0, 0.01);
            if (i % 2 == 0) {
                level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, px, y, pz, 1, 0, 0, 0, 0.02);
            }
        }
    }

    public int getSummonDuration(int spellLevel) {
        // 20 ticks per second × 60 seconds × 10 gives 12000 ticks; spellLevel is ignored.
        return 20 * 60 * 10;
    }
}
