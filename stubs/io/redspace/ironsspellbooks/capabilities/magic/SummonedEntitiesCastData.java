// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SummonedEntitiesCastData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

import io.redspace.ironsspellbooks.api.spells.ICastDataSerializable;

import net.minecraft.world.entity.Entity;

/** The summons one cast brought, by UUID. */
public class SummonedEntitiesCastData implements ICastDataSerializable {
    private final Set<UUID> summons = new LinkedHashSet<>();

    public void add(Entity entity) { summons.add(entity.getUUID()); }

    public Set<UUID> getSummons() { return summons; }
}
