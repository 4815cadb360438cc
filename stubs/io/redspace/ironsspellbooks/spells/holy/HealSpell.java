// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (HealSpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Heals its caster by the spell's power. */
public class HealSpell extends HolySpell {
    public HealSpell() { super("heal", CastType.INSTANT, 0, 2, 1); }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        entity.heal(getSpellPower(spellLevel, entity));
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
