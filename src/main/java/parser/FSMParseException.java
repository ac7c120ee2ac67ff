package parser;

/**
 * Indicates a problem with parsing a formatted text specification of a
 * finite-state machine.
 *
 */
public class FSMParseException extends Exception {

	private static final long serialVersionUID = -2449243826074963019L;
	private int line, col;
	
	public FSMParseException(String message, int line, int col) {
		super(message);
		this.line = line;
		this.col = col;
	}
	
	@Override
	public String getMessage() {
		// The position is appended on every call, giving e.g. "Name of state expected - line 3,
		// column 7".
		StringBuffer b = new StringBuffer(super.getMessage());
		b.append(" - line ");
		b.append(line);
		b.append(", column ");
		b.append(col);
		return b.toString();
	}

}
