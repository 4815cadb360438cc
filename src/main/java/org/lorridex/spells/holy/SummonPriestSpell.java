/*
 * Lets a caster summon one priest companion, and dismiss it by casting again while the recast is
 * pending. onCast checks PlayerRecasts. Without a pending recast, it creates the priest, posts a
 * SpellSummonEvent, passes both entities to SummonSpawnHelper and registers a RecastInstance with
 * the SummonedEntitiesCastData. With one pending, it unsummons this caster's priests nearby.
 * onRecastFinished defers to SummonManager, spawnHeartBurst draws the effect in both branches, and
 * getUniqueInfo builds tooltip lines from the clamped level.
 */
package org.lorridex.spells.holy;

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
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonPriestSpell extends AbstractSpell {
   private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_priest");
   private final DefaultConfig defaultConfig;

   public SummonPriestSpell() {
      // Legendary holy spell, capped at level 3 to match the clamps in onCast and getUniqueInfo,
      // with a 300-second cooldown.
      this.defaultConfig = new DefaultConfig().setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.HOLY_RESOURCE).setMaxLevel(3).setCooldownSeconds(300.0).build();
      this.baseSpellPower = 1;
      this.spellPowerPerLevel = 1;
      this.baseManaCost = 150;
      this.manaCostPerLevel = 150;
      // 40 ticks gives two seconds of channelling for the LONG cast.
      this.castTime = 40;
   }

   public CastType getCastType() {
      return CastType.LONG;
   }

   public DefaultConfig getDefaultConfig() {
      return this.defaultConfig;
   }

   public ResourceLocation getSpellResource() {
      return this.spellId;
   }

   public Optional<SoundEvent> getCastStartSound() {
      return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "loop.cloud_of_regen"));
   }

   public int getRecastCount(int spellLevel, @Nullable LivingEntity caster) {
      return 2;
   }

   /**
    * Empty cast data of the type onCast stores in its RecastInstance.
    */
   public ICastDataSerializable getEmptyCastData() {
      return new SummonedEntitiesCastData();
   }

   public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
      // Parent recast handling runs only when SummonManager.recastFinishedHelper returns true.
      if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
         super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
      }

   }

   public int getSummonDuration(int spellLevel) {
      // Ten minutes at 20 ticks per second at every level, used as both the summon lifetime and
      // the recast window.
      return 12000;
   }

   public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
      // Summoning is server-only; on the client only super.onCast runs.
      if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
         PlayerRecasts recasts = playerMagicData.getPlayerRecasts();
         // A pending recast means an earlier summon is active, so this cast dismisses it.
         if (recasts.hasRecastForSpell(this)) {
            // Only priests whose summoner is this caster are taken, from a box reaching 100 blocks
            // past the caster on every side.
            List<SummonedPriestEntity> summons = level.getEntitiesOfClass(SummonedPriestEntity.class, entity.getBoundingBox().inflate(100.0), (e) -> {
               return e.getSummoner() == entity;
            });

            for(SummonedPriestEntity o : summons) {
               this.spawnHeartBurst(serverLevel, o);
               o.onUnSummon();
            }
         } else {
            // The burst surrounds the caster when summoning and each priest when dismissing.
            this.spawnHeartBurst(serverLevel, entity);
            SummonedEntitiesCastData summonedEntitiesCastData = new SummonedEntitiesCastData();
            int duration = this.getSummonDuration(spellLevel);
            // If create returns null, nothing spawns and no recast is added, yet super.onCast
            // still runs below.
            SummonedPriestEntity singleSummon = MyEntityRegistry.SUMMONED_PRIEST.get().create(level);
            if (singleSummon != null) {
               // The spawn point is 2.5 blocks ahead of the caster's eyes, then moved to ground
               // level with a limit of 10.
               Vec3 spawn = Utils.moveToRelativeGroundLevel(level, entity.getEyePosition().add(entity.getForward().scale(2.5)), 10);
               singleSummon.moveTo(spawn.x, spawn.y, spawn.z, entity.getYRot(), 0.0F);
               singleSummon.setOwner(entity);
               // The level is clamped to 1..3, so spell level 0 yields priest level 1.
               singleSummon.setPriestLevel(Mth.clamp(spellLevel, 1, 3));
               // Setup is finished before the event is posted, so listeners see an owned, levelled
               // mob.
               singleSummon.finalizeSpawn(serverLevel, level.getCurrentDifficultyAt(singleSummon.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
               SpellSummonEvent summonEvent = new SpellSummonEvent(entity, singleSummon, this.getSpellResource(), spellLevel);
               NeoForge.EVENT_BUS.post(summonEvent);
               // Both the original priest and the event's possibly replaced creature go to
               // SummonSpawnHelper; on failure the early return avoids a second super.onCast.
               if (!SummonSpawnHelper.spawn(serverLevel, entity, singleSummon, summonEvent.getCreature(), duration, summonedEntitiesCastData)) {
                  super.onCast(level, spellLevel, entity, castSource, playerMagicData);
                  return;
               }

               // The recast count comes from getRecastCount, so it stays in step with that method,
               // and the instance lasts for the summon duration.
               RecastInstance recastInstance = new RecastInstance(this.getSpellResource().toString(), spellLevel, this.getRecastCount(spellLevel, entity), duration, castSource, summonedEntitiesCastData);
               recasts.addRecast(recastInstance, playerMagicData);
            }
         }
      }

      super.onCast(level, spellLevel, entity, castSource, playerMagicData);
   }

   private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedPriestEntity summon) {
      PlayerTeam team = owner.getTeam();
      if (team != null) {
         Scoreboard scoreboard = level.getScoreboard();
         PlayerTeam playerTeam = scoreboard.getPlayerTeam(team.getName());
         if (playerTeam != null) {
            scoreboard.addPlayerToTeam(summon.getScoreboardName(), playerTeam);
         }

      }
   }

   private void spawnHeartBurst(ServerLevel level, LivingEntity caster) {
      // The effect is centred at 85% of the entity's height.
      double y = caster.getY() + caster.getBbHeight() * 0.85;
      double x = caster.getX();
      double z = caster.getZ();
      // Six hearts with a small spread mark the centre.
      level.sendParticles(ParticleTypes.HEART, x, y, z, 6, 0.25, 0.15, 0.25, 0.01);
      int ringCount = 12;
      double radius = 0.9;

      // The loop places 12 hearts on a circle of radius 0.9, 30 degrees apart; for example, i = 3
      // gives an angle of pi/2, which puts the heart at (x, z + 0.9).
      for(int i = 0; i < ringCount; ++i) {
         double angle = 2.0 * Math.PI * i / ringCount;
         double px = x + Math.cos(angle) * radius;
         double pz = z + Math.sin(angle) * radius;
         level.sendParticles(ParticleTypes.HEART, px, y, pz, 1, 0.0, 0.02, 0.0, 0.0);
      }

   }

   public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
      // Spell level 3 or higher shows "60 HP" and "3 Level Spellpower"; level 1 shows "20 HP".
      int level = Mth.clamp(spellLevel, 1, 3);
      return List.of(Component.literal(20 * level + " HP").withStyle(ChatFormatting.DARK_GREEN), Component.literal(level + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN));
   }
}
