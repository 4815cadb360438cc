// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (GenericOwnerHurtTargetGoal): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals;

import java.util.function.Supplier;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;

/** Takes as target the mob the owner last hurt, once per hit. */
public class GenericOwnerHurtTargetGoal extends OwnerEventTargetGoal {
    public GenericOwnerHurtTargetGoal(Mob mob, Supplier<LivingEntity> owner) {
        super(mob, owner, LivingEntity::getLastHurtMob, LivingEntity::getLastHurtMobTimestamp);
    }
}
