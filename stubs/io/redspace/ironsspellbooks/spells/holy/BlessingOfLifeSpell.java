// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (BlessingOfLifeSpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.magic.MagicData;
import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.capabilities.magic.TargetEntityCastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** Heals the entity held as the cast's target by the spell's power. */
public class BlessingOfLifeSpell extends HolySpell {
    public BlessingOfLifeSpell() { super("blessing_of_life", CastType.LONG, 20, 5, 2); }

    @Override
    public void onCast(Level level, int spellLevel, LivingEntity entity, CastSource castSource, MagicData playerMagicData) {
        if (level instanceof ServerLevel server && playerMagicData.getAdditionalCastData() instanceof TargetEntityCastData data) {
            LivingEntity target = data.getTarget(server);
            if (target != null) target.heal(getSpellPower(spellLevel, entity));
        }
        super.onCast(level, spellLevel, entity, castSource, playerMagicData);
    }
}
