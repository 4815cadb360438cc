// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericOwnerHurtByTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Takes as target the mob that last hurt the owner, once per hit. */
public class GenericOwnerHurtByTargetGoal extends OwnerEventTargetGoal {
    public GenericOwnerHurtByTargetGoal(Mob mob, Supplier<LivingEntity> owner) {
        super(mob, owner, LivingEntity::getLastHurtByMob, LivingEntity::getLastHurtByMobTimestamp);
    }
}
