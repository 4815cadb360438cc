// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ICastDataSerializable): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

/** Cast data a recast window keeps for its spell. */
public interface ICastDataSerializable extends ICastData { }
