// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ArchevokerEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.archevoker;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class ArchevokerEntity extends AbstractSpellCastingMob {
    public ArchevokerEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }
}
