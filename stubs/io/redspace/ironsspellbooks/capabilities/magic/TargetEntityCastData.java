// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (TargetEntityCastData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.UUID;

import io.redspace.ironsspellbooks.api.spells.ICastData;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

/** The entity a cast is aimed at. */
public class TargetEntityCastData implements ICastData {
    private final UUID targetUUID;

    public TargetEntityCastData(LivingEntity target) { this.targetUUID = target.getUUID(); }

    public LivingEntity getTarget(ServerLevel level) {
        Entity e = level.getEntity(targetUUID);
        return e instanceof LivingEntity living ? living : null;
    }
}
