/*
 * Lets a caster summon one pyromancer companion, and dismiss it by casting again while the recast
 * is still pending. onCast branches on PlayerRecasts. With no pending recast, it builds the
 * summon, posts a SpellSummonEvent, hands both entities to SummonSpawnHelper and registers a
 * RecastInstance holding the SummonedEntitiesCastData. With a pending recast, it unsummons this
 * caster's pyromancers nearby. onRecastFinished closes the recast through SummonManager,
 * spawnFlameBurst draws the particle effect for both branches, and getUniqueInfo builds tooltip
 * lines from the clamped spell level.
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
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.neoforged.neoforge.common.NeoForge;

import org.jetbrains.annotations.Nullable;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;
import org.lorridex.registry.MyEntityRegistry;
import org.lorridex.spells.SummonSpawnHelper;

public class SummonPyromancerSpell extends AbstractSpell {
   /**
    * Registry key returned by getSpellResource and sent with the SpellSummonEvent.
    */
   private final ResourceLocation spellId = ResourceLocation.fromNamespaceAndPath("lorridex", "summon_pyromancer");
   private final boolean playDismissSound = true;
   private final DefaultConfig defaultConfig;

   public SummonPyromancerSpell() {
      // Legendary fire spell with three levels and a 300-second cooldown; the level cap matches
      // the 1..3 clamps in onCast and getUniqueInfo.
      this.defaultConfig = new DefaultConfig().setMinRarity(SpellRarity.LEGENDARY).setSchoolResource(SchoolRegistry.FIRE_RESOURCE).setMaxLevel(3).setCooldownSeconds(300.0).build();
      this.baseSpellPower = 1;
      this.spellPowerPerLevel = 1;
      this.baseManaCost = 150;
      this.manaCostPerLevel = 150;
      // Cast time is in ticks, so 40 gives two seconds of channelling for this LONG cast.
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
      return BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spell.fire_bomb.charge"));
   }

   public int getRecastCount(int spellLevel, @Nullable LivingEntity caster) {
      return 2;
   }

   /**
    * Empty cast data of the same type that onCast attaches to its RecastInstance.
    */
   public ICastDataSerializable getEmptyCastData() {
      return new SummonedEntitiesCastData();
   }

   public void onRecastFinished(ServerPlayer serverPlayer, RecastInstance recastInstance, RecastResult recastResult, ICastDataSerializable castDataSerializable) {
      // The parent recast handling runs only when SummonManager.recastFinishedHelper returns true
      // for this recast.
      if (SummonManager.recastFinishedHelper(serverPlayer, recastInstance, recastResult, castDataSerializable)) {
         super.onRecastFinished(serverPlayer, recastInstance, recastResult, castDataSerializable);
      }

   }

   /**
    * 12000 ticks is ten minutes at 20 ticks per second, the same at every level; the value is both
    * the summon lifetime given to SummonSpawnHelper and the recast window.
    */
   public int getSummonDuration(int spellLevel) {
      return 12000;
   }

   public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
      // Spawning and dismissal happen on the server only; the client falls straight through to
      // super.onCast.
      if (!level.isClientSide && level instanceof ServerLevel serverLevel) {
         PlayerRecasts recasts = playerMagicData.getPlayerRecasts();
         // A pending recast means a summon from an earlier cast is active, so this cast dismisses
         // instead of summoning again.
         if (recasts.hasRecastForSpell(this)) {
            // The search box is the caster's bounding box grown by 100 blocks on each side, and
            // the filter keeps only pyromancers whose summoner is this caster, so other casters'
            // summons stay.
            List<SummonedPyromancerEntity> summons = level.getEntitiesOfClass(SummonedPyromancerEntity.class, entity.getBoundingBox().inflate(100.0), (e) -> {
               return e.getSummoner() == entity;
            });

            for(SummonedPyromancerEntity o : summons) {
               this.spawnFlameBurst(serverLevel, o);
               o.onUnSummon();
            }

            // The sound lookup is optional; if the key is not registered, dismissal happens
            // silently.
            BuiltInRegistries.SOUND_EVENT.getOptional(ResourceLocation.fromNamespaceAndPath("irons_spellbooks", "spell.fireball.cast")).ifPresent((sound) -> {
               level.playSound((Player)null, entity.getX(), entity.getY(), entity.getZ(), sound, SoundSource.PLAYERS, 1.0F, 1.0F);
            });
         } else {
            // On summoning the burst is drawn around the caster, whereas dismissal draws it around
            // each summon.
            this.spawnFlameBurst(serverLevel, entity);
            SummonedEntitiesCastData summonedEntitiesCastData = new SummonedEntitiesCastData();
            int duration = this.getSummonDuration(spellLevel);
            // create can return null, in which case nothing spawns and no recast is registered,
            // but super.onCast still runs below.
            SummonedPyromancerEntity singleSummon = MyEntityRegistry.SUMMONED_PYROMANCER.get().create(level);
            if (singleSummon != null) {
               // The spot is 2.5 blocks ahead of the caster's eyes along their facing, then moved
               // to ground level by moveToRelativeGroundLevel with a limit of 10.
               Vec3 spawn = Utils.moveToRelativeGroundLevel(level, entity.getEyePosition().add(entity.getForward().scale(2.5)), 10);
               singleSummon.moveTo(spawn.x, spawn.y, spawn.z, entity.getYRot(), 0.0F);
               singleSummon.setOwner(entity);
               // Out-of-range levels are clamped, so spell level 5 gives pyromancer level 3.
               singleSummon.setPyromancerLevel(Mth.clamp(spellLevel, 1, 3));
               // Owner and level are set before finalizeSpawn and before the event is posted, so
               // listeners receive a fully set-up mob.
               singleSummon.finalizeSpawn(serverLevel, level.getCurrentDifficultyAt(singleSummon.blockPosition()), MobSpawnType.MOB_SUMMONED, null);
               SpellSummonEvent summonEvent = new SpellSummonEvent(entity, singleSummon, this.getSpellResource(), spellLevel);
               // Listeners may swap the creature, so SummonSpawnHelper receives both the original
               // and summonEvent.getCreature().
               NeoForge.EVENT_BUS.post(summonEvent);
               // On a failed spawn no recast is added, and the early return keeps super.onCast
               // from running twice.
               if (!SummonSpawnHelper.spawn(serverLevel, entity, singleSummon, summonEvent.getCreature(), duration, summonedEntitiesCastData)) {
                  super.onCast(level, spellLevel, entity, castSource, playerMagicData);
                  return;
               }

               // The recast allows two recasts within the summon duration and carries the cast
               // data that was passed to SummonSpawnHelper.
               RecastInstance recastInstance = new RecastInstance(this.getSpellId(), spellLevel, 2, duration, castSource, summonedEntitiesCastData);
               recasts.addRecast(recastInstance, playerMagicData);
            }
         }
      }

      super.onCast(level, spellLevel, entity, castSource, playerMagicData);
   }

   private void tryAddToOwnersTeam(Level level, LivingEntity owner, SummonedPyromancerEntity summon) {
      PlayerTeam team = owner.getTeam();
      if (team != null) {
         Scoreboard scoreboard = level.getScoreboard();
         PlayerTeam playerTeam = scoreboard.getPlayerTeam(team.getName());
         if (playerTeam != null) {
            scoreboard.addPlayerToTeam(summon.getScoreboardName(), playerTeam);
         }

      }
   }

   private void spawnFlameBurst(ServerLevel level, LivingEntity caster) {
      // Particles start at 85% of the entity's height, near head level.
      double y = caster.getY() + caster.getBbHeight() * 0.85;
      double x = caster.getX();
      double z = caster.getZ();
      // A loose cluster of 12 flames with a small spread marks the centre.
      level.sendParticles(ParticleTypes.FLAME, x, y, z, 12, 0.25, 0.15, 0.25, 0.02);
      int ringCount = 16;
      double radius = 0.9;

      // The loop places 16 flames evenly on a circle of radius 0.9, 22.5 degrees apart; for
      // example, i = 4 gives an angle of pi/2, which puts the flame at (x, z + 0.9).
      for(int i = 0; i < ringCount; ++i) {
         double angle = 2.0 * Math.PI * i / ringCount;
         double px = x + Math.cos(angle) * radius;
         double pz = z + Math.sin(angle) * radius;
         level.sendParticles(ParticleTypes.SMALL_FLAME, px, y, pz, 1, 0.0, 0.02, 0.0, 0.0);
      }

   }

   public List<MutableComponent> getUniqueInfo(int spellLevel, @Nullable LivingEntity caster) {
      // The level is clamped as in onCast, so spell level 2 shows "40 HP" and "2 Level
      // Spellpower", and any level above 3 shows the level-3 values.
      int level = Mth.clamp(spellLevel, 1, 3);
      return List.of(Component.literal(20 * level + " HP").withStyle(ChatFormatting.DARK_GREEN), Component.literal(level + " Level Spellpower").withStyle(ChatFormatting.DARK_GREEN));
   }
}
