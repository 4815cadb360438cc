/*
 * Summons Keepers for a legendary fire spell with four levels: one Keeper in front of the caster,
 * or two side by side at level 4, plus a recast that dismisses them. onCast uses the caster's
 * PlayerRecasts to choose a path. An active recast unsummons the caster's nearby Keepers.
 * Otherwise each Keeper is created, levelled, raised, passed through a SpellSummonEvent and handed
 * with a shared SummonedEntitiesCastData to SummonSpawnHelper. A RecastInstance is stored only
 * when that data holds at least one summon. Keeper stats are clamped at level 3, and the tooltip
 * reads HP and damage from per-level tables indexed by the same clamp.
 */
package org.lorridex.spells.fire;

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
import org.lorridex.entity.mobs.SummonedKeeperEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

/**
 * Summons a Summoned Keeper.
 *
 * Scales:
 * - Level 1: 30 HP, 8 damage
 * - Level 2: 45 HP, 13.5 damage
 * - Level 3: 60 HP, 19 damage
 * - Level 4: Summons 2 Keepers (same stats as level 3)
 */
public class SummonKeeperSpell extends AbstractSpell {

    private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex",
            "summon_keeper");
    /**
     * Indexed by clamped level minus 1 (0..2); level 4 reuses index 2. Only the tooltip reads it
     * here.
     */
    private static final int[] HP_PER_LEVEL = new int[]{30, 45, 60};
    /**
     * Must stay the same length as HP_PER_LEVEL, since both are indexed by the same value.
     */
    private static final double[] DAMAGE_PER_LEVEL = new double[]{8, 13.5, 19};
    /**
     * Max level 4 is one above the stat tables; reaching it only adds the second Keeper.
     */
    private final DefaultConfig defaultConfig = new DefaultConfig()
            .setMinRarity(SpellRarity.LEGENDARY)
            .setSchoolResource(SchoolRegistry.FIRE_RESOURCE)
            .setMaxLevel(4)
            .setCooldownSeconds(450)
            .build();

    /**
     * For levels 1 to 4 the mana fields are superseded by getManaCost; castTime 60 is the
     * long-cast length.
     */
    public SummonKeeperSpell() {
        this.baseSpellPower = 1;
        this.spellPowerPerLevel = 1;
        this.baseManaCost = 200;
        this.manaCostPerLevel = 100;
        this.castTime = 60;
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
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks",
                "dark_spell_02"));
    }

    /**
     * Returns the sound played when casting finishes.
     */
    @Override
    public Optional<SoundEvent> getCastFinishSound() {
        return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks",
                "spell.flaming_strike.cast"));
    }

    @Override
    public int getManaCost(int spellLevel) {
        // Explicit costs rise by 100 per level, then by 300 at level 4; any other level falls back
        // to the base formula.
        return switch (spellLevel) {
            case 1 -> 200;
            case 2 -> 300;
            case 3 -> 400;
            case 4 -> 700;
            default -> super.getManaCost(spellLevel);
        };
    }

    @Override
    public int getRecastCount(int spellLevel, @Nullable LivingEntity entity) {
        // Fixed at 2 for every level, including level 4 with two Keepers.
        return 2;
    }

    @Override
    public ICastDataSerializable getEmptyCastData() {
        return new SummonedEntitiesCastData();
    }

    @Override
    public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance,
                                 RecastResult recastResult, ICastDataSerializable castDataSerializable) {
        // When the helper returns false, the base recast-finished handling is skipped.
        if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
            super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
        }
    }

    public int getSummonDuration(int spellLevel) {
        // 12000 ticks, ten minutes at every level, also used as the recast duration.
        return 20 * 60 * 10;
    }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity caster, CastSource castSource, MagicData playerMagicData) {
        // Everything below needs a ServerLevel, so other levels get only the base behaviour.
        if (!(level instanceof ServerLevel serverLevel)) {
            super.onCast(level, spellLevel, caster, castSource, playerMagicData);
            return;
        }

        PlayerRecasts playerRecasts = playerMagicData.getPlayerRecasts();

        // Recast — dismiss the caster's Keepers within 100 blocks
        if (playerRecasts.hasRecastForSpell(this)) {
            // Matches by identity with the caster, so Keepers summoned by anyone else are skipped.
            List<SummonedKeeperEntity> existing = level.getEntitiesOfClass(
                    SummonedKeeperEntity.class,
                    caster.getBoundingBox().inflate(100),
                    e -> e.getSummoner() == caster);
            for (SummonedKeeperEntity k : existing) {
                spawnNetheriteBurst(serverLevel, k);
                k.onUnSummon();
            }
            // Returning here means a recast never summons new Keepers.
            super.onCast(level, spellLevel, caster, castSource, playerMagicData);
            return;
        }

        // Played before any Keeper is created, so it shows even if every spawn fails.
        spawnNetheriteBurst(serverLevel, caster);

        // First cast — summon Keepers.
        SummonedEntitiesCastData summonCastData = new SummonedEntitiesCastData();
        int summonTime = getSummonDuration(spellLevel);
        // Level 4 or higher gives two; lower levels give one.
        int numSummons = spellLevel >= 4 ? 2 : 1;
        // Caps stats at level 3, so level 4 Keepers get level 3 stats.
        int tankLevel = Mth.clamp(spellLevel, 1, 3);

        Vec3 forward = caster.getForward().normalize();
        // This is the caster's horizontal right. For example, facing south (0,0,1) gives (-1,0,0),
        // west, which is the right-hand side when facing south.
        Vec3 right = forward.cross(new Vec3(0.0, 1.0, 0.0)).normalize();

        for (int i = 0; i < numSummons; i++) {
            SummonedKeeperEntity keeper = MyEntityRegistry.SUMMONED_KEEPER.get().create(level);
            // A null Keeper skips only this iteration; the other may still spawn.
            if (keeper == null) continue;

            Vec3 spawnOffset;
            // For two Keepers, i = 0 goes 2.5 blocks to the left and i = 1 goes 2.5 to the right,
            // both 0.5 blocks ahead.
            if (numSummons == 1) {
                // Single summon — spawn directly in front
                spawnOffset = forward.scale(2.5);
            } else {
                // Two summons — spawn side by side
                spawnOffset = right.scale(2.5 * (i == 0 ? -1 : 1)).add(forward.scale(0.5));
            }

            // The offset is applied from eye height and then moved to ground level within 10
            // blocks vertically.
            Vec3 pos = Utils.moveToRelativeGroundLevel(level,
                    caster.getEyePosition().add(spawnOffset), 10);
            keeper.moveTo(pos.x, pos.y, pos.z, caster.getYRot(), 0);
            keeper.setOwner(caster);
            keeper.setKeeperLevel(tankLevel);
            keeper.finalizeSpawn(serverLevel, level.getCurrentDifficultyAt(keeper.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
            keeper.triggerRise();

            // Uses the spellId field directly, the same value getSpellResource returns.
            SpellSummonEvent summonEvent = new SpellSummonEvent(caster, keeper, this.spellId, spellLevel);
            NeoForge.EVENT_BUS.post(summonEvent);

            // Both outcomes move on to the next Keeper; whether anything spawned is judged
            // afterwards from the cast data.
            if (!SummonSpawnHelper.spawn(serverLevel, caster, keeper, summonEvent.getCreature(), summonTime, summonCastData)) {
                continue;
            }
        }

        // With no recorded Keeper no recast is stored, but the base onCast still completes the
        // cast.
        if (summonCastData.getSummons().isEmpty()) {
            super.onCast(level, spellLevel, caster, castSource, playerMagicData);
            return;
        }

        // One instance covers every Keeper from this cast, lasting summonTime.
        RecastInstance recastInstance = new RecastInstance(this.getSpellId(),
                spellLevel,
                this.getRecastCount(spellLevel, caster),
                summonTime,
                castSource,
                summonCastData);
        playerRecasts.addRecast(recastInstance, playerMagicData);

        super.onCast(level, spellLevel, caster, castSource, playerMagicData);
    }

    private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedKeeperEntity summon) {
        PlayerTeam ownerTeam = owner.getTeam();
        if (ownerTeam == null)
            return;
        Scoreboard scoreboard = level.getScoreboard();
        PlayerTeam liveTeam = scoreboard.getPlayerTeam(ownerTeam.getName());
        if (liveTeam != null)
            scoreboard.addPlayerToTeam(summon.getScoreboardName(), liveTeam);
    }

    private void spawnNetheriteBurst(ServerLevel level, LivingEntity caster) {
        // Centred at half the entity's bounding-box height. The ring has 20 points at radius 1.2;
        // e.g. i = 5 gives angle π/2, a point 1.2 blocks toward +z.
        double baseY = caster.getY() + caster.getBbHeight() * 0.5;
        double x = caster.getX();
        double z = caster.getZ();
        level.sendParticles(ParticleTypes.LAVA, x, baseY, z, 15, 0.25, 0.5, 0.25, 0.05);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, x, baseY, z, 10, 0.3, 0.5, 0.3, 0.02);
        int points = 20;
        double radius = 1.2;
        for (int i = 0; i < points; i++) {
            double angle = 2.0 * Math.PI * i / points;
            double px = x + Math.cos(angle) * radius;
            double pz = z + Math.sin(angle) * radius;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, px, baseY, pz, 1, 0.0, 0.05, 0.0, 0.0);
        }
    }

    @Override
    public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
        // Uses the same clamp as the summon path. Level 4 shows "60 HP", "19.0 Damage" and "2
        // Summons", and level 1 prints "8.0" because dmg is a double.
        int lvl = Mth.clamp(spellLevel, 1, 3);
        int hp = HP_PER_LEVEL[lvl - 1];
        double dmg = DAMAGE_PER_LEVEL[lvl - 1];
        int summons = spellLevel >= 4 ? 2 : 1;
        return List.of(
                Component.literal(hp + " HP").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(dmg + " Damage").withStyle(ChatFormatting.DARK_GREEN),
                Component.literal(summons + " Summons").withStyle(ChatFormatting.DARK_GREEN)
        );
    }
}
