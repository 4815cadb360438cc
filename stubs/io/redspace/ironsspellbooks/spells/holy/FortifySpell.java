// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (FortifySpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.registries.MobEffectRegistry;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Fortifies its caster. */
public class FortifySpell extends HolySpell {
    public FortifySpell() { super("fortify", CastType.LONG, 40, 1, 1); }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        entity.addEffect(new MobEffectInstance(MobEffectRegistry.FORTIFY, 2400, (int) getSpellPower(spellLevel, entity) - 1));
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
