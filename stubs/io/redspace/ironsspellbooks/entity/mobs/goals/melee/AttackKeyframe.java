// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (AttackKeyframe): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals.melee;

import net.minecraft.world.phys.Vec3;

/** A hit of an attack animation: the tick it lands on and the push it gives. */
public record AttackKeyframe(int timeStamp, Vec3 lungeVector, Vec3 knockbackVector) {
    public AttackKeyframe(int timeStamp, Vec3 knockbackVector) { this(timeStamp, Vec3.ZERO, knockbackVector); }
}
