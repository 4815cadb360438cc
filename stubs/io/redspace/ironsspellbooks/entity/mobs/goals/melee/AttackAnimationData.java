// Stand-in for Iron's Spells 'n Spellbooks (1.21.1) (AttackAnimationData): only what LorriDex calls, in its plainest working form.
package io.redspace.ironsspellbooks.entity.mobs.goals.melee;

import java.util.List;

/** An attack animation: its name, its length in ticks and the hits it lands. */
public record AttackAnimationData(String animationId, int lengthInTicks, List<AttackKeyframe> attacks) {
    public static class Builder {
        private final String animationId;
        private int length = 20;
        private List<AttackKeyframe> attacks = List.of();

        public Builder(String animationId) { this.animationId = animationId; }

        public Builder length(int ticks) {
            this.length = ticks;
            return this;
        }

        public Builder attacks(AttackKeyframe... keyframes) {
            this.attacks = List.of(keyframes);
            return this;
        }

        public AttackAnimationData build() { return new AttackAnimationData(animationId, length, attacks); }
    }
}
