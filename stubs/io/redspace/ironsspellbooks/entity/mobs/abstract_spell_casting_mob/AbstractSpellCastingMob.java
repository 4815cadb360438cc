// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (AbstractSpellCastingMob): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.SpellData;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.level.Level;

/**
 * A mob that casts spells: a cast passes the spell's pre-cast check, lasts the spell's cast time
 * and one tick more, during which the mob stands still, then runs the spell's onCast and completes. It also drinks potions that
 * heal it when the drink ends.
 */
public abstract class AbstractSpellCastingMob extends PathfinderMob {
    public static final int DRINK_TIME = 35;

    private final MagicData magicData = new MagicData(this);
    private int drinkTime;

    protected AbstractSpellCastingMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public MagicData getMagicData() { return magicData; }

    public boolean isCasting() { return magicData.isCasting(); }

    public void initiateCastSpell(AbstractSpell spell, int spellLevel) {
        if (isCasting() || level().isClientSide) return;
        if (!spell.checkPreCastConditions(level(), spellLevel, this, magicData)) return;
        magicData.initiateCast(spell, spellLevel, spell.getCastTime(spellLevel), CastSource.MOB);
    }

    public void cancelCast() {
        if (isCasting()) castComplete();
    }

    public void castComplete() { magicData.resetCastingState(); }

    @Override
    protected void customServerAiStep() {
        if (isCasting()) getNavigation().stop();
    }

    public void startDrinkingPotion() {
        if (!level().isClientSide) drinkTime = DRINK_TIME;
    }

    public boolean isDrinkingPotion() { return drinkTime > 0; }

    /** The cast in progress runs on before the goals act, so a cast started this tick lasts into the next. */
    @Override
    public void aiStep() {
        if (!level().isClientSide && isAlive()) {
            if (isCasting()) {
                int left = magicData.getCastDurationRemaining() - 1;
                magicData.setCastDurationRemaining(left);
                if (left < 0) {
                    SpellData cast = magicData.getCastingSpell();
                    cast.getSpell().onCast(level(), cast.getLevel(), this, CastSource.MOB, magicData);
                    castComplete();
                }
            }
            if (drinkTime > 0 && --drinkTime == 0) heal(Math.max(4.0F, getMaxHealth() * 0.25F));
        }
        super.aiStep();
    }
}
