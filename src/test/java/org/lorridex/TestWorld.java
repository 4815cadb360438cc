/*
 * Builds a small world for the mod's tests: one ServerLevel and one player at the origin with
 * 10000 mana. Its helpers cast a LorriDex spell as that player, find the single entity of a class,
 * place brutes and step the level. Both mods are loaded once, when the class initializes, through
 * the static LOADED field, before any world is made. Each TestWorld stands alone, so a test that
 * needs a clean scene builds a new one.
 */
package org.lorridex;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.lorridex.example.Brute;

/** A flat world with the mod loaded as on a client and a player standing at the origin, facing +z. */
public class TestWorld {
    /** A tamable animal, as the host's wolves are. */
    public static class Wolf extends TamableAnimal {
        public static final EntityType<Wolf> TYPE = EntityType.Builder.of(Wolf::new, MobCategory.CREATURE).build("test:wolf");

        static {
            // Registered in the static initializer so that every Wolf created through TYPE finds
            // its default attributes.
            DefaultAttributes.put(TYPE, createMobAttributes().build());
        }

        Wolf(EntityType<? extends Wolf> type, Level level) { super(type, level); }
    }

    /**
     * Loads the base mod and LorriDex on the client side, once for all worlds.
     */
    public static final ModLoader.Loaded LOADED = ModLoader.load(Dist.CLIENT, IronsSpellbooks.class, LorriDex.class);

    public final ServerLevel level = new ServerLevel();
    public final ServerPlayer player = new ServerPlayer(level, "Steve");

    public TestWorld() {
        player.moveTo(0, 0, 0, 0, 0);
        level.addFreshEntity(player);
        // With 10000 mana, casts in a test are not refused for lack of mana, which
        // attemptInitiateCast checks before charging.
        MagicData.getPlayerMagicData(player).setMana(10000);
    }

    /**
     * The name is prefixed with LorriDex.MODID, so only this mod's spells are found; a base-mod
     * spell name gives whatever the registry returns for an unknown id.
     */
    public static AbstractSpell spell(String name) { return SpellRegistry.getSpell(LorriDex.MODID + ":" + name); }

    public boolean cast(String name, int spellLevel) {
        // Returns whether the spell accepted the cast; a false result means it was refused, for
        // example on cooldown.
        return spell(name).attemptInitiateCast(level, spellLevel, player, CastSource.SPELLBOOK);
    }

    public <T extends Entity> T only(Class<T> type) {
        var found = level.getAllEntities().stream().filter(type::isInstance).map(type::cast).toList();
        // Throws when there are zero or several matches, with the count in the message, so a test
        // cannot silently use the wrong entity.
        if (found.size() != 1) throw new AssertionError("expected one " + type.getSimpleName() + ", found " + found.size());
        return found.get(0);
    }

    public Brute brute(double x, double z) {
        Brute brute = Brute.TYPE.create(level);
        brute.moveTo(x, 0, z, 0, 0);
        level.addFreshEntity(brute);
        return brute;
    }

    /** A brute that stands still and fights no one, with the given health. */
    public Brute standingBrute(double x, double z, float health) {
        Brute brute = brute(x, z);
        // Clearing both goal lists keeps the brute in place and stops it from choosing a target.
        brute.goalSelector.removeAllGoals(g -> true);
        brute.targetSelector.removeAllGoals(g -> true);
        // Max health is set first because setHealth caps health at max health. With at least 40
        // max, a low health leaves the brute hurt (10 gives 10/40) and a high one fits (100000
        // gives 100000/100000).
        brute.getAttribute(Attributes.MAX_HEALTH).setBaseValue(Math.max(health, 40));
        brute.setHealth(health);
        return brute;
    }

    public void tick(int ticks) {
        // Each tick is one level.tick, so tick(20) steps the world through 20 ticks.
        for (int i = 0; i < ticks; i++) level.tick();
    }
}
