// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (CultistEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.wizards.cultist;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CultistEntity extends AbstractSpellCastingMob {
    public CultistEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }

    /** Plays the named animation; with no screen here it shows nothing. */
    public void playAnimation(String animationId) { }
}
