// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (HealingCircleSpell): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.spells.holy;

import io.redspace.ironsspellbooks.api.spells.CastType;

/** A healing area; the summons cast it only through their own version. */
public class HealingCircleSpell extends HolySpell {
    public HealingCircleSpell() { super("healing_circle", CastType.LONG, 20, 2, 1); }
}
