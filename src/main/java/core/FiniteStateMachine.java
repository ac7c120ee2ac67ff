package core;

import gui.FSMViewer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Queue;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.TreeSet;

public class FiniteStateMachine {
    //variables to control whether the fsm prints out information when for example minimize, accepts, etc. is called
    public static final int OUTPUT_NORMAL    = 1;
    public static final int OUTPUT_OFF       = 0;
    public static final int OUTPUT_VERBOSE   = 2;
    /**
     * This is static, so one mode applies to every fsm.
     */
    private static int outputMode = OUTPUT_OFF;

    private int                 anonCounter = 0; //contains the number to use when creating the next anonymous state

    private TreeSet<State>      finalState   = new TreeSet<State>();
    private TreeSet<State>      initialState = new TreeSet<State>();
    private TreeMap<String, State> stateMap = new TreeMap<String, State>();
    /**
     * This is a view of stateMap's values in name order, not a copy. Every put or remove on
     * stateMap shows up here.
     */
    private Collection<State>   state        = stateMap.values();

    /**
     * Builds one tuple per combination of initial states. Example: fsms with 2 and 3 initial
     * states give 2 × 3 = 6 tuples. A checker with 2 initial states doubles that to 12, which the
     * capacity does not include, so the list grows. Any fsm without initial states gives zero
     * tuples.
     */
    private static Collection<StateTuple> createInitialStateTuples(FiniteStateMachine[] fsm, FiniteStateMachine checker) {
        //compute size first
        int initialStateCount = 1;
        for (int i = 0; i < fsm.length; i++) {
            initialStateCount *= fsm[i].getInitialStates().size();
        }

        ArrayList<StateTuple> initStates = new ArrayList<StateTuple>(initialStateCount);
        createInitialStateTuples_aux(0, new State[0], fsm, checker, initStates);
        return initStates;
    }

    private static void createInitialStateTuples_aux(int recursionDepth, State[] stateArray, FiniteStateMachine[] fsm, FiniteStateMachine checker, Collection<StateTuple> initStates) {
        if (recursionDepth >= fsm.length) {
            if (checker != null) {
                for (State checkerInit : checker.getInitialStates()) {
                    StateTuple tuple = new StateTuple(stateArray, checkerInit);
                    initStates.add(tuple);
                }
            } else {
                initStates.add(new StateTuple(stateArray, null));
            }
            return;
        }

        Collection<State> initialStates = fsm[recursionDepth].getInitialStates();
        for (State init : initialStates) {
            // A new array per branch keeps sibling branches from overwriting each other's
            // prefixes.
            State[] newStateArray = new State[stateArray.length + 1];
            System.arraycopy(stateArray, 0, newStateArray, 0, stateArray.length); //copy previous elements over
            newStateArray[recursionDepth] = init; //append next element to array
            createInitialStateTuples_aux(recursionDepth + 1, newStateArray, fsm, checker, initStates);
        }
    }

    /**
     * A symbol outside fsm i's alphabet leaves component i in place. A symbol inside it blocks the
     * whole step when component i's current state has no transition for it. Checking this first
     * avoids building partial combinations that would be thrown away.
     */
    private static Collection<StateTuple> getAllSuccessorsSync(String syncSymbol, StateTuple currentTuple, Collection<String>[] alphabets) {
        //first quick check for sync symbols: all involved states and the checker have to
        //obey this symbol, otherwise no combinations can be created
        if (currentTuple.checker != null && currentTuple.checker.transition(syncSymbol) == null) {
            return new ArrayList<StateTuple>(0);
        }
        for (int i = 0; i < currentTuple.states.length; i++) {
            if (alphabets[i].contains(syncSymbol)) {
                if (currentTuple.states[i].transition(syncSymbol) == null) {
                    return new ArrayList<StateTuple>(0);
                }
            }
        }

        final ArrayList<StateTuple> result = new ArrayList<StateTuple>();
        getAllSuccessorsSync_aux(0, new State[0], syncSymbol, currentTuple, alphabets, result);
        return result;
    }

    private static void getAllSuccessorsSync_aux(int recDepth, State[] states, String syncSymbol, StateTuple currentTuple, Collection<String>[] alphabets, Collection<StateTuple> resultList) {
        if (recDepth >= currentTuple.states.length) {
            //gotten through all of currentTuple.states, append the final tuple
            if (currentTuple.checker != null) {
                // This cannot be null, because the early check in getAllSuccessorsSync returned
                // already when the checker lacks syncSymbol.
                for (State checkerSucc : currentTuple.checker.transition(syncSymbol)) {
                    resultList.add(new StateTuple(states, checkerSucc));
                }
            } else { //append final tuple to result
                resultList.add(new StateTuple(states, null));
            }
        } else {
            // Example: on symbol a, component 0 with 2 successors, component 1 without a in its
            // alphabet and component 2 with 3 successors give 2 × 1 × 3 = 6 tuples, multiplied by
            // the number of checker successors.
            if (alphabets[recDepth].contains(syncSymbol)) {
                //gotta sync, there may be multiple choices to make
                for (State s : currentTuple.states[recDepth].transition(syncSymbol))  {
                    State[] newStates = new State[recDepth + 1]; //allocate new states Array with next length
                    System.arraycopy(states, 0, newStates, 0, recDepth); //copy previous elements over to newStates
                    newStates[recDepth] = s; //append our choice to newStates
                    getAllSuccessorsSync_aux(recDepth + 1, newStates, syncSymbol, currentTuple, alphabets, resultList);
                 }
            } else { //this fsm doesn't know syncSymbol, so it keeps its current state
                State[] newStates = new State[recDepth + 1]; //allocate new states Array with next length
                System.arraycopy(states, 0, newStates, 0, recDepth); //copy previous elements over to newStates
                newStates[recDepth] = currentTuple.states[recDepth]; //the state stays unchanged, i.e. there's no choice to be made
                getAllSuccessorsSync_aux(recDepth + 1, newStates, syncSymbol, currentTuple, alphabets, resultList);
            }
         }
    }

    public static int getOutputMode() {
        return outputMode;
    }

