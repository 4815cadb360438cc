/*
 * Summons ice spiders for the caster as a long-cast ice spell and lets a recast dismiss them,
 * following the recast and summon-event flow used by the other summon spells. On the server,
 * onCast first checks PlayerRecasts. If a recast is open, it bursts and unsummons the caster's
 * nearby spiders. If not, it loops over the spiders to create, places each ahead of the caster,
 * sets its tier and spawns it through SummonSpawnHelper after a SpellSummonEvent. It registers a
 * recast only if at least one summon was recorded. The HP and damage tables feed only the tooltip
 * text.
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
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.mobs.SummonedIceSpider;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonIceSpiderSpell extends AbstractSpell {

    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_ice_spider");

    /**
     * Indexed by tier minus one, with tier held to 1..3, so both arrays need exactly three
     * entries.
     */
    private static final int[] HP_PER_LEVEL = {20, 35, 50};
    private static final double[] DAMAGE_PER_LEVEL = {4.0, 6.0, 8.0};

    /**
     * Caps the spell at level 3 with a 450-second cooldown.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.ICE_RESOURCE)
            .setMaxLevel(3)
            .setCooldownSeconds(450)
            .build();

    public SummonIceSpiderSpell() {
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.baseManaCost = 200;
        this.manaCostPerLevel = 150;
        this.castTime = 60;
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
                ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "ice_impact"));
    }

    @Override public int getRecastCount(int spellLevel, @Nullable LivingEntity caster) { return 2; }

    /**
     * Must match the SummonedEntitiesCastData that onCast stores in the RecastInstance.
     */
    @Override
    public ICastDataSerializable getEmptyCastData() { return new SummonedEntitiesCastData(); }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // The superclass cleanup runs only when the summon helper returns true.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    /**
     * 20 × 60 × 10 = 12000 ticks, or ten minutes, at every level.
     */
    public int getSummonDuration(int spellLevel) { return 20 * 60 * 10; }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {

        // Client-side or other non-server levels skip all summoning and only run the superclass
        // cast handling.
        if (!(level instanceof ServerLevel serverLevel)) {
            super.onCast(level, spellLevel, entity, castSource, playerMagicData);
            return;
        }

        PlayerRecasts recasts = playerMagicData.getPlayerRecasts();

        // ── RECAST: dismiss existing spiders ──────────────────────────────
        if (recasts.hasRecastForSpell(this)) {
            // Matches only spiders whose summoner is this caster, within 100 blocks on each side
            // of its bounding box.
            List<SummonedIceSpider> spiders = level.getEntitiesOfClass(
                    SummonedIceSpider.class,
                    entity.getBoundingBox().inflate(100),
                    e -> e.getSummoner() == entity);

            for (SummonedIceSpider spider : spiders) {
                spawnIceBurst(serverLevel, spider);
                spider.onUnSummon();
            }

            // Returning here keeps a dismissing recast from also summoning new spiders.
            super.onCast(level, spellLevel, entity, castSource, playerMagicData);
            return;
        }

        // ── INITIAL CAST: summon spiders ───────────────────────────────────
        spawnIceBurst(serverLevel, entity);

        SummonedEntitiesCastData summons = new SummonedEntitiesCastData();
        int summonTime = getSummonDuration(spellLevel);
        // The loop below runs once, and every spider gets the same spawn point.
        int spiderCount = 1;
        int tier = Mth.clamp(spellLevel, 1, 3);

        // Normalized so that the scale of 3 below puts the spawn target exactly 3 blocks ahead of
        // the eyes before ground snapping.
        Vec3 baseForward = entity.getForward().normalize();

        for (int i = 0; i < spiderCount; i++) {
            SummonedIceSpider spider = MyEntityRegistry.SUMMONED_ICE_SPIDER.get().create(level);
            // If the registry yields no entity, this spider is skipped and the loop moves on.
            if (spider == null) continue;

            Vec3 spiderForward = baseForward.scale(3);

            Vec3 spawnVec = Utils.moveToRelativeGroundLevel(
                    level,
                    entity.getEyePosition().add(spiderForward),
                    10
            );

            spider.moveTo(spawnVec.x, spawnVec.y, spawnVec.z, entity.getYRot(), 0);
            spider.setOwner(entity);
            spider.setSummonLevel(tier);

            spider.finalizeSpawn(
                    serverLevel,
                    level.getCurrentDifficultyAt(spider.blockPosition()),
                    MobSpawnType.MOB_SUMMONED,
                    null
            );
            // Set after finalizeSpawn, once the spider is positioned and initialized.
            spider.setEmergeFromGround();

            var summonEvent = new SpellSummonEvent(entity, spider, getSpellResource(), spellLevel);
            NeoForge.EVENT_BUS.post(summonEvent);

            // Spawns the creature from the event, which listeners may have replaced; this spider's
            // outcome is recorded, if at all, in summons inside the helper.
            if (!SummonSpawnHelper.spawn(serverLevel, entity, spider, summonEvent.getCreature(), summonTime, summons)) {
                continue;
            }
        }

        // summons is passed only to SummonSpawnHelper.spawn in the loop; if it is still empty, no
        // recast is opened, so a failed summon leaves nothing to recast.
        if (summons.getSummons().isEmpty()) {
            super.onCast(level, spellLevel, entity, castSource, playerMagicData);
            return;
        }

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

        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }

    /**
     * Adds the summon to the scoreboard team of its owner, if the owner has one.
     */
    private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedIceSpider spider) {
        PlayerTeam ownerTeam = owner.getTeam();
        if (ownerTeam == null) return;
        Scoreboard scoreboard = level.getScoreboard();
        // Looks the owner's team up again by name on this level's scoreboard and joins the spider
        // only if it exists.
        PlayerTeam currentTeam = scoreboard.getPlayerTeam(ownerTeam.getName());
        if (currentTeam != null) {
            scoreboard.addPlayerToTeam(spider.getScoreboardName(), currentTeam);
        }
    }

    /**
     * Cosmetic burst: snowflakes and clouds at mid-height, then a ring of snowball particles just
     * above the entity's feet.
     */
    private void spawnIceBurst(ServerLevel serverLevel, LivingEntity caster) {
        double x = caster.getX(), y = caster.getY() + caster.getBbHeight() * 0.5, z = caster.getZ();
        serverLevel.sendParticles(ParticleTypes.SNOWFLAKE, x, y, z, 25, 0.4, 0.5, 0.4, 0.05);
        serverLevel.sendParticles(ParticleTypes.CLOUD,     x, y, z, 10, 0.3, 0.2, 0.3, 0.05);
        int count = 20; double radius = 1.5;
        for (int i = 0; i < count; i++) {
            // Twenty points spaced 18 degrees apart on a radius of 1.5; for example, i = 5 gives
            // 90 degrees and a point at (x, z + 1.5).
            double angle = 2 * Math.PI * i / count;
            serverLevel.sendParticles(ParticleTypes.ITEM_SNOWBALL,
                    x + Math.cos(angle) * radius, caster.getY() + 0.1, z + Math.sin(angle) * radius,
                    2, 0.1, 0.1, 0.1, 0.05);
        }
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
        int tier = Mth.clamp(spellLevel, 1, 3);
        // Level 2 gives index 1, so the tooltip shows "35 HP" and "6.0 Damage"; levels above 3
        // show the tier-3 values.
        int hp      = HP_PER_LEVEL[tier - 1];
        double dmg  = DAMAGE_PER_LEVEL[tier - 1];
        return List.of(
                Component.literal(hp + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(dmg + " Damage").withStyle(ChatFormatting.DARK_GREEN)
        );
    }
}
