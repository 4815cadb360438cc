// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (RecastInstance): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import io.redspace.ironsspellbooks.api.spells.CastSource;
import io.redspace.ironsspellbooks.api.spells.ICastDataSerializable;

/** An open recast window of one spell: the recasts left and the ticks it lives. */
public class RecastInstance {
    private final String spellId;
    int remainingRecasts;
    int ticksRemaining;
    private final ICastDataSerializable castData;

    /**
     * This stub drops spellLevel and castSource, which Iron's keeps.
     */
    public RecastInstance(String spellId, int spellLevel, int totalRecasts, int ticksToLive, CastSource castSource,
                          ICastDataSerializable castData) {
        this.spellId = spellId;
        this.remainingRecasts = totalRecasts - 1;
        this.ticksRemaining = ticksToLive;
        this.castData = castData;
    }

    public String getSpellId() { return spellId; }

    public ICastDataSerializable getCastData() { return castData; }
}