    /**
     * Builds the reachable product of fsm, synchronised on shared symbols and optionally on a
     * checker. Throws IllegalArgumentException for a null array, a null element or an empty array.
     * checker may be null.
     */
    public static FiniteStateMachine partialOrderReduction(FiniteStateMachine checker, FiniteStateMachine... fsm) {
        /* Algorithm
           -> If a state of one fsm only has local transitions (i.e. none of its symbols is a synchronisation symbol),
              then expand the tuple only with those transitions
           -> Otherwise expand the tuple fully

           Parameters:

           fsm: The FSMs given to expand
           checker: The checker for the FSMs given

           How does the checker influence the algorithm?
           ---------------------------------------------

           If a symbol is missing in some state of the checker, or a transition with that symbol
           changes the checker's state, the symbol must be synced between the checker and the fsms,
           i.e. it is treated as a synchronisation symbol */

        //check arguments
        if (fsm == null) {
            throw new IllegalArgumentException("Argument fsm may not be null");
        }
        for (FiniteStateMachine f : fsm) {
            if (f == null) {
                throw new IllegalArgumentException("Argument fsm may not contain null");
            }
        }
        if (fsm.length == 0) {
            throw new IllegalArgumentException("At least one fsm must be specified");
        }
        if (outputMode != OUTPUT_OFF) {
            System.err.println(new StringBuilder("starting partial order reduction with ")
                                   .append(fsm.length)
                                   .append(" parallel fsms and ")
                                   .append(checker == null ? "without a checker" : "a checker").toString());
        }

        FiniteStateMachine result = new FiniteStateMachine();
        //now we have to determine the synchronisation symbols
        Set<String>[] alphabets = new Set[fsm.length];
        Set<String> syncAlphabet = new HashSet<String>(); //contains the symbols the fsms need to sync over, i.e. symbols occurring in more than one fsm
        Set<String> globalAlphabet = new HashSet<String>(); //all symbols
        // Example: for alphabets {a,b}, {b,c} and {c,d}, the intersections with the union so far
        // are {}, {b} and {c}. That gives syncAlphabet = {b,c} and globalAlphabet = {a,b,c,d}. A
        // symbol used by exactly one fsm stays local.
        for (int i = 0; i < fsm.length; i++) {
            alphabets[i] = fsm[i].determineAlphabet();
            //compute the intersection binarily and collect into global intersection collection
            Set<String> intersection = new HashSet<String>(alphabets[i]);
            intersection.retainAll(globalAlphabet); //now we have the set intersection of globalAlphabet and the current alphabet in interseciton
            globalAlphabet.addAll(alphabets[i]); //add current alphabet to global
            syncAlphabet.addAll(intersection);
        }

        //if the checker is not invariant to some local symbols then they have to be
        //treated as global symbols: these are both symbols which are missing in some state of
        //the checker and symbols which cause the checker to change its state
        if (checker != null) {
            // Once a symbol is in syncAlphabet it is skipped in later checker states, so each
            // symbol is counted at most once across both counters.
            int missingSymbols = 0;
            int localTransitions = 0;
            // Only symbols of the given fsms are examined. Symbols used only by the checker are
            // never considered.
            for (State s : checker.getStates()) {
                inner:
                for (String symbol : globalAlphabet) {
                    if (syncAlphabet.contains(symbol)) {
                        continue;
                    }
                    ArrayList<State> successors = s.transition(symbol);
                    if (successors == null) { //symbol is missing in this state of the checker
                        syncAlphabet.add(symbol);
                        ++missingSymbols;
                    } else { //there are transitions, but do they change the checker's state?
                        for (State succ : successors) {
                            // Example: if "a" leads from a checker state only back to itself, "a"
                            // stays local. If it also leads to another state, "a" becomes a sync
                            // symbol.
                            if (succ == s) //self-loops don't change the checker's state
                                continue;
                            ++localTransitions;
                            syncAlphabet.add(symbol);
                            continue inner;
                        }
                    }
                }
            }
            if (outputMode != OUTPUT_OFF && (missingSymbols > 0 || localTransitions > 0)) {
                System.err.println("WARNING: checker is not invariant to some local transitions, some local symbols have to be treated as global symbols");
                if (outputMode == OUTPUT_VERBOSE) {
                    System.err.println(new StringBuilder("  ").append(missingSymbols)
                                           .append(" transition symbols are missing in parts of the checker\n  ")
                                           .append(localTransitions)
                                           .append(" local transition symbols cause the checker to change state")
                                           .toString());
                }
            }
        }

        //if we have a state which has an outgoing transition that is in syncAlphabet, then the state is not local,
        //it is towards a component boundary, i.e. the state "is visible" from the outside
        Set<State>[] nonLocalStates = new HashSet[fsm.length];
        // A state is non-local if any of its outgoing symbols is in syncAlphabet. Only states
        // outside this set may be partially expanded.
        for (int i = 0; i < fsm.length; i++) {
            nonLocalStates[i] = new HashSet<State>(); //initialize with non-local states for fsm[i]
            for (State s : fsm[i].getStates()) {
                for (String symbol : s.getTransitions().keySet()) { //iterate over all the state's transitions
                    if (syncAlphabet.contains(symbol)) { //found an outgoing transition that is in syncAlphabet, s is non-local
                        nonLocalStates[i].add(s);
                    }
                }
            }
        }

        if (outputMode == OUTPUT_VERBOSE) {
            System.err.println(new StringBuilder("synchronisation alphabet: ")
                                   .append(syncAlphabet.toString())
                                   .toString());
            System.err.println(new StringBuilder("global alphabet: ")
                                   .append(globalAlphabet.toString())
                                   .toString());
        }


        // Besides tuples, expansionStack carries null entries as barriers, which Stack accepts.
        // Each non-null tuple pushes a barrier before its successors, so the barrier comes back up
        // only after those successors and everything below them have been popped. Popping the
        // barrier then removes that tuple's entry from searchStack, so searchStack always mirrors
        // the tuples on the current DFS path.
        Stack<StateTuple> expansionStack = new Stack<StateTuple>(); //nullable-Stack
        Stack<StateTupleExpandInfo> searchStack = new Stack<StateTupleExpandInfo>();
        Set<StateTuple> expandedTuples = new HashSet<StateTuple>(); //tuples already taken off expansionStack for expansion
        HashMap<StateTuple, State> tuplesToStates = new HashMap<StateTuple, State>();

        //first the initial states
        expansionStack.addAll(createInitialStateTuples(fsm, checker));
        if (outputMode == OUTPUT_VERBOSE) {
            System.err.println(new StringBuilder("initial states:").append(expansionStack.toString()).toString());
        }
        // At this point the stack holds only the initial tuples. Their result states must exist
        // before the loop, which looks up the state of every tuple it pops.
        for (StateTuple t : expansionStack) {
            boolean allFinal = true;
            for (State s : t.states) {
                if (!s.isFinal()) {
                    allFinal = false;
                    break;
                }
            }
            // When checker is non-null, every initial tuple carries one of its initial states, so
            // t.checker is non-null here. A checker without initial states produces no tuples at
            // all, and the result has no states.
            if (checker != null)
                allFinal = allFinal && t.checker.isFinal();
            StateType type;
            if (allFinal) {
                type = StateType.INITIAL_FINAL_STATE;
            } else {
                type = StateType.INITIAL_STATE;
            }
            // createState throws FSMException on a name already in use, so distinct tuples must
            // have distinct string forms.
            State resultState = result.createState(t.toString(), type);
            tuplesToStates.put(t, resultState);
        }
        //do DFS
        int partialExpansions = 0;
        int fullExpansions = 0;
        int fullExpDueToCycle = 0;
        if (outputMode == OUTPUT_VERBOSE) {
            System.err.println("starting main-loop");
        }
        while (!expansionStack.empty()) {
            StateTuple currentTuple = expansionStack.pop();
            // This lookup also runs for a barrier. HashMap accepts a null key and returns null
            // here, and currentState is not used on the barrier path.
            State currentState = tuplesToStates.get(currentTuple); //the state that will get transitions added, already exists
            if (currentTuple == null) { //emptystack-barrier
                searchStack.pop();
            } else { //no barrier, expand normally
                // This must be pushed before any successor is pushed, so that the barrier lies
                // beneath all of them on the stack.
                expansionStack.push(null); //emptystack-barrier
                expandedTuples.add(currentTuple);

                if (outputMode == OUTPUT_VERBOSE) {
                   System.err.println(new StringBuilder("current tuple = ").append(currentTuple.toString()).toString());
                }

                boolean expanded = false; //whether the current tuple has already been expanded in the loop
                for (int i = 0; i < fsm.length; i++) {
                    //if .transition isn't empty && state is local then try expanding
                    if (!currentTuple.states[i].transition.isEmpty() && !nonLocalStates[i].contains(currentTuple.states[i])) {
                        // The entry is pushed with fullyExpanded false before expanding. The tuple
                        // itself is therefore on the path, and a local transition leading back to
                        // it counts as closing a cycle.
                        searchStack.push(new StateTupleExpandInfo(currentTuple.states, currentTuple.checker, false));
                        if (outputMode == OUTPUT_VERBOSE)
                            System.err.println(new StringBuilder("  partially expanding state with tuple-index ")
                                                   .append(i).toString());

                        boolean needsFullExpansion = partialOrderReductionExpandOnlyLocal_aux(i, currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, searchStack, expandedTuples, syncAlphabet);
                        if (needsFullExpansion) {
                            if (outputMode == OUTPUT_VERBOSE) {
                                System.err.println("  partial expansion closed a loop that had never been fully expanded");
                                System.err.println("  expanding fully");
                            }
                            //we have a cycle in our partially expanded search tree that hasn't been fully expanded yet
                            //so the current tuple has to be expanded fully

                            //first expand locals
                            for (int p = 0; p < fsm.length; p++) {
                                // Component i's local transitions were already added by the
                                // partial expansion above, so it is skipped here.
                                if (i != p) { //don't double expand if we're expanding at index i
                                    partialOrderReductionExpandOnlyLocal_aux(p, currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, searchStack, expandedTuples, syncAlphabet);
                                }
                            }
                            //now expand globals
                            partialOrderReductionExpandOnlyGlobal_aux(currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, syncAlphabet, alphabets);

                            // The expansion helpers push only onto expansionStack, so this tuple's
                            // entry is still on top. Marking it fully expanded makes later scans
                            // of the search stack stop here.
                            StateTupleExpandInfo updatedTuple = searchStack.pop(); //remove the fake partial expansion
                            updatedTuple.fullyExpanded = true;
                            searchStack.push(updatedTuple); //replace it with the correct current entry (fullyExpanded = true)
                            ++fullExpansions; //consider this a full-expansion
                            ++fullExpDueToCycle;
                            expanded = true;
                            break; //done with this current tuple
                        } else {
                            ++partialExpansions;
                            expanded = true;
                            break; //done, we partially expanded our currentTuple
                        }
                    }
                }

                //expand fully if we weren't expanded yet
                //we're here because our currentTuple consists of only non-local states
                //or states without transitions
                if (!expanded) {
                    // The entry is pushed with fullyExpanded true before expanding, so successors
                    // that scan the search stack stop at this tuple.
                    searchStack.push(new StateTupleExpandInfo(currentTuple.states, currentTuple.checker, true));
                    ++fullExpansions;
                    if (outputMode == OUTPUT_VERBOSE)
                        System.err.println("  expanding globally");

                    partialOrderReductionExpandLocalAndGlobal_aux(currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, searchStack, expandedTuples, syncAlphabet, alphabets);
                }
            }
        }
        if (outputMode == OUTPUT_VERBOSE) {
            System.err.println(new StringBuilder("partial expansions: ").append(partialExpansions).toString());
            System.err.println(new StringBuilder("full expansions:    ").append(fullExpansions)
                                   .append(" (").append(fullExpDueToCycle).append(" due to closing a never fully expanded cycle").toString());
        }
        return result;
    }

