/*
 * Blood-school legendary spell that summons a single necromancer in front of the caster and
 * dismisses it on recast. The first cast builds the necromancer at a clamped level, lets the
 * SpellSummonEvent swap in another creature, spawns the result with SummonSpawnHelper and records
 * a two-use recast tied to the same cast data. A recast instead unsummons every necromancer the
 * caster owns within range and plays the blood staff sound. Every path through onCast, client-side
 * calls included, ends with exactly one call to the parent onCast.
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
import org.lorridex.entity.mobs.SummonedNecromancerEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonNecromancerSpell extends AbstractSpell {
    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_necromancer");

    @Override
    public ResourceLocation getSpellResource() {
        return spellId;
    }

    /**
     * Maximum level 3 with a 300-second cooldown and legendary minimum rarity.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.BLOOD_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(300)
            .build();

    /**
     * Spell power starts at 1 and gains 1 per level; mana cost is 150 base plus 150 per level.
     */
    public SummonNecromancerSpell() {
        baseSpellPower = 1;
        spellPowerPerLevel = 1;
        baseManaCost = 150;
        manaCostPerLevel = 150;
        castTime = 40;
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
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "cast.raise_dead.start"));
    }

    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "entity.dead_king.spawn"));
    }

    @Override
    public int getRecastCount(int spellLevel, @Nullable LivingEntity entity) {
        // Two recasts at every level, stored in the recast instance when the necromancer is
        // summoned.
        return 2;
    }

    @Override
    public ICastDataSerializable getEmptyCastData() {
        // Matches the cast data type that onCast creates and stores in the RecastInstance.
        return new SummonedEntitiesCastData();
    }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // Parent recast handling runs only when SummonManager's helper returns true.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    public List<MutableComponent> getUniqueInfo(int spellLevel, LivingEntity caster) {
        // HP uses the raw spell level while the spellpower line is clamped. Level 2 reads 40 HP
        // and 2 Level Spellpower, but level 4 reads 80 HP and 3 Level Spellpower.
        int health = spellLevel * 20;
        int level = Mth.clamp(spellLevel, 1, 3);
        return List.of(
                Component.literal(health + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(level + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN)
        );
    }

    @Override
    public void onCast(Level world, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        // Client-side casts only reach the parent handler; summoning and dismissal happen on the
        // server.
        if (!(world instanceof ServerLevel serverLevel)) {
            super.onCast(world, spellLevel, entity, castSource, playerMagicData);
            return;
        }

        PlayerRecasts recasts = playerMagicData.getPlayerRecasts();
        // A pending recast means a necromancer is out, so this cast dismisses it rather than
        // summoning another.
        if (recasts.hasRecastForSpell(this)) {
            // The box is grown by 100 blocks in every direction and filtered to necromancers whose
            // summoner is this caster.
            List<SummonedNecromancerEntity> necros = world.getEntitiesOfClass(SummonedNecromancerEntity.class,
                    entity.getBoundingBox().inflate(100.0), n -> n.getSummoner() == entity);
            for (SummonedNecromancerEntity necro : necros) {
                spawnNecroBurst(serverLevel, necro);
                necro.onUnSummon();
            }
            // Blood staff recast sound
            BuiltInRegistries.SOUND_EVENT.getOptional(
                    ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "blood_staff_cast"))
                    .ifPresent(sound -> world.playSound(null, entity.getX(), entity.getY(), entity.getZ(),
                            sound, SoundSource.PLAYERS, 1f, 1f));
            // Returning right after the parent call skips both the summon branch and the trailing
            // parent call.
            super.onCast(world, spellLevel, entity, castSource, playerMagicData);
            return;
        }

        SummonedEntitiesCastData castData = new SummonedEntitiesCastData();
        // Always 12000 ticks; the same value is also used as the recast's duration.
        int summonDuration = getSummonDuration(spellLevel);

        // A null result skips spawning and the recast entirely, leaving only the trailing parent
        // onCast.
        SummonedNecromancerEntity necromancer = MyEntityRegistry.SUMMONED_NECROMANCER.get().create(world);
        if (necromancer != null) {
            // Aimed 2.5 blocks ahead of the caster's eyes and moved to ground level; yaw copies
            // the caster and pitch is zero.
            Vec3 position = Utils.moveToRelativeGroundLevel(world,
                    entity.getEyePosition().add(entity.getForward().scale(2.5)), 10);
            necromancer.moveTo(position.x, position.y, position.z, entity.getYRot(), 0.0f);
            necromancer.setOwner(entity);
            // The stored level is kept within 1 to 3, so spell level 5 is stored as 3.
            necromancer.setNecromancerLevel(Mth.clamp(spellLevel, 1, 3));
            necromancer.finalizeSpawn(serverLevel,
                    world.getCurrentDifficultyAt(necromancer.blockPosition()),
                    MobSpawnType.MOB_SUMMONED, null);
            SpellSummonEvent event = new SpellSummonEvent(entity, necromancer, this.getSpellResource(), spellLevel);
            NeoForge.EVENT_BUS.post(event);
            // Event listeners may substitute the creature; the helper checks and spawns whatever
            // comes back.
            LivingEntity replacement = event.getCreature();
            if (!SummonSpawnHelper.spawn(serverLevel, entity, necromancer, replacement, summonDuration, castData)) {
                // Failure still runs the parent onCast once; the return avoids the second call
                // below.
                super.onCast(world, spellLevel, entity, castSource, playerMagicData);
                return;
            }
            // The burst is drawn around the entity that actually spawned.
            spawnNecroBurst(serverLevel, replacement);

            // The recast is only recorded after a successful spawn, so a rejected summon leaves no
            // recast to dismiss it.
            recasts.addRecast(new RecastInstance(getSpellId(), spellLevel, getRecastCount(spellLevel, entity),
                    summonDuration, castSource, castData), playerMagicData);
            // Only summon sound on first cast
            getCastFinishSound().ifPresent(sound ->
                    world.playSound(null, entity.getX(), entity.getY(), entity.getZ(), sound,
                            SoundSource.PLAYERS, 1f, 1f));
        }
        super.onCast(world, spellLevel, entity, castSource, playerMagicData);
    }

    private void spawnNecroBurst(ServerLevel level, LivingEntity e) {
        // The centre is 0.2 below eye height, a little higher than the cultist burst.
        double y = e.getEyeY() - 0.2;
        double x = e.getX(), z = e.getZ();
        // A cluster of soul particles marks the centre before the ring is drawn.
        level.sendParticles(ParticleTypes.SOUL, x, y, z, 15, 0.3, 0.3, 0.3, 0.05);
        double radius = 1.5;
        // The ring has 30 points at radius 1.5, 12 degrees apart. Each point gets smoke, and every
        // third point (i = 0, 3, up to 27) also gets a soul particle, 10 in all.
        int count = 30;
        for (int i = 0; i < count; i++) {
            double angle = 2.0 * Math.PI / count * i;
            double px = x + radius * Math.cos(angle);
            double pz = z + radius * Math.sin(angle);
            level.sendParticles(ParticleTypes.SMOKE, px, y, pz, 1, 0, 0, 0, 0.01);
            if (i % 3 == 0) {
                level.sendParticles(ParticleTypes.SOUL, px, y, pz, 1, 0, 0, 0, 0.02);
            }
        }
    }

    /**
     * Returns the same duration for every level; spellLevel is unused.
     */
    public int getSummonDuration(int spellLevel) {
        return 20 * 60 * 10; // 10 minutes
    }
}
