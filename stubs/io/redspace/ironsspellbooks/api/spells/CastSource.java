// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (CastSource): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

public enum CastSource { SPELLBOOK, SCROLL, SWORD, MOB, COMMAND, NONE }