    /**
     * partialOrderReductionExpandLocalAndGlobal: Adds all successor tuples of the given tuple, both through the local
     * transitions of every fsm and through the synchronised transitions
     */
    private static void partialOrderReductionExpandLocalAndGlobal_aux(StateTuple currentTuple, State currentState, FiniteStateMachine[] fsm, Map<StateTuple, State> tuplesToStates, FiniteStateMachine result, Stack<StateTuple> expansionStack, Stack<StateTupleExpandInfo> searchStack, Set<StateTuple> expandedTuples, Collection<String> syncAlphabet, Collection<String>[] alphabets) {
        //first local expansion
        for (int i = 0; i < fsm.length; i++)
            partialOrderReductionExpandOnlyLocal_aux(i, currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, searchStack, expandedTuples, syncAlphabet);

        //then global expansion
        partialOrderReductionExpandOnlyGlobal_aux(currentTuple, currentState, fsm, tuplesToStates, result, expansionStack, syncAlphabet, alphabets);
    }

    /**
     * partialOrderReductionExpandOnlyGlobal: Adds all successor tuples of the given tuple that are reached through
     * symbols of syncAlphabet
     */
    private static void partialOrderReductionExpandOnlyGlobal_aux(StateTuple currentTuple, State currentState, FiniteStateMachine[] fsm, Map<StateTuple, State> tuplesToStates, FiniteStateMachine result, Stack<StateTuple> expansionStack, Collection<String> syncAlphabet, Collection<String>[] alphabets) {
        //do global expansion
        for (String symbol : syncAlphabet) {
            Collection<StateTuple> tuples = getAllSuccessorsSync(symbol, currentTuple, alphabets);
            for (StateTuple succTuple : tuples) {
                State succState = tuplesToStates.get(succTuple);
                if (succState == null) {
                    //not visited yet, create state
                    StateType type = StateType.FINAL_STATE;
                    for (int i = 0; i < succTuple.states.length; i++) {
                        if (!succTuple.states[i].isFinal()) {
                            type = StateType.NORMAL_STATE; //found non-final state, succTuple as a whole cannot be final
                            break;
                        }
                    }
                    if (succTuple.checker != null && !succTuple.checker.isFinal())
                        type = StateType.NORMAL_STATE;
                    succState = result.createState(succTuple.toString(), type);
                    tuplesToStates.put(succTuple, succState);
                    expansionStack.push(succTuple);
                }
                currentState.addTransition(symbol, succState);
            }
        }
    }

    /**
     * Moves only component fsmindex over its non-sync symbols and leaves the checker component
     * unchanged. This matches the checker, because every non-sync symbol has only self-loop
     * successors in every checker state; any other symbol was moved into syncAlphabet. Returns
     * true if a successor that already exists has not been expanded yet or sits on the unfinished
     * part of the search path.
     */
    private static boolean partialOrderReductionExpandOnlyLocal_aux(int fsmindex, StateTuple currentTuple, State currentState, FiniteStateMachine[] fsm, Map<StateTuple, State> tuplesToStates, FiniteStateMachine result, Stack<StateTuple> expansionStack, Stack<StateTupleExpandInfo> searchStack, Set<StateTuple> expandedTuples, Collection<String> syncAlphabet) {
        boolean needsFullExpansion = false;

        //for every transition of currentTuple.states[fsmindex]
        for (Entry<String, ArrayList<State>> entry : currentTuple.states[fsmindex].getTransitions().entrySet()) {
            // Sync symbols are left to partialOrderReductionExpandOnlyGlobal_aux. A local state
            // has no sync symbols, so this skip only matters during a full expansion.
            if (syncAlphabet.contains(entry.getKey())) //don't expand synchronisation symbols
                continue;
            for (State s : entry.getValue()) {
                State[] succStates = new State[fsm.length];
                System.arraycopy(currentTuple.states, 0, succStates, 0, fsm.length); //copy the array over
                succStates[fsmindex] = s; //change the entry for fsmindex to state s
                StateTuple succTuple = new StateTuple(succStates, currentTuple.checker);

                // succTuple is a fresh object, so this lookup relies on StateTuple equality and
                // hash code following the tuple's contents.
                State succState = tuplesToStates.get(succTuple);
                if (succState == null) {
                    //not visited yet, create state
                    StateType type = StateType.FINAL_STATE;
                    for (int i = 0; i < succTuple.states.length; i++) {
                        if (!succTuple.states[i].isFinal()) {
                            type = StateType.NORMAL_STATE; //found non-final state, succTuple as a whole is non-final
                            break;
                        }
                    }
                    if (succTuple.checker != null && !succTuple.checker.isFinal())
                        type = StateType.NORMAL_STATE;
                    succState = result.createState(succTuple.toString(), type);
                    tuplesToStates.put(succTuple, succState);
                    expansionStack.push(succTuple);
	    	   } else if (!expandedTuples.contains(succTuple)) {
                    //known but not expanded yet, e.g. a sibling or another initial tuple, so a partial
                    //expansion of it may lead back here and close a cycle that is never fully expanded
                    needsFullExpansion = true;
	    	   } else {
                    //already been visited, check if there is some state on the search stack that equals succTuple
                    for (int i = searchStack.size() - 1; i >= 0; i--) {
                        StateTupleExpandInfo current = searchStack.get(i);
                        if (current.fullyExpanded) { //all traces have already been found, the subtrees don't need a second expansion
                            break;
                        }
                        if (current.equals(succTuple)) {
                            //we found a combination that has been generated by a previous partial expansion
                            //but it hasn't been fully expanded yet, this makes the partial expansion incomplete
                            needsFullExpansion = true;
                            break;
                        }
                    }
                }
                // The transition is added whether the successor is new or already known.
                currentState.addTransition(entry.getKey(), succState);
            }
        }
        return needsFullExpansion;
    }

