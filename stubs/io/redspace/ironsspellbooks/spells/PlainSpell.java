// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PlainSpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.spells.AbstractSpell;
import io.redspace.ironsspellbooks.api.spells.CastType;

import net.minecraft.resources.ResourceLocation;

/** One of this mod's spells by its id, cast type, cast time and config; casting it does only the base cast. */
public class PlainSpell extends AbstractSpell {
    private final ResourceLocation id;
    private final CastType castType;
    private final DefaultConfig config;

    public PlainSpell(String name, CastType castType, int castTime) {
        this(name, castType, castTime, new DefaultConfig().setMaxLevel(10).build(), 1, 1);
    }

    protected PlainSpell(String name, CastType castType, int castTime, DefaultConfig config, int baseSpellPower,
                         int spellPowerPerLevel) {
        this.id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        this.castType = castType;
        this.castTime = castTime;
        this.config = config;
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
