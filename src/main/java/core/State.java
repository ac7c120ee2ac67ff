package core;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * A named state of a FiniteStateMachine. Transitions map each symbol to its list of targets, and
 * the TreeMap keeps them sorted by symbol.
 */
public class State implements Comparable {

	protected FiniteStateMachine fsm;
    protected String name;
    protected TreeMap<String,ArrayList<State>> transition;
	
	protected State(String name, FiniteStateMachine fsm) {
        this.fsm = fsm;
		this.name = name;
        transition = new TreeMap<String,ArrayList<State>>();
	}
	
    /**
     * Adds a transition to the state <code>s</code> labelled with
     * <code>symbol</code>.
     *
     * @param symbol the symbol of the transition; State does not check if
     *        symbols is in the set of valid input symbols of the machine
     * @param s      state to add a transition to
     *
     * @throws IllegalArgumentException if <code>symbol</code> or <code>s</code>
     *         is null
     */
    public void addTransition(String symbol, State... s) {
        if (symbol == null)
            throw new IllegalArgumentException("symbol may not be null");
        if (s == null)
            throw new IllegalArgumentException("state may not be null");
        
        // Targets accumulate per symbol: a repeated call appends, and the same target may appear
        // more than once.
        ArrayList<State> successors = this.transition.get(symbol);
        if (successors == null) {
            successors = new ArrayList<State>(s.length);
            for (State ss: s)
                successors.add(ss);
            this.transition.put(symbol,successors);
        }
        else {
            for (State ss: s)
                successors.add(ss);
        }
    }

    /**
     * Adds a transition to the state <code>s</code> labelled with
     * <code>symbol</code>. Only takes names of states also contained
     * in the containing {@link FiniteStateMachine}.
     *
     * @param symbol the symbol of the transition; State does not check if
     *        symbols is in the set of valid input symbols of the machine
     * @param s      name of the state to add a transition to
     *
     * @throws IllegalArgumentException if <code>symbol</code> or <code>s</code>
     *         is null
     */
    public void addTransition(String symbol, String... s) {
        if (symbol == null)
            throw new IllegalArgumentException("symbol may not be null");
        if (s == null)
            throw new IllegalArgumentException("state may not be null");

        // Returning here keeps a new symbol from being stored with an empty target list.
        if (s.length == 0)
            return;
        ArrayList<State> successors = this.transition.get(symbol);
        if (successors == null) {
            successors = new ArrayList<State>(s.length);
            for (String ss: s) {
                // Names resolve through the owning machine, so only its states can become targets.
                State succState = fsm.getState(ss);
                if (succState == null)
                    throw new FSMException("no such state; " + ss);
                successors.add(succState);
            }
            this.transition.put(symbol,successors);
        }
        else {
            for (String ss: s) {
                State succState = fsm.getState(ss);
                if (succState == null)
                    throw new FSMException("no such state; " + ss);
                successors.add(succState);
            }
        }
    }

    /**
     * Returns a map viewing the state's transitions.
     */
    public Map<String,ArrayList<State>> getTransitions() {
        // The live map is returned, so changes made by callers alter this state's transitions.
        return this.transition;
    }
    
	/**
	 * Ordering is by name alone. A non-State argument becomes an IllegalArgumentException, and
	 * null fails on s.name.
	 */
	public int compareTo(Object o) {
		State s;		
		try {
			s = (State) o;
		} catch (ClassCastException e) {
			throw new IllegalArgumentException("States can only be "
					+ "compared to other states");
		}
		return name.compareTo(s.name);
	}
	
	/**
	 * Equality is by name only, matching compareTo, and obj must be a State.
	 */
	public boolean equals(Object obj) {
		State s = (State) obj;
		return s.name.equals(name);
	}

	public String getName() {
		return name;
	}
	
	public boolean isFinal() {
		// The initial and final flags live in the machine, not in this object.
		return fsm.getFinalStates().contains(this);
	}
	
	public boolean isInitial() {
		return fsm.getInitialStates().contains(this);
	}

    /**
     * Removes the transitions with label <code>symbol</code>.
     *
     * @return true if successful otherwise false
     * @throws IllegalArgumentException if symbol is null
     */
    public boolean removeTransition(String symbol) {
        if (symbol == null)
            throw new IllegalArgumentException("symbol may not be null");
        return this.transition.remove(symbol) != null;
    }

