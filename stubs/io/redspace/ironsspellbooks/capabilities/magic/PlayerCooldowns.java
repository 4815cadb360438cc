// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (PlayerCooldowns): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.capabilities.magic;

import java.util.HashMap;
import java.util.Map;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

/** The spells on cooldown and the ticks each has left. */
public class PlayerCooldowns {
    private final Map<String, Integer> cooldowns = new HashMap<>();

    public void addCooldown(AbstractSpell spell, int ticks) { cooldowns.put(spell.getSpellId(), ticks); }

    public boolean isOnCooldown(AbstractSpell spell) { return cooldowns.getOrDefault(spell.getSpellId(), 0) > 0; }

    public void tick(int ticks) {
        cooldowns.replaceAll((id, left) -> left - ticks);
        cooldowns.values().removeIf(left -> left <= 0);
    }
}
