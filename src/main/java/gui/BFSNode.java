package gui;

/**
 * Knoten einer Breitensuche.
 */
class BFSNode<M> {
 
    /**
     * Knoten.
     */
    public M value;
 
    /**
     * Tiefe des Knoten.
     */
    public int depth;
 
    /**
     * Konstruktor.
     */
    public BFSNode(M value, int depth) {
	this.value = value;
	// layoutBFS starts a new row whenever depth grows, and roots have depth 0.
	this.depth = depth;
    }
}
