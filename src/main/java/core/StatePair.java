/*
 * Ordered pair of states used as a key; two pairs are equal only when both positions hold states
 * with equal names.
 */
package core;

class StatePair {
    State s1;
    State s2;
    public StatePair(State s1, State s2) {
        this.s1 = s1;
        this.s2 = s2;
    }
    public boolean equals(Object obj) {
        StatePair sp = (StatePair) obj;
        if (sp.s1.equals(s1) && sp.s2.equals(s2))
            return true;
        else
            return false;
    }
    
    public int hashCode() {
        int hash1 = s1.name.hashCode();
        int hash2 = s2.name.hashCode();
        // XORs hash1 with hash2 rotated by 16 bits, so swapping the two states usually changes the
        // hash.
        int tmp = 0xffff0000 & hash2;
        return hash1 ^ (hash2 << 16) ^ (tmp >>> 16);
    }
}
