// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (MagicData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.magic;

import java.util.Map;
import java.util.WeakHashMap;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastData;
import io.redspace.ironsspellbooks.api.spells.SpellData;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerCooldowns;
import io.redspace.ironsspellbooks.capabilities.magic.PlayerRecasts;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

/** An entity's magic: mana, cooldowns, recast windows and the cast in progress. */
public class MagicData {
    private static final Map<LivingEntity, MagicData> BY_ENTITY = new WeakHashMap<>();

    private float mana = 100.0F;
    private final PlayerCooldowns cooldowns = new PlayerCooldowns();
    private final PlayerRecasts recasts;
    private SpellData castingSpell;
    private int castDurationRemaining;
    private ICastData additionalCastData;

    public MagicData(LivingEntity owner) { this.recasts = new PlayerRecasts(owner instanceof ServerPlayer p ? p : null); }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        return BY_ENTITY.computeIfAbsent(entity, MagicData::new);
    }

    public float getMana() { return mana; }

    public void setMana(float mana) { this.mana = mana; }

    public void addMana(float amount) { this.mana += amount; }

    public PlayerCooldowns getPlayerCooldowns() { return cooldowns; }

    public PlayerRecasts getPlayerRecasts() { return recasts; }

    public boolean isCasting() { return castingSpell != null; }

    /** The spell being cast, or null while none is. */
    public SpellData getCastingSpell() { return castingSpell; }

    public int getCastDurationRemaining() { return castDurationRemaining; }

    public void setCastDurationRemaining(int ticks) { this.castDurationRemaining = ticks; }

    /**
     * The cast source argument is ignored here, while the library's MagicData keeps it with the
     * cast in progress.
     */
    public void initiateCast(AbstractSpell spell, int spellLevel, int castDuration, CastSource source) {
        this.castingSpell = new SpellData(spell, spellLevel);
        this.castDurationRemaining = castDuration;
    }

    public void resetCastingState() {
        this.castingSpell = null;
        this.castDurationRemaining = 0;
        this.additionalCastData = null;
    }

    public ICastData getAdditionalCastData() { return additionalCastData; }

    public void setAdditionalCastData(ICastData data) { this.additionalCastData = data; }
}