    public static void setOutputMode(int outputMode) {
        if (outputMode < OUTPUT_OFF || outputMode > OUTPUT_VERBOSE) {
            throw new IllegalArgumentException("illegal mode");
        }
        FiniteStateMachine.outputMode = outputMode;
    }

    public FiniteStateMachine() {
    }

    /**
     * Copies in two passes: all states first, so every successor can be mapped to its copy when
     * transitions are rebuilt. Each successor list is a new list, so editing the copy's lists
     * leaves the original's alone.
     */
    public FiniteStateMachine(FiniteStateMachine fsm) {
        // A TreeMap keyed by State relies on the ordering of State.
        Map<State, State> origToCopy = new TreeMap<State, State>();
        //copy all states, keep a mapping orig<->copied
        for (State s : fsm.getStates()) {
            State copiedState = new State(s.name, this); //be sure to put the copy into this fsm
            origToCopy.put(s, copiedState);
            stateMap.put(copiedState.name, copiedState);
        }
        for (State s : fsm.getInitialStates()) {
            initialState.add(origToCopy.get(s));
        }
        for (State s : fsm.getFinalStates()) {
            finalState.add(origToCopy.get(s));
        }
        for (State s : fsm.state) {
            State copiedState = origToCopy.get(s);
            for (Entry<String, ArrayList<State>> e : s.transition.entrySet()) {
                ArrayList<State> copiedTransitions = new ArrayList<State>();
                for (State succ : e.getValue()) {
                    copiedTransitions.add(origToCopy.get(succ));
                }
                copiedState.transition.put(e.getKey(), copiedTransitions);
            }
        }
    }

    /**
     * accepts: Checks whether this fsm accepts the given input, returns true if it does otherwise false
     *
     * @param s the input to be checked against
     * @return true if this fsm accepts the input, otherwise false
     */
    public boolean accepts(String... s) {
        if (s == null) {
            throw new IllegalArgumentException("argument may not be null");
        }
        // currentNodes holds the search nodes reachable after the symbols read so far, and
        // nextNodes collects the next set. With no symbols, the result is whether some initial
        // state is final. Once currentNodes is empty it stays empty.
        Set<SearchNode> currentNodes = new TreeSet<SearchNode>();
        for (State initState : initialState) {
            currentNodes.add(new SearchNode(initState, null));
        }
        Set<SearchNode> nextNodes = new TreeSet<SearchNode>();
        for (String inp : s) {
            for (SearchNode searchNode : currentNodes) {
                ArrayList<State> successors = searchNode.state.transition(inp);
                if (successors != null) {
                    for (State succState : successors) {
                        nextNodes.add(new SearchNode(succState, searchNode));
                    }
                }
            }
            //switch currentNodes and nextNodes
            Set<SearchNode> temp = currentNodes;
            currentNodes = nextNodes;
            nextNodes = temp;
            // After the swap, nextNodes is the old frontier; clearing it lets the set be reused for
            // the next symbol.
            nextNodes.clear();
        }
        for (SearchNode searchNode : currentNodes) {
            if (searchNode.state.isFinal()) {
                if (outputMode != OUTPUT_OFF) {
                    System.err.println("trace:");
                    if (outputMode == OUTPUT_VERBOSE)
                        System.err.println("(printing only one possible trace)");

                    Stack<State> trace = new Stack<State>();
                    while (searchNode != null) {
                        trace.push(searchNode.state);
                        searchNode = searchNode.parent;
                    }
                    // The trace holds s.length + 1 states with the initial state on top. The first
                    // pop prints the start, and each further pop pairs with s[counter].
                    System.err.println(new StringBuilder("-> ").append(trace.pop().getName()).toString());
                    int counter = 0;
                    while (!trace.empty()) {
                        System.err.println(new StringBuilder().append(s[counter++]).append(" -> ").append(trace.pop().getName()).toString());
                    }
                    System.err.println();
                }
                return true;
            }
        }
        if (outputMode == OUTPUT_VERBOSE) {
            System.err.println("No path to accepting state with given transitions");
        }
        return false;
    }

    /**
     * addTransition: Adds a transition to a specified state: ${addTransition(state, symbol, successors)} results in a
     * transition transition(symbol): state -> successors
     *
     * @param stateName name of the state
     * @param symbol transition symbol
     * @param successors the successor state
     *
     * @throw FSMException - if state ${stateName} is not part of this fsm
     */
    public void addTransition(String stateName, String symbol, String... successors) {
        //obtain state s from this fsm and add a transition to it
        State s = getState(stateName);
        if (s == null) {
            throw new FSMException(new StringBuilder("No such state: ").append(stateName).toString());
        }
        s.addTransition(symbol, successors);
    }

    /**
     * @return a new {@link FiniteStateMachine}, which is a clone of this
     * FiniteStateMachine
     */
    @Override
    public Object clone() {
        return new FiniteStateMachine(this);
    }

    /**
     * complementLanguage: Constructs the FSM which returns the complement of the language that this FSM accepts; it does
     * not modify this FSM
     *
     * @return a FSM which accepts the complement language of the language this FSM accepts
     */
    public FiniteStateMachine complementLanguage() {
        FiniteStateMachine fsm;

        boolean complete = isComplete();
        //swapping final states is only right with exactly one initial state
        boolean deterministic = isDeterministic() && initialState.size() == 1;
        if (complete && deterministic) {
            fsm = new FiniteStateMachine(this);
        } else {
            if (outputMode != OUTPUT_OFF) { //print out some information about why not
                if (!complete) {
                    if (!deterministic) {
                        System.err.println("original FSM is neither deterministic nor complete");
                    } else {
                        System.err.println("original FSM is not complete");
                    }
                } else {
                    System.err.println("original FSM is not deterministic");
                }
                System.err.println("constructing power-FSM");
            }

            fsm = power(); //the power-FSM is deterministic and complete
        }

        //we now have a complete and deterministic fsm, it can be simply complemented by making
        //all non-final states final and all final states non-final
        Collection<State> nonFinalStates = new ArrayList<State>(fsm.getStates());
        nonFinalStates.removeAll(fsm.getFinalStates());
        fsm.getFinalStates().clear();
        fsm.getFinalStates().addAll(nonFinalStates);

        return fsm;
    }

    /**
     * createAnonymousState: create an anonymous state. An anonymous state is a state whose name is defined automatically
     * in the way "Ann", with n being a number increasing with the number of automatically defined states the fsm has so
     * far
     *
     * @return the new anonymous state
     */
    public State createAnonymousState() {
        // Example: with anonCounter at 0 and states An0 and An1 present, the loop advances to An2,
        // the state is created, and anonCounter ends at 3.
        String name = new StringBuilder("An").append(anonCounter).toString();
        while (stateMap.containsKey(name)) { //find free number
            name = new StringBuilder("An").append(++anonCounter).toString();
        }
        State s = createState(name, StateType.NORMAL_STATE);
        ++anonCounter; //we have used this number, so add 1 so the one used here won't be used a second time
        return s;
    }

