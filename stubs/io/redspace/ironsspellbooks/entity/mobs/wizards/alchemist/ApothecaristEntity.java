// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ApothecaristEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.alchemist;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ApothecaristEntity extends AbstractSpellCastingMob {
    public ApothecaristEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }
}
