/*
 * Loads the mods as a client would and prints the entity types, spells and renderers in the mod's
 * namespace. It then parses spell:level arguments and an optional --ticks count, and builds a
 * level holding a player on team "heroes" with 10000 mana and a Brute. Each requested spell is
 * cast in argument order, then the world ticks, with a status line every 20 ticks and a final
 * report on each summon. Summons are collected into a set as they appear, so one that is later
 * removed still gets its fate reported at the end.
 */
package org.lorridex.example;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import io.redspace.ironsspellbooks.IronsSpellbooks;
import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.registry.SpellRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.entity.mobs.IMagicSummon;
import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;

import org.lorridex.LorriDex;
import org.lorridex.entity.mobs.SummonedApothecaristEntity;
import org.lorridex.entity.mobs.SummonedArchevokerEntity;
import org.lorridex.entity.mobs.SummonedCryomancerEntity;
import org.lorridex.entity.mobs.SummonedCultistEntity;
import org.lorridex.entity.mobs.SummonedIceSpider;
import org.lorridex.entity.mobs.SummonedKeeperEntity;
import org.lorridex.entity.mobs.SummonedNecromancerEntity;
import org.lorridex.entity.mobs.SummonedPriestEntity;
import org.lorridex.entity.mobs.SummonedPyromancerEntity;

/**
 * Plays the host's part: loads the mod as NeoForge does on a client, then, in a flat world, a
 * player with a hostile brute nearby casts the spells named on the command line and the world ticks.
 * Usage: summon_priest:2 summon_keeper:4 [--ticks N]
 */
public final class PlayWorld {
    /**
     * Printed, followed by exit status 1, for any argument that is not a known spell with a digit
     * level.
     */
    private static final String USAGE = "usage: PlayWorld spell:level... [--ticks N]  (spells: summon_priest, summon_pyromancer, "
            + "summon_cryomancer, summon_necromancer, summon_archevoker, summon_apothecarist, summon_cultist, summon_keeper, "
            + "summon_ice_spider)";