    /**
     * createState: creates a new state
     *
     * @param name name for the state to create
     * @param type type for the state to create
     *
     * @return created state
     *
     * @throws FSMException if a state with the same name already exists, or if the first letter of ${name} is
     * lower-case
     */
    public State createState(String name, StateType type) {
        // A null name makes TreeMap.containsKey throw NullPointerException. An empty name makes
        // charAt(0) throw StringIndexOutOfBoundsException.
        if (stateMap.containsKey(name)) {
            throw new FSMException("A state of that name already exists");
        }
        if (Character.isLowerCase(name.charAt(0))) {
            throw new FSMException("State names may not start with a lower-case letter");
        }
        State s = new State(name, this);
        stateMap.put(name, s);
        // NORMAL_STATE matches no case, so the state joins neither set. A null type throws
        // NullPointerException in the switch.
        switch (type) {
                case INITIAL_STATE:     initialState.add(s);
                                        break;
                case FINAL_STATE:       finalState.add(s);
                                        break;
                case INITIAL_FINAL_STATE:
                                        initialState.add(s);
                                        finalState.add(s);
                                        break;
        }
        //NORMAL_STATE       => ()
        return s;
    }

    /**
     * determineAlphabet: Determines the alphabet of this fsm, the alphabet being defined as a Set<String>, which
     * contains each transition symbol of this fsm exactly once
     *
     * @return the Set containing all transition symbols of this fsm
     */
    public Set<String> determineAlphabet() {
        // A new set is built on each call, so callers may modify it; parallel relies on this.
        TreeSet<String> alphabet = new TreeSet<String>();
        for (State s : state) {
            alphabet.addAll(s.transition.keySet());
        }
        return alphabet;
    }

    /**
     * getFinalStates: Returns a Collection<State> consisting of references to this fsm's final states
     *
     * @return Collection of this fsm's final states
     */
    public Collection<State> getFinalStates() {
        // This is the live internal set, so changes made through it change this fsm.
        return finalState;
    }

    /**
     * getInitialStates: Returns a Collection<State> consisting of references to this fsm's initial states
     *
     * @return Collection of this fsm's initial states
     */
    public Collection<State> getInitialStates() {
        // This is the live internal set, so changes made through it change this fsm.
        return initialState;
    }

    /**
     * getState: Returns a State object contained within this FiniteStateMachine. Null is returned if
     * no such state could be found
     *
     * @param stateName the name of the state to find
     * @return returns the reference to the state if the state could be found inside this FiniteStateMachine
     */
    public State getState(String stateName) {
        return stateMap.get(stateName);
    }

    /**
     * getStates: Returns Collection<State> which contains references to all states of this fsm
     *
     * @return Collection<State> consisting of atates of this fsm
     */
    public Collection<State> getStates() {
        return state;
    }

    public StateType getType(State s) {
        if (finalState.contains(s)) {
            if (initialState.contains(s)) {
                return StateType.INITIAL_FINAL_STATE;
            } else {
                return StateType.FINAL_STATE;
            }
        } else if (initialState.contains(s)) {
            return StateType.INITIAL_STATE;
        }
        return StateType.NORMAL_STATE;
    }

    /**
     * isComplete: Check whether this fsm returns a state for each combination of state,transition
     *
     * @return true if this fsm is complete, otherwise false
     */
    public boolean isComplete() {
        // Completeness is measured only against this fsm's own alphabet. Example: if A has a and b
        // but B has only a, the result is false.
        Collection<String> alphabet = determineAlphabet();
        for (State s : state) {
            if (!s.transition.keySet().containsAll(alphabet)) {
                return false;
            }
        }
        return true;
    }

