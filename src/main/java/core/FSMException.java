package core;

/**
 * Indicates an invalid operation on a finite-state machine, such as a
 * duplicate state name or an unknown state.
 *
 */
public class FSMException extends RuntimeException {

	private static final long serialVersionUID = 1L;
	
	public FSMException(String message) {
		super(message);
	}

}
