// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (RecastInstance): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastDataSerializable;

/** An open recast window of one spell: the recasts left and the ticks it lives. */
public class RecastInstance {
    private final String spellId;
    private final int spellLevel;
    private final int totalRecasts;
    int remainingRecasts;
    int ticksRemaining;
    private final CastSource castSource;
    private final ICastDataSerializable castData;

    public RecastInstance(String spellId, int spellLevel, int totalRecasts, int ticksToLive, CastSource castSource,
                          ICastDataSerializable castData) {
        this.spellId = spellId;
        this.spellLevel = spellLevel;
        this.totalRecasts = totalRecasts;
        this.remainingRecasts = totalRecasts - 1;
        this.ticksRemaining = ticksToLive;
        this.castSource = castSource;
        this.castData = castData;
    }

    public String getSpellId() { return spellId; }

    public int getSpellLevel() { return spellLevel; }

    public int getTotalRecasts() { return totalRecasts; }

    public int getRemainingRecasts() { return remainingRecasts; }

    public int getTicksRemaining() { return ticksRemaining; }

    public CastSource getCastSource() { return castSource; }

    public ICastDataSerializable getCastData() { return castData; }
}
