// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (KeeperEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.keeper;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class KeeperEntity extends AbstractSpellCastingMob {
    public static final int RISE_TICKS = 40;
    private int riseTicks;

    public KeeperEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }

    /** Rises from the ground; while it rises it neither moves nor acts. */
    public void triggerRise() { riseTicks = RISE_TICKS; }

    @Override
    public void aiStep() {
        if (riseTicks > 0) {
            riseTicks--;
            getNavigation().stop();
            return;
        }
        super.aiStep();
    }
}
