/*
 * StateTuple with a full-expansion flag that plays no part in equals or hashCode.
 */
package core;

class StateTupleExpandInfo extends StateTuple {
    public boolean fullyExpanded;
    
    public StateTupleExpandInfo(State[] state, State checker, boolean fullyExpanded) {
        super(state, checker);
        this.fullyExpanded = fullyExpanded;
    }
}
