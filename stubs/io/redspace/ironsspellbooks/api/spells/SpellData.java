// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (SpellData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.api.spells;

/** A spell at a level. */
public class SpellData {
    private final AbstractSpell spell;
    private final int level;

    public SpellData(AbstractSpell spell, int level) {
        this.spell = spell;
        this.level = level;
    }

    public AbstractSpell getSpell() { return spell; }

    public int getLevel() { return level; }
}
