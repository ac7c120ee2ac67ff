/*
 * Builds and edits a machine purely in code, through both the machine and its states, and checks
 * the printed form, alphabet, determinism and completeness. It also shows that clone, makeComplete
 * and makeAllStatesFinal return separate machines, and that bad names or unknown states raise
 * FSMException.
 */
package core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FiniteStateMachineTest {

    @Test
    void buildAndEditAMachineInCode() {
        FiniteStateMachine fsm = new FiniteStateMachine();
        State a = fsm.createState("A", StateType.INITIAL_STATE);
        State b = fsm.createState("B", StateType.NORMAL_STATE);
        State an = fsm.createAnonymousState();
        // The machine-level call takes a source, a symbol and one or more targets by name; An0 is
        // the name the anonymous state got.
        fsm.addTransition("A", "a", "B", "An0");
        a.addTransition("b", a);
        b.addTransition("a", "A");
        b.setFinal(true);
        an.setInitial(true);
        an.setFinal(true);
        assertEquals(StateType.INITIAL_FINAL_STATE, fsm.getType(an));
        assertEquals("iA = a.B + a.An0 + b.A \nifAn0 \nfB = a.A \n", fsm.toString());
        assertEquals("[a, b]", fsm.determineAlphabet().toString());
        // A has two a-successors, and B lacks b while An0 has no transitions at all.
        assertFalse(fsm.isDeterministic());
        assertFalse(fsm.isComplete());

        // makeComplete routes every missing symbol to a new non-final Error sink; fsm itself stays
        // as it was.
        FiniteStateMachine complete = fsm.makeComplete();
        assertTrue(complete.isComplete());
        assertEquals("iA = a.B + a.An0 + b.A \nifAn0 = a.Error + b.Error \nfB = a.A + b.Error \n"
                + "Error = a.Error + b.Error \n", complete.toString());

        // Taken before the edits, the clone still prints the first form at the end, so the edits
        // do not reach it.
        FiniteStateMachine copy = (FiniteStateMachine) fsm.clone();
        assertTrue(fsm.removeState(an));
        fsm.setType(a, StateType.FINAL_STATE);
        assertTrue(a.removeTransition("b", a));
        assertTrue(b.removeTransitions(a));
        b.setFinal(false);
        assertEquals("fA = a.B \nB \n", fsm.toString());
        // The returned machine has both states final, yet fsm still prints B as non-final
        // afterwards.
        assertEquals("fA = a.B \nfB \n", fsm.makeAllStatesFinal().toString());
        assertTrue(a.removeTransition("a"));
        assertEquals("fA \nB \n", fsm.toString());
        assertEquals("iA = a.B + a.An0 + b.A \nifAn0 \nfB = a.A \n", copy.toString());
    }

    @Test
    void removingTransitionsTakesOnlyTheGivenTargetAndEveryCopyOfIt() {
        FiniteStateMachine fsm = new FiniteStateMachine();
        State a = fsm.createState("A", StateType.INITIAL_STATE);
        State b = fsm.createState("B", StateType.FINAL_STATE);
        fsm.addTransition("A", "a", "B");
        // Asking for a target that is not there returns false and leaves the transition in place.
        assertFalse(a.removeTransition("a", a));
        assertEquals("iA = a.B \nfB \n", fsm.toString());
        // After B is added twice as a b-target, removing state B drops every transition into it,
        // both copies included, leaving only b.A.
        fsm.addTransition("A", "b", "B", "B", "A");
        assertTrue(fsm.removeState(b));
        assertEquals("iA = b.A \n", fsm.toString());
    }

    @Test
    void rejectsDuplicateOrLowerCaseNamesAndUnknownStates() {
        FiniteStateMachine fsm = new FiniteStateMachine();
        fsm.createState("A", StateType.INITIAL_STATE);
        assertThrows(FSMException.class, () -> fsm.createState("A", StateType.NORMAL_STATE));
        assertThrows(FSMException.class, () -> fsm.createState("a", StateType.NORMAL_STATE));
        assertThrows(FSMException.class, () -> fsm.addTransition("B", "a", "A"));
        assertThrows(FSMException.class, () -> fsm.addTransition("A", "a", "B"));
        fsm.addTransition("A", "a", "A");
        // A failing call adds nothing, as the printed machine shows.
        assertThrows(FSMException.class, () -> fsm.addTransition("A", "a", "B"));
        assertEquals("iA = a.A \n", fsm.toString());
    }
}
