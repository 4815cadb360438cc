package org.lorridex.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import org.lorridex.spells.holy.OwnerBlessingOfLifeSpell;
import org.lorridex.spells.holy.OwnerFortifySpell;
import org.lorridex.spells.holy.OwnerHealingCircleSpell;

/**
 * Spell instances kept outside LorriDexSpellRegistry, so they are never added to the spell
 * registry; the same instance is shared by every user.
 */
public class WHSpellProxies {
  public static final AbstractSpell OWNER_HEALING_CIRCLE = new OwnerHealingCircleSpell();
  public static final AbstractSpell OWNER_BLESSING_OF_LIFE = new OwnerBlessingOfLifeSpell();
  public static final AbstractSpell OWNER_FORTIFY = new OwnerFortifySpell();
}
