package core;

/**
 * setFinal and setInitial keep these four values consistent with both flags.
 */
public enum StateType {
		NORMAL_STATE, // state is no initial or final state
		INITIAL_STATE, // initial state
		FINAL_STATE, // final state
		INITIAL_FINAL_STATE // initial and final state
}