    public static void main(String[] args) {
        // Client distribution, so renderers are registered as well; loaded.renderers() maps each
        // entity type to its renderer.
        ModLoader.Loaded loaded = ModLoader.load(Dist.CLIENT, IronsSpellbooks.class, LorriDex.class);
        List<String> types = BuiltInRegistries.ENTITY_TYPE.keySet().stream()
                .filter(id -> id.getNamespace().equals(LorriDex.MODID)).map(ResourceLocation::toString).toList();
        System.out.println(types.size() + " entity types: " + String.join(", ", types));
        List<String> spells = SpellRegistry.REGISTRY.keySet().stream()
                .filter(id -> id.getNamespace().equals(LorriDex.MODID)).map(ResourceLocation::toString).toList();
        System.out.println(spells.size() + " spells: " + String.join(", ", spells));
        System.out.println(loaded.renderers().size() + " renderers:");
        loaded.renderers().forEach((type, r) -> System.out.println("  " + type + " -> " + r.getClass().getSimpleName()));

        List<AbstractSpell> casts = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        // Defaults to 300 ticks, which gives 15 status reports.
        int ticks = 300;
        for (int i = 0; i < args.length; i++) {
            String a = args[i];
            // --ticks takes the next argument only when it is all digits; otherwise "--ticks"
            // falls through to the spell parse, which has no colon, so it ends in the usage
            // message.
            if (a.equals("--ticks") && i + 1 < args.length && args[i + 1].matches("\\d+")) {
                ticks = Integer.parseInt(args[++i]);
                continue;
            }
            // "summon_keeper:4" splits into name and level, and the name is looked up as the mod
            // id plus ":summon_keeper". split drops trailing empty parts, so "summon_keeper:"
            // yields one part and is rejected.
            String[] parts = a.split(":");
            AbstractSpell spell = parts.length == 2 ? SpellRegistry.getSpell(LorriDex.MODID + ":" + parts[0]) : null;
            // parts[1] is read only when spell is non-null, which already requires exactly two
            // parts.
            if (spell == null || !parts[1].matches("\\d+")) {
                System.out.println(USAGE);
                System.exit(1);
                return;
            }
            casts.add(spell);
            levels.add(Integer.parseInt(parts[1]));
        }

        ServerLevel level = new ServerLevel();
        ServerPlayer player = new ServerPlayer(level, "Steve");
        // Player at the origin; the brute at (6, 0, 6) is about 8.5 blocks away, inside the
        // brute's 16-block player search.
        player.moveTo(0, 0, 0, 0, 0);
        level.addFreshEntity(player);
        // Creates the "heroes" team and adds the player to it by scoreboard name.
        level.getScoreboard().addPlayerToTeam(player.getScoreboardName(), level.getScoreboard().addPlayerTeam("heroes"));
        // CastingTest expects a single cast to cost between 150 and 700 mana, so 10000 covers
        // several casts.
        MagicData.getPlayerMagicData(player).setMana(10000);
        Brute brute = Brute.TYPE.create(level);
        brute.moveTo(6, 0, 6, 0, 0);
        level.addFreshEntity(brute);

        for (int i = 0; i < casts.size(); i++) {
            // casts and levels are filled in step by the parser, so index i pairs each spell with
            // its own level; a false result is printed as "refused".
            boolean cast = casts.get(i).attemptInitiateCast(level, levels.get(i), player, CastSource.SPELLBOOK);
            System.out.println("Steve casts " + casts.get(i) + " at level " + levels.get(i) + (cast ? "" : ": refused"));
        }
        Set<Entity> summons = new LinkedHashSet<>();
        // Ticks count from 1, so reports fall on ticks 20, 40 and so on.
        for (int t = 1; t <= ticks; t++) {
            level.tick();
            // Rescans all entities each tick to catch summons spawned mid-run; the LinkedHashSet
            // ignores repeats and keeps first-seen order.
            level.getAllEntities().stream().filter(e -> e instanceof IMagicSummon).forEach(summons::add);
            if (t % 20 == 0) {
                System.out.printf("tick %d: Steve %.1f/%.1f, brute %s%n", t, player.getHealth(), player.getMaxHealth(),
                        brute.isAlive() ? String.format("%.1f/%.1f", brute.getHealth(), brute.getMaxHealth()) : "dead");
                for (Entity e : summons) {
                    // Removed summons are skipped here but still listed, with their removal
                    // reason, in the final report.
                    if (e.isRemoved()) continue;
                    // Assumes every IMagicSummon in the level is a Mob; only spell-casting mobs
                    // report a current spell, the rest print "-".
                    Mob m = (Mob) e;
                    SpellData casting = m instanceof AbstractSpellCastingMob c ? c.getMagicData().getCastingSpell() : null;
                    LivingEntity owner = ((IMagicSummon) e).getSummoner();
                    System.out.printf("  %s L%d %.1f/%.1f owner=%s target=%s casting=%s at %s%n",
                            e.getDisplayName().getString(), summonLevel(e), m.getHealth(), m.getMaxHealth(),
                            owner == null ? "-" : owner.getName().getString(),
                            m.getTarget() == null ? "-" : m.getTarget().getType().toShortString(),
                            casting == null ? "-" : casting.getSpell().getSpellName() + " " + casting.getLevel(), e.position());
                }
            }
        }
        System.out.println("At the end:");
        for (Entity e : summons) {
            System.out.println("  " + e.getDisplayName().getString() + ": "
                    + (e.isRemoved() ? "gone (" + e.getRemovalReason() + ")" : "alive"));
        }
        // Prints the chat lines the player received, such as the unsummon and death notices the
        // tests look for.
        player.getChat().forEach(c -> System.out.println("  Steve's chat: " + c.getString()));
    }

    /**
     * Reads the level through each summon class's own getter. Anything not matched by the first
     * eight checks is cast to SummonedIceSpider, and the cast throws ClassCastException for any
     * other class.
     */
    private static int summonLevel(Entity e) {
        if (e instanceof SummonedPriestEntity s) return s.getPriestLevel();
        if (e instanceof SummonedPyromancerEntity s) return s.getPyromancerLevel();
        if (e instanceof SummonedCryomancerEntity s) return s.getCryomancerLevel();
        if (e instanceof SummonedNecromancerEntity s) return s.getNecromancerLevel();
        if (e instanceof SummonedArchevokerEntity s) return s.getArchevokerLevel();
        if (e instanceof SummonedApothecaristEntity s) return s.getApothecaristLevel();
        if (e instanceof SummonedCultistEntity s) return s.getCultistLevel();
        if (e instanceof SummonedKeeperEntity s) return s.getKeeperLevel();
        return ((SummonedIceSpider) e).getSummonLevel();
    }
}