    /**
     * Removes a transition from this state to <code>s</code>
     * labeled as <code>symbol</code>.
     *
     * @return true if the removal was successful otherwise false
     * @throws IllegalArgumentException if <code>symbol</code> or <code>s</code>
     *         is null
     */
    public boolean removeTransition(String symbol, State s) {
        if (symbol == null)
            throw new IllegalArgumentException("symbol may not be null");
        if (s == null)
            throw new IllegalArgumentException("state may not be null");
        ArrayList<State> toRemove = this.transition.get(symbol);
        if (toRemove == null)
            return false;
        else {
            if (!toRemove.remove(s))
                return false;
            // A list left empty is dropped together with its key, so no symbol is left mapped
            // to an empty list.
            if (toRemove.isEmpty())
                this.transition.remove(symbol);
        }
        return true;
    }

    /**
     * Removes all transitions from this state to <code>toRemove</code>.
     *
     * @return true if <code>toRemove</code> is a target state of at least
     *         one transition. otherwise false is returned.
     */
    public boolean removeTransitions(State toRemove) {        
        boolean hadTransitions = false;
        // needed to keep from changing the tree while iterating
        // over its keys
        ArrayList<String> removeableTransitions = new ArrayList<String>();
        for(Map.Entry<String,ArrayList<State>> e: transition.entrySet()) {
            // remove runs until no occurrence is left, since a target may be listed more than once.
            while (e.getValue().remove(toRemove))
                hadTransitions = true;
            if(e.getValue().size() == 0)
                removeableTransitions.add(e.getKey());
        }
        for(String s: removeableTransitions)
            transition.remove(s);
        return hadTransitions;
    }

	/**
	 * Turns the state either into or out of a final state.
	 * 
	 * @param finalState if true the state becomes a final state otherwise it
	 * become a normal state.
	 */
	public void setFinal(boolean finalState) {
		// Each branch keeps the other flag, so a final initial state becomes INITIAL_FINAL_STATE,
		// not FINAL_STATE.
		if (finalState) {
			if (isInitial()) {
				fsm.setType(this, StateType.INITIAL_FINAL_STATE);
			} else {
				fsm.setType(this, StateType.FINAL_STATE);
			}
		} else {
			if (isInitial()) { // make this an initial state
				fsm.setType(this, StateType.INITIAL_STATE);
			} else {
				fsm.setType(this, StateType.NORMAL_STATE);
			}
		}
	}

	/**
	 * Turns the state either into or out of a initial state.
	 * 
	 * @param initialState if true the state becomes a initial state otherwise it
	 * become a normal state.
	 */	
	public void setInitial(boolean initialState) {
		// This mirrors setFinal: the final flag is preserved while the initial flag changes.
		if (initialState) {
			if (isFinal()) {
				fsm.setType(this, StateType.INITIAL_FINAL_STATE);
			} else {
				fsm.setType(this, StateType.INITIAL_STATE);
			}
		} else {
			if (isFinal()) { // make this a final state
				fsm.setType(this, StateType.FINAL_STATE);
			} else {
				fsm.setType(this, StateType.NORMAL_STATE);
			}
		}
	}

    /**
     * Returns a string describing this state.
     */
    public String getStringDescription() {
        StringBuffer b = new StringBuffer();
        b.append(this.name).append(" =");
        for(Map.Entry<String,ArrayList<State>> e: this.transition.entrySet()) {
            for(State s: e.getValue()) {
                b.append(' ');
                b.append(e.getKey());
                b.append('.');
                b.append(s.name);
                b.append(" +");
            }
        }
        // Drops the last character: the trailing '+' (leaving a space), or the '=' when there are
        // no transitions. So q0 with a to q1 yields "q0 = a.q1 ".
        b.deleteCharAt(b.length()-1);
        return b.toString();
    }

    /**
     * Returns the name of this state.
     */
    public String toString() {
        return getName();
    }

    /**
     * Returns the list of states reachable from this state by a
     * transition labeled as <code>symbol</code>. If no transitions 
     * on this symbol are found null is returned.
     */
    public ArrayList<State> transition(String symbol) {
        // Returns null, not an empty list, for a symbol without transitions, and the list returned
        // is the stored one.
        return this.transition.get(symbol);
    }
}
