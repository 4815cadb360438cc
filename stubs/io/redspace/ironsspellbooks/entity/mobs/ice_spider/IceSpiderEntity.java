// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (IceSpiderEntity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.ice_spider;

import io.redspace.ironsspellbooks.entity.mobs.abstract_spell_casting_mob.AbstractSpellCastingMob;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

/**
 * Emerges from the ground unhurt and still, then fights; it can grapple a target, holding it
 * beside itself for a while, unless the target gets away.
 */
public class IceSpiderEntity extends AbstractSpellCastingMob {
    public static final int EMERGE_TICKS = 40;
    public static final int GRAPPLE_TICKS = 40;

    protected IceSpiderAttackGoal attackGoal;
    private int emergeTicks;
    private Entity grappleTarget;
    private int grappleTicks;

    public IceSpiderEntity(EntityType<? extends AbstractSpellCastingMob> type, Level level) {
        super(type, level);
    }

    public void setEmergeFromGround() { emergeTicks = EMERGE_TICKS; }

    public boolean isEmerging() { return emergeTicks > 0; }

    @Override
    public boolean isInvulnerableTo(DamageSource source) { return isEmerging() || super.isInvulnerableTo(source); }

    public void startGrapple(Entity target) {
        if (target == null) return;
        grappleTarget = target;
        grappleTicks = GRAPPLE_TICKS;
    }

    public void stopGrappling() {
        grappleTarget = null;
        grappleTicks = 0;
    }

    public boolean isGrappling() { return grappleTarget != null; }

    @Override
    public void aiStep() {
        if (emergeTicks > 0) {
            emergeTicks--;
            getNavigation().stop();
            return;
        }
        if (grappleTarget != null) {
            if (!grappleTarget.isAlive() || --grappleTicks <= 0 || distanceTo(grappleTarget) > 4.0F) stopGrappling();
            else grappleTarget.setPos(position().add(getForward().scale(getBbWidth())));
        }
        super.aiStep();
    }
}
