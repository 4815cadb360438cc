// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (RecastResult): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

public enum RecastResult { TIMEOUT, COUNTERSPELL, USED_ALL_RECASTS, USER_CANCEL, DEATH }
