/*
 * Array of states plus an optional checker state, used as a hash key with position-by-position
 * equality; the subclass adds an expansion flag.
 */
package core;

class StateTuple {
    public State[] states;
    public State checker;
    
    public StateTuple(State[] states, State checker) {
        this.states = states;
        this.checker = checker;
    }
    
    public boolean equals(Object obj) {
        StateTuple compared = (StateTuple) obj;
        if (compared.states.length != this.states.length) {
            return false;
        }
        
        for (int i = 0; i < this.states.length; i++) {
            if (!this.states[i].equals(compared.states[i])) {
                return false;
            }
        }
        
        // The checker is compared only when this tuple has one.
        if (this.checker != null && !this.checker.equals(compared.checker)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Needs at least one state, since it starts from states[0]; each step rotates the hash 16 bits
     * and XORs in the next name's hash, so order matters.
     */
    public int hashCode() {
        int hash = this.states[0].getName().hashCode();
        
        for (int i = 1; i < this.states.length; i++) {
            int tmp = (0xffff0000 & hash) >>> 16;
            hash = (hash << 16) ^ this.states[i].getName().hashCode() ^ tmp;
        }
        
        if (this.checker != null) {
            int tmp = (0xffff0000 & hash) >>> 16;
            hash = (hash << 16) ^ this.checker.getName().hashCode() ^ tmp;
        }
        
        return hash;
    }
    
    public String toString() {
        int length = 0;
        for (State s : this.states) {
            length += s.getName().length();
        }
        // Counts the names, one separator per state, the opening brace, and the checker name with
        // its comma when present; states a, b without a checker give 5.
        length += (this.checker == null) ? (this.states.length + 1) : (this.checker.getName().length() + this.states.length + 2);
        StringBuffer nameBuffer = new StringBuffer(length);
        nameBuffer.append('{');
        if (this.checker != null) {
            nameBuffer.append(this.checker.getName()).append(',');
        }
        for (State s : this.states) {
            nameBuffer.append(s.getName()).append('|');
        }
        // Index length-1 holds the trailing '|', so for a, b the buffer "{a|b|" ends as "{a|b}".
        nameBuffer.deleteCharAt(length-1);
        nameBuffer.append('}');
        return nameBuffer.toString();
    }
}
