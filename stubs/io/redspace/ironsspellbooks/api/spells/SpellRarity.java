// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SpellRarity): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

public enum SpellRarity { COMMON, UNCOMMON, RARE, EPIC, LEGENDARY }
