// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (HolySpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.resources.ResourceLocation;

/** What the holy spells share: their id, school and cast type. */
abstract class HolySpell extends AbstractSpell {
    private final ResourceLocation id;
    private final CastType castType;
    private final DefaultConfig config = new DefaultConfig().setSchoolResource(SchoolRegistry.HOLY_RESOURCE).build();

    HolySpell(String name, CastType castType, int castTime, int baseSpellPower, int spellPowerPerLevel) {
        this.id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        this.castType = castType;
        this.castTime = castTime;
        this.baseSpellPower = baseSpellPower;
        this.spellPowerPerLevel = spellPowerPerLevel;
    }

    @Override
    public ResourceLocation getSpellResource() { return id; }

    @Override
    public DefaultConfig getDefaultConfig() { return config; }

    @Override
    public CastType getCastType() { return castType; }
}
