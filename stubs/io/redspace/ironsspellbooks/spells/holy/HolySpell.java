// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (HolySpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.config.DefaultConfig;
import io.redspace.ironsspellbooks.api.registry.SchoolRegistry;
import io.redspace.ironsspellbooks.api.spells.CastType;
import io.redspace.ironsspellbooks.spells.PlainSpell;

/** What the holy spells share: their school. */
abstract class HolySpell extends PlainSpell {
    HolySpell(String name, CastType castType, int castTime, int baseSpellPower, int spellPowerPerLevel) {
        super(name, castType, castTime, new DefaultConfig().setSchoolResource(SchoolRegistry.HOLY_RESOURCE).build(),
                baseSpellPower, spellPowerPerLevel);
    }
}
