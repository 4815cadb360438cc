// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (ICastData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

/** Data a cast keeps between its start and its end. */
public interface ICastData {
}