    /**
     * isDeterministic: Checks whether this fsm is deterministic, i.e. each transition returns at most one successor
     *
     * @return true if this fsm is deterministic, otherwise false
     */
    public boolean isDeterministic() {
        // A missing symbol does not count; only a successor list with more than one entry does.
        for (State s : state) {
            for (Entry<String, ArrayList<State>> e : s.transition.entrySet()) {
                if (e.getValue().size() > 1) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * hasReachableFinalState: Check if there exists a final state which can be reached through edges and nodes
     * originating from the initial state(s)
     *
     * @return true if a final state can be reached, otherwise false
     */
    public boolean hasReachableFinalState() {
        //starting at the initial state, BFS shall proceed and find the distance to the first final state
        Queue<SearchNode> q = new LinkedList<SearchNode>();
        // States are marked when enqueued, so each is enqueued at most once. Because of the BFS
        // order, the first final state found is reached with the fewest transitions. counter
        // counts dequeued nodes.
        HashSet<State> reached = new HashSet<State>();
        int counter = 0;
        for (State s : getInitialStates()) {
            q.add(new SearchNode(s, null));
            reached.add(s);
        }
        while (!q.isEmpty()) {
            ++counter;
            SearchNode current = q.remove();
            if (current.state.isFinal()) {
                if (outputMode != OUTPUT_OFF) {
                    if (outputMode == OUTPUT_VERBOSE)
                        System.err.println(new StringBuilder("final-state found after ").append(counter).append(" traversals").toString());
                    Stack<SearchNode> stack = new Stack<SearchNode>();
                    while (current != null) {
                        stack.push(current);
                        current = current.parent;
                    }
                    System.err.println("trace:");
                    // The initial node carries no symbol, so it is printed on its own.
                    System.err.println(new StringBuilder("-> ").append(stack.pop().state.name).toString());
                    while (!stack.empty()) {
                        current = stack.pop();
                        System.err.println(new StringBuilder().append(current.symbol).append(" -> ").append(current.state.getName()).toString());
                    }
                }
                return true;
            }
            //add all successors of current.state to queue
            for (Entry<String, ArrayList<State>> entry : current.state.getTransitions().entrySet()) {
                for (State s : entry.getValue()) {
                    if (!reached.contains(s)) {
                        reached.add(s);
                        q.add(new SearchNode(s, entry.getKey(), current));
                    }
                }
            }
        }
        if (outputMode == OUTPUT_VERBOSE)
            System.err.println(new StringBuilder("no reachable final-state found after ").append(counter).append(" traversed states").toString());
        return false;
    }

    /**
     * link: Links this {@link FiniteStateMachine} with the given
     * symbol pairs.
     *
     * @param symbols pairs of symbols, each mapping an upstream
     * transition symbol to a downstream transition symbol
     *
     * @throw {@link IllegalArgumentException} if *symbols* is null,
     * contains null or has an odd length
     *
     * @return a {@link FiniteStateMachine} with input linked to the
     * defined output
     */
    public FiniteStateMachine link(String... symbols) {
        if (symbols == null) {
            throw new IllegalArgumentException("argument may not be null");
        }
        if ((symbols.length & 1) != 0) {
            throw new IllegalArgumentException("argument count must be even");
        }
        for (String s : symbols) {
            if (s == null) {
                throw new IllegalArgumentException("no argument may be null");
            }
        }
        FiniteStateMachine result = new FiniteStateMachine(this);
        //for each state, remap transitions with new names
        for (State s : result.getStates()) {
            TreeMap<String, ArrayList<State>> newTransitions = new TreeMap<String, ArrayList<State>>();
            //for each transition entry-pair symbol -> successor of s
            for (Entry<String, ArrayList<State>> entry : s.getTransitions().entrySet()) {
                boolean translated = false;
                //map the symbols and add the current successor list to the new transitions
                for (int i = 0; i < symbols.length; i += 2) {
                    if (entry.getKey().equals(symbols[i])) {
                        // The successor list object is reused here, not copied; it belongs to the
                        // copy in result. A symbol that is already mapped keeps its list, which
                        // gains the successors it lacks.
                        ArrayList<State> succList = newTransitions.get(symbols[i + 1]);
                        if (succList == null)
                            newTransitions.put(symbols[i + 1], entry.getValue());
                        else
                            for (State succ : entry.getValue())
                                if (!succList.contains(succ))
                                    succList.add(succ);
                        translated = true;
                        break; //out of for loop
                    }
                }
                //no translation is specified for entry's key, so we add it as is
                if (!translated) {
                    ArrayList<State> succList = newTransitions.get(entry.getKey());
                    if (succList == null)
                        newTransitions.put(entry.getKey(), entry.getValue());
                    else
                        for (State succ : entry.getValue())
                            if (!succList.contains(succ))
                                succList.add(succ);
                }
            }
	    	 s.transition = newTransitions; //set the new transitions
        }
        return result;
    }

    /**
     * makeAllStatesFinal: Constructs an fsm which is a copy of this fsm except that all states are made final
     *
     * @return fsm which is a copy of this fsm except that all states are made final
     */
    public FiniteStateMachine makeAllStatesFinal() {
        FiniteStateMachine result = new FiniteStateMachine(this);
        result.finalState.addAll(result.state);
        return result;
    }

    /**
     * makeComplete: Creates a fsm which is complete and accepts the same language as this fsm (i.e. every missing
     * transition is rerouted to a new non-final state named "Error")
     *
     * @return complete fsm accepting the same language as this fsm
     */
    public FiniteStateMachine makeComplete() {
        // The alphabet is taken before Error exists. createState throws FSMException if a state
        // named "Error" is already present. Error is added even when no transition is missing.
        Collection<String> alphabet = determineAlphabet();
        FiniteStateMachine result = new FiniteStateMachine(this);
        State errorState = result.createState("Error", StateType.NORMAL_STATE);
        //the error state is already part of result, so the following loop
        //also gives it its self loops for all symbols
        for (State s : result.getStates()) {
            for (String symbol : alphabet) {
                if (s.transition(symbol) == null) {
                    s.addTransition(symbol, errorState);
                }
            }
        }
        return result;
    }

    /**
     * makeInvariantTo: This method is like makeComplete, but instead of the completeness to this fsm's alphabet, the new
     * feature is that the resulting fsm will have a self-loop for every symbol in the given alphabets that a state has
     * no transition for (i.e. the fsm will be invariant to the given language)
     *
     * @param fsm alphabets of these fsms are collected and the resulting fsm's alphabet must include at least all these
     * alphabets
     *
     * @throws IllegalArgumentException if fsm contains a null-element
     *
     * @return the invariant fsm
     */
    public FiniteStateMachine makeInvariantTo(FiniteStateMachine... fsm) {
        Set<String> globalAlphabet = new TreeSet<String>();
        for (FiniteStateMachine f : fsm) {
            if (f == null) {
                throw new IllegalArgumentException("arguments may not be null");
            }
            globalAlphabet.addAll(f.determineAlphabet());
        }
        FiniteStateMachine result = new FiniteStateMachine(this);
        // With no arguments the result is a plain copy. Existing transitions are kept; only
        // missing symbols get self-loops.
        for (State s : result.getStates()) {
            for (String symbol : globalAlphabet) {
                if (s.transition(symbol) == null) {
                    s.addTransition(symbol, s); //this should bubble the input through
                }
            }
        }
        return result;
    }

    /**
     * minimize: Runs the minimalisation algorithm on this fsm and returns it; this fsm isn't changed
     *
     * @return a new fsm that is minimal and behaves the same way this fsm behaves
     */
    public FiniteStateMachine minimize() {
        // With fewer than two states there is no pair to merge.
        if (state.size() < 2) {
            //no need to minimize anything
            return new FiniteStateMachine(this);
        } else {
            if (outputMode == OUTPUT_VERBOSE)
                System.err.println("starting minimalization");
        }
        FiniteStateMachine result;
        //relation of the pairs of states that are (still) considered indistinguishable
        HashSet<StatePair> oldRelation;
        HashSet<StatePair> newRelation = new HashSet<StatePair>();
        //supply a deterministic and complete fsm to minimize()
        boolean deterministic = isDeterministic();
        boolean complete = isComplete();
        if (deterministic && complete) {
            result = new FiniteStateMachine(this);
        } else {
            if (outputMode != OUTPUT_OFF) {
                if (!complete) {
                    if (!deterministic) {
                        System.err.println("original FSM is neither deterministic nor complete");
                    } else {
                        System.err.println("original FSM is not complete");
                    }
                } else {
                    System.err.println("original FSM is not deterministic");
                }
                System.err.println("constructing power-FSM");
            }
            result = power(); //the power-FSM is deterministic and complete
        }

        //create the first relation, which contains all pairs of states that are
        //either both final or both non-final, since a final and a non-final state cannot be equivalent
        oldRelation = new HashSet<StatePair>(state.size() * state.size(), 0.97f);
        for (State s1 : result.state) {
            for (State s2 : result.state) {
                //the states are iterated in ascending order, so this only considers pairs with s2 < s1
                if (s2.compareTo(s1) >= 0) {
                    break;
                } else {
                    if (s1.isFinal()) {
                        if (s2.isFinal()) {
                            // Pairs are stored as (smaller, larger) by compareTo. The lookup
                            // builds pairs in the same order, so contains can only match when both
                            // sides follow this rule.
                            oldRelation.add(new StatePair(s2, s1));
                        }
                    } else {
                        if (!s2.isFinal()) {
                            oldRelation.add(new StatePair(s2, s1));
                        }
                    }
                }
            }
        }

        boolean changed;
        do {
            changed = false;
            newRelation.clear();

            //this algorithm iterates over the state pairs ((s1, s2); s1 != s2) and compares their transitions
            //for each transition of s1 there must be a transition of s2 with the same symbol, and every successor of s1
            //must be equal or indistinguishable to some successor of s2
            //a pair in oldRelation is kept in newRelation _iff_ this holds
            for (StatePair sp : oldRelation) {
                boolean keep = true;
                inner:
                for (Entry<String, ArrayList<State>> e : sp.s1.transition.entrySet()) {
                    final String symbol = e.getKey();
                    final ArrayList<State> successorList1 = e.getValue(); //s1's succ-list
                    final ArrayList<State> successorList2 = sp.s2.transition(symbol); //s2's succ-list
                    if (successorList2 == null) {
                        //s2 has no transition for this symbol, so s1 and s2 are distinguishable
                        keep = false;
                        break inner;
                    }
                    //check if each of s1's successor states is equivalent (or indistinguishable) to one of s2's successor states
                    for (State succ1 : successorList1) {
                        boolean foundEquivalentSuccessor = false;
                        for (State succ2 : successorList2) {
                            StatePair succSP = (succ1.compareTo(succ2) < 0) ? new StatePair(succ1, succ2) : new StatePair(succ2, succ1);
                            // Identical successors are never stored in the relation, so they are
                            // matched here directly.
                            if (succ1 == succ2 || oldRelation.contains(succSP)) { //we found an indistinguishable pair of states
                                foundEquivalentSuccessor = true;
                                break; //stop maching successor states for succ1
                            }
                        }
                        if (!foundEquivalentSuccessor) {
                            //if succ1 couldn't find a match in successorList2 then the original sp's states aren't indistiguishable
                            keep = false;
                            break inner; //stop matching any more successors for the current es.value and sp.s2
                        }
                    }
                }
                if (keep) { //drop the pair from the relation if some s1 successor state is distinguishable from all s2 successor states
                    newRelation.add(sp);
                } else {
                    changed = true;
                }
            }
            // After the swap, oldRelation holds the refined relation, and the stale set is cleared
            // at the start of the next round. The relation only shrinks, so the loop ends after at
            // most as many rounds as there were initial pairs.
            HashSet<StatePair> temp = newRelation;
            newRelation = oldRelation;
            oldRelation = temp;
        } while (changed); //loop until no more changes can be achieved
        //now merge states of all indistinguishable state pairs in s1
        for (StatePair sp : oldRelation) {
            //a pair one of whose states has already been merged away has nothing left to merge
            if (!result.stateMap.containsKey(sp.s1.name) || !result.stateMap.containsKey(sp.s2.name))
                continue;
            //replace s2 with s1 in all transitions
            for (State s : result.state) {
                for (ArrayList<State> succList : s.transition.values()) {
                    // remove drops one occurrence of s2. s1 is added only if missing, so no list
                    // gains a duplicate.
                    if (succList.remove(sp.s2)) { //remove s2 from the successor list of some state
                        if (!succList.contains(sp.s1)) { //add s1 unless it is already in the successor list
                            succList.add(sp.s1);
                        }
                    }
                }
            }
            //delete all references to s2
            result.stateMap.remove(sp.s2.name);
            result.finalState.remove(sp.s2);
            if (result.initialState.remove(sp.s2)) //s1 takes over the initial flag of s2
                result.initialState.add(sp.s1);
        }
        return result;
    }

    /**
     * parallel: Creates a parallel composition of this fsm and ${fsm} The parallel composition of two fsm is an fsm
     * whose words are a combination (by any amount) of the words of the first and the second fsm, if the fsms share
     * transition symbols they must sync
     *
     * @param fsm the second fsm, which is combined with this fsm
     * @return the parallel composition of this fsm and fsm
     */
    public FiniteStateMachine parallel(FiniteStateMachine fsm) {
        if (fsm == null) {
            throw new IllegalArgumentException("Argument may not be null");
        }
        FiniteStateMachine result = new FiniteStateMachine();
        // determineAlphabet returns a new set, so retainAll does not touch this fsm's alphabet.
        Set<String> syncAlphabet = this.determineAlphabet();
        syncAlphabet.retainAll(fsm.determineAlphabet()); //compute intersection

        //we need to store the states through which we already added previous transitions
        //the hash maps the double state to the actual states we're creating
        HashMap<StatePair, State> statesToParallel = new HashMap<StatePair, State>();
        LinkedList<StatePair> expansionQueue = new LinkedList<StatePair>();
        //initialize with initial states
        for (State s1 : this.getInitialStates()) {
            for (State s2 : fsm.getInitialStates()) {
                //create a initial tuple and add it to the expansion queue
                StatePair initialStatePair = new StatePair(s1, s2);
                expansionQueue.add(initialStatePair);

                //now construct the corresponding state
                StringBuffer parallelStateName = new StringBuffer(s1.name.length() + s2.name.length() + 3);
                // Names have the form "{A|B}". Because they start with '{', they pass the
                // lower-case check in createState. The extra 3 in the capacity covers the braces
                // and the separator.
                parallelStateName.append('{').append(s1.name).append('|').append(s2.name).append('}');
                StateType type;
                if (s1.isFinal() && s2.isFinal()) {
                    type = StateType.INITIAL_FINAL_STATE;
                } else {
                    type = StateType.INITIAL_STATE;
                }
                State parallelState = result.createState(parallelStateName.toString(), type);
                statesToParallel.put(initialStatePair, parallelState);
            }
        }
        //BFS
        while (!expansionQueue.isEmpty()) {
            StatePair currentPair = expansionQueue.removeFirst();
            State currentState = statesToParallel.get(currentPair);
            //process all transitions of currentPair #1
            for (Entry<String, ArrayList<State>> entry : currentPair.s1.transition.entrySet()) {
                // A sync symbol fires only when both sides have a transition for it. Any other
                // symbol moves one side while the other stays put.
                if (syncAlphabet.contains(entry.getKey())) {
                    //perform common transitions while pruning veering transitions, i.e. transitions which only occur in one fsm (which aren't in syncAlphabet)
                    ArrayList<State> successors2 = currentPair.s2.transition(entry.getKey());
                    if (successors2 != null) { //if there actually are successors, we have a common transition
                        for (State s1 : entry.getValue()) {
                            for (State s2 : successors2) {
                                StatePair succStatePair = new StatePair(s1, s2);
                                State succState = statesToParallel.get(succStatePair);
                                if (succState == null) {
                                    StateType type;
                                    if (succStatePair.s1.isFinal() && succStatePair.s2.isFinal()) {
                                        type = StateType.FINAL_STATE;
                                    } else {
                                        type = StateType.NORMAL_STATE;
                                    }
                                    StringBuffer stateName = new StringBuffer(3 + succStatePair.s1.getName().length() + succStatePair.s2.getName().length());
                                    stateName.append('{').append(succStatePair.s1.getName()).append('|').append(succStatePair.s2.getName()).append('}');
                                    succState = result.createState(stateName.toString(), type);
                                    statesToParallel.put(succStatePair, succState);
                                    expansionQueue.addLast(succStatePair);
                                }
                                currentState.addTransition(entry.getKey(), succState);
                            }
                        }
                    }
                } else { //unsynced transition - either of both can proceed without the other
                    for (State s1succ : entry.getValue()) {
                        StatePair succStatePair = new StatePair(s1succ, currentPair.s2);
                        State succState = statesToParallel.get(succStatePair);
                        if (succState == null) {
                            StateType type;
                            if (succStatePair.s1.isFinal() && succStatePair.s2.isFinal()) {
                                type = StateType.FINAL_STATE;
                            } else {
                                type = StateType.NORMAL_STATE;
                            }
                            StringBuffer stateName = new StringBuffer(3 + succStatePair.s1.getName().length() + succStatePair.s2.getName().length());
                            stateName.append('{').append(succStatePair.s1.getName()).append('|').append(succStatePair.s2.getName()).append('}');
                            succState = result.createState(stateName.toString(), type);
                            statesToParallel.put(succStatePair, succState);
                            expansionQueue.addLast(succStatePair);
                        }
                        currentState.addTransition(entry.getKey(), succState);
                    }
                }
            }
            //now all the unsynced transitions of currentPair #2
            for (Entry<String, ArrayList<State>> entry : currentPair.s2.transition.entrySet()) {
                // Sync symbols of s2 were already handled together with s1 above, so only non-sync
                // symbols are taken here.
                if (!syncAlphabet.contains(entry.getKey())) {
                    for (State s2succ : entry.getValue()) {
                        StatePair succStatePair = new StatePair(currentPair.s1, s2succ);
                        State succState = statesToParallel.get(succStatePair);
                        if (succState == null) {
                            StateType type;
                            if (succStatePair.s1.isFinal() && succStatePair.s2.isFinal()) {
                                type = StateType.FINAL_STATE;
                            } else {
                                type = StateType.NORMAL_STATE;
                            }
                            StringBuffer stateName = new StringBuffer(3 + succStatePair.s1.getName().length() + succStatePair.s2.getName().length());
                            stateName.append('{').append(succStatePair.s1.getName()).append('|').append(succStatePair.s2.getName()).append('}');
                            succState = result.createState(stateName.toString(), type);
                            statesToParallel.put(succStatePair, succState);
                            expansionQueue.addLast(succStatePair);
                        }
                        currentState.addTransition(entry.getKey(), succState);
                    }
                }
            }
        }
        return result;
    }

    /*
     * power: Application of the power set construction algorithm
     * Creates a DFA (one that has at most one successor for each state per input)
     * from *this* NFA (one that can have multiple successors for each state, one input)
     * Each state of the result stands for a set of states of this fsm
     *
     * Returns a FSM, which is determinized and complete
     */
    public FiniteStateMachine power() {
        FiniteStateMachine result = new FiniteStateMachine();
        Collection<String> alphabet = determineAlphabet();
        Map<Set<State>, State> powerStateMap = new HashMap<Set<State>, State>(); //binding state-sets to real states
        Queue<Set<State>> expansionQueue = new LinkedList<Set<State>>();

        //initialize result with initial state
        StringBuffer name = new StringBuffer();
        name.append('{');
        StateType initialStateType = StateType.INITIAL_STATE;
        for (State s : initialState) {
            name.append(s.name).append(',');
            if (s.isFinal()) {
                initialStateType = StateType.INITIAL_FINAL_STATE;
            }
        }
        if (name.length() > 1) {
            name.deleteCharAt(name.length() - 1);
        }
        name.append('}');
        State powerInitialState = result.createState(name.toString(), initialStateType);
        // The live initialState set is used as a key. HashMap compares sets by content, so a later
        // TreeSet with the same members maps to this state. Example: initial states A and B give
        // "{A,B}". Without initial states, the initial state is "{}".
        powerStateMap.put(initialState, powerInitialState);
        //add initial corresponding state set to the expand queue, where all transitions will  be expanded
        expansionQueue.add(initialState);
        while (!expansionQueue.isEmpty()) {
            final Set<State> current = expansionQueue.remove();
            State currentState = powerStateMap.get(current);
            for (String symbol : alphabet) {
                Set<State> successorSet = new TreeSet<State>();
                for (State s : current) {
                    List successor = s.transition(symbol);
                    //an element of current that cannot respond to symbol adds no successors
                    if (successor != null) {
                        successorSet.addAll(successor);
                    }
                }
                // An empty successor set becomes a non-final "{}" state that loops to itself.
                // Every state gets exactly one transition for each symbol, which makes the result
                // complete and deterministic.
                State successorState = powerStateMap.get(successorSet);
                if (successorState == null) {
                    name = new StringBuffer();
                    name.append('{');
                    boolean isFinal = false;
                    for (State s : successorSet) {
                        name.append(s.name).append(',');
                        // A set state is final if any of its members is final.
                        if (!isFinal && s.isFinal()) {
                            isFinal = true;
                        }
                    }
                    if (name.length() > 1) { //don't delete ( '{' ) from the name
                        name.deleteCharAt(name.length() - 1); //delete trailing comma
                    }
                    name.append('}');

                    StateType type;
                    if (isFinal) {
                        type = StateType.FINAL_STATE;
                    } else {
                        type = StateType.NORMAL_STATE;
                    }
                    successorState = result.createState(name.toString(), type);
                    powerStateMap.put(successorSet, successorState);
                    expansionQueue.add(successorSet);
                }
                currentState.addTransition(symbol, successorState);
            }
        }
        return result;
    }

    /**
     * product: Build the intersection automaton, i.e. a product automaton of two fsms ${this} and fsm
     *
     * @param fsm the fsm checked against ${this} for product building
     * @return a new automaton defining the intersection language of this fsm and fsm
     */
    public FiniteStateMachine product(FiniteStateMachine fsm) {
        if (fsm == null) {
            throw new IllegalArgumentException("argument may not be null");
        }
        FiniteStateMachine result = new FiniteStateMachine();
        HashMap<StatePair, State> productStatesMap = new HashMap<StatePair, State>(); //maps state pairs to product states, null signals that a product state needs to be created
        Queue<StatePair> bfsqueue = new LinkedList<StatePair>();
        for (State s1 : this.initialState) {
            for (State s2 : fsm.initialState) {
                //create the initial state of product type, the combination of all initial states (normal intersection product Q2 x Q1)
                StringBuffer productStateName = new StringBuffer(s1.getName().length() + s2.getName().length() + 3);
                // Names have the form "{A,B}" and start with '{', so they pass the lower-case
                // check.
                productStateName.append('{').append(s1.name).append(",").append(s2.name).append("}");
                StatePair sp = new StatePair(s1, s2);
                StateType type;
                if (s1.isFinal() && s2.isFinal()) {
                    type = StateType.INITIAL_FINAL_STATE;
                } else {
                    type = StateType.INITIAL_STATE;
                }
                State productState = result.createState(productStateName.toString(), type);
                productStatesMap.put(sp, productState);
                bfsqueue.add(sp);
            }
        }
        //BFS
        while (!bfsqueue.isEmpty()) {
            StatePair current = bfsqueue.remove();
            for (Entry<String, ArrayList<State>> e : current.s1.transition.entrySet()) {
                //general idea:
                //based on fsm 1 and on its transitions, the transitions for the current product state are determined
                ArrayList<State> s2Transitions = current.s2.transition(e.getKey());
                // Only symbols that both sides have at the current pair survive into the product.
                // A pair is final only when both of its states are final.
                if (s2Transitions == null) //if ${current.s2} doesn't support the currently processing transition from ${current.s1}, then the synchronisation on the transition will fail, therefore, we ignore this transition
                    continue;
                for (State s1 : e.getValue()) {
                    //transitions for each successor qx of fsm a in the current symbol, added on the product q2#q1 lead to every combination of qy, which is successor in fsm b, thus qx#qy*
                    for (State s2 : s2Transitions) {
                        StatePair productsp = new StatePair(s1, s2);
                        //the product state is final iff. s1 in final(a) and s2 in final(b)
                        State productState = productStatesMap.get(productsp); //check if there is a corresponding state already
                        if (productState == null) {
                            //create the (new) product state
                            StringBuffer productStateName = new StringBuffer(s1.getName().length() + s2.getName().length() + 3);
                            productStateName.append('{').append(s1.name).append(",").append(s2.name).append("}");
                            StateType type;
                            if (s1.isFinal() && s2.isFinal()) {
                                type = StateType.FINAL_STATE;
                            } else {
                                type = StateType.NORMAL_STATE;
                            }
                            productState = result.createState(productStateName.toString(), type);
                            productStatesMap.put(productsp, productState);
                            bfsqueue.add(productsp);
                        }
                        State currentState = productStatesMap.get(current); //won't return null, current was put into the map before it was queued
                        currentState.addTransition(e.getKey(), productState);
                    }
                }
            }
        }
        return result;
    }

    /**
     * removeState: Remove the specified state from this fsm
     *
     * @param toRemove the state to be removed
     *
     * @return true if the fsm contained the state, otherwise false
     */
    public boolean removeState(State toRemove) {
        if (toRemove == null) {
            return false;
        }
        //iterate over all states in this fsm and for each state remove
        //the specified state to remove if there actually are transitions to this state
        for (State s : state) {
            // Transitions into toRemove are dropped from every state before it leaves the map. The
            // map lookup goes by name.
            s.removeTransitions(toRemove);
        }
        //discard any references to this particular state
        initialState.remove(toRemove); //this is a no-op if the toRemove isn't in the collection anyways
        finalState.remove(toRemove);
        return stateMap.remove(toRemove.name) != null;
    }

    /**
     * setType: set the type for the specified state, this includes the states' types of being initial or final
     *
     * @param s refers to the state in the fsm
     * @param type is the new type, which is set onto the state
     * @throws IllegalArgumentException if s isn't part of this fsm
     */
    public void setType(State s, StateType type) {
        // Membership is checked by name only. FINAL_STATE also clears the initial flag, and
        // INITIAL_STATE clears the final flag.
        if (!stateMap.containsKey(s.name)) {
            throw new IllegalArgumentException("Specified state is not in fsm");
        }
        switch (type) {
                case NORMAL_STATE:      initialState.remove(s);
                                        finalState.remove(s);
                                        break;
                case INITIAL_STATE:     finalState.remove(s);
                                        initialState.add(s);
                                        break;
                case FINAL_STATE:       finalState.add(s);
                                        initialState.remove(s);
                                        break;
                case INITIAL_FINAL_STATE:
                                        initialState.add(s);
                                        finalState.add(s);
                                        break;
        }
    }

    @Override
    public String toString() {
        StringBuffer b = new StringBuffer();
        for (State s : state) {
            if (initialState.contains(s)) {
                // Initial and final states are marked with 'i' and 'f' before the state's
                // description.
                b.append('i');
            }
            if (finalState.contains(s)) {
                b.append('f');
            }
            b.append(s.getStringDescription());
            b.append('\n');
        }
        return b.toString();
    }

    public void visualize() {
        new FSMViewer(this, "fsm");
    }
}
