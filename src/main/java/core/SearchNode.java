/*
 * Wraps a State with its parent node and the symbol that led to it, so a path can be read back
 * through parent links.
 */
package core;

class SearchNode implements Comparable {
    public State state;
    public SearchNode parent;
    public String symbol;
    public SearchNode(State s, SearchNode parent) {
        this.state = s;
        this.parent = parent;
    }
    public SearchNode(State s, String symbol, SearchNode parent) {
        this(s,parent);
        this.symbol = symbol;
    }
    
    public int compareTo(Object o) {
        return state.compareTo(((SearchNode)o).state);
    }
    
    public boolean equals(Object obj) {
        return state.equals(((SearchNode)obj).state);
    }
    
    /**
     * Hashes the state's name, matching equals and compareTo, which both compare by name.
     */
    public int hashCode() {
        return state.getName().hashCode();
    }
}
