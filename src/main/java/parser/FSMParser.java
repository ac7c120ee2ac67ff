package parser;

import core.FiniteStateMachine;
import core.State;
import core.StateType;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * Parser for a format for specifying finite state machines as a text file.
 * <br>
 * Each non-blank line defines one state. Spaces and tabs are ignored, blank
 * lines are skipped.
 *
 * Definition of the syntax:
 * <br>
 * Identifier ::= [Alphanum | '_' | '{' | '}' | ',' | '|']+
 * <br>
 * Symbol ::= Identifier starting with a lower-case letter
 * <br>
 * StateName ::= Identifier not starting with a lower-case letter
 * <br>
 * StateId ::= ["i" | "f" | "if" | "fi"] StateName
 * 		("i" marks an initial state, "f" a final state)
 * <br>
 * BasicTerm ::= Symbol | "(" Sequence [ "+" Sequence ]* ")"
 * <br>
 * Sequence ::= BasicTerm [ "." BasicTerm ]*
 * <br>
 * Transition ::= [ BasicTerm "." ]+ StateName
 * <br>
 * StateDef ::= StateId [ "=" Transition [ "+" Transition ]* ] NewLine
 */
public class FSMParser {

	// character used to separate multiple transitions
	private static final char NEW_TRANSITION_SYMBOL = '+';
	// character used to separate a state name and a transition symbol
	private static final char TRANSITION_SYMBOL = '.';
	// character used to signify the end of a line
	private static final char EOL = '\n';
	// used to read the end of a stream from a Reader object
	private static final int EOS = -1;
	// the reader used to read from the input stream
	private static Reader reader;
	// col keeps track of the current character position on each line
	private static int col = 0;
	// line keeps track of the current line in the input stream
	private static int line = 0;
	// ch stores the current character last read in the input stream
	private static int ch;
	// cr is true when the character last read was a '\r', so a following '\n' ends no further line
	private static boolean cr = false;
	// result stores the result of parsing the file currently being parsed
	private static FiniteStateMachine result;
	// currentState stores the last state parsed in the state definition syntax
	private static State currentState;
	// definedStateNames stores a list of the names which have already been
	// defined as state names - used to check against redefinitions
	private static TreeSet<String> definedStateNames;

	/**
	 * Reads a finite state machine specification from a file.
	 * 
	 * @param filename	the path to the file to be read, including the file's name
	 * @return			the finite state machine parsed from the file
	 * @throws IOException			indicates a problem reading from the file or
	 * 								with accessing it
	 * @throws FSMParseException	indicates a problem with the format of the
	 * 								file's content and the extepected syntax
	 */
	public static FiniteStateMachine readFSM(String filename)
	throws IOException, FSMParseException {
		FileReader fr = new FileReader(filename);
		try {
			return parseFSM(fr);
		} finally {
			fr.close();
		}
	}

	/**
	 * Reads a finite state machine specification from a Reader.
	 * @param r						the Reader source of the specification
	 * @return						the finite state machine parsed from the
	 * 								Reader
	 * @throws FSMParseException	indicates a problem with the format of the
	 * 								Reader's content and the expected syntax
	 */
	public static FiniteStateMachine parseFSM(Reader r)
	throws FSMParseException, IOException{
		// initialise variables
		reader = r;
		col = 0;
		definedStateNames = new TreeSet<String>();
		line = 0;
		cr = false;
		result = new FiniteStateMachine();
		// read the first char
		read();
		// Each pass handles one line, which holds one state definition.
		while (ch != EOS) {
			// skip the blanks at the start of the line
			if (isBlank()) {
				skipBlanks();
			}
			// we've reached the end of the Reader
			if (ch == EOS) {
				break;
			}
			// skip blank lines
			if (ch == EOL) {
				read();
				continue;
			}
			// if the line isn't blank then we expect a symbol to read
			String name = readIdentifier();
			// register the state, then skip any blanks after the symbol
			currentState = checkAndAddState(name);
			if (isBlank()) {
				skipBlanks();
			}
			if (ch == EOS) {
				break;
			}
			if (ch == EOL) {
				// a state name alone on a line defines the state without
				// any transitions
				read();
				// and we continue with the next line.
				continue;
			}
			// After a state name and blanks, only '=' or the end of the line or stream may follow.
			if (ch != '=') {
				throw new FSMParseException("expected a '=', got a '" + (char)ch + "'", line, col);
			}
			// skip the blanks after the '='
			read();
			if (isBlank()) {
				skipBlanks();
			}
			// check for errors at this stage
			if (ch == EOS) {
				throw new FSMParseException("unexpected end of stream reached", line, col);
			}
			if (ch == EOL) {
				throw new FSMParseException("unexpected end of line reached", line, col);
			}
			
			// One or more transitions separated by '+', each starting again from currentState.
			boolean readAgain = false;
			do {
				// try to skip any extra blanks before calling the method,
				// although the method will skip them itself it is preferred to
				// do so near the top level of a parse run.
				skipBlanks();
				topLevelReadTransition(currentState);
				skipBlanks();
				if (ch == NEW_TRANSITION_SYMBOL) {
					readAgain = true;
					read();
				}
				else {
					readAgain = false;
				}
			}
			while (readAgain);
			
			// Anything else left on the line after the last transition is an error.
			if (ch != EOL && ch != EOS) {
				throw new FSMParseException("Expected '"
						+ NEW_TRANSITION_SYMBOL + "' or end of line",
						line, col);
			}
			read();
		}
		return finish();
	}

	/**
	 * Reads through a single seqence of transition terms separated by dots.
	 * @param baseState		the state to start the entire sequence of terms
	 * 						from - the sequence will terminate in a named state.
	 * @throws FSMParseException	indicates a problem with the format of the
	 * 							Reader's contents and the expected syntax
	 * @throws IOException			indicates a problem reading from the Reader
	 * 								or parsing its contents.
	 */
	private static void topLevelReadTransition(State baseState)
	throws FSMParseException, IOException {
		State currentBaseState = baseState;
		// Holds the (state, symbol) pairs whose target is not known yet. They get wired to the
		// next anonymous state or to the closing state name.
		ArrayList<StateAndSymbol> leaves = null;
		do {
			// Each further term starts at a fresh anonymous state that every leaf of the previous
			// term points to. For example, A = a.(b+c).d.B gives A-a->N1, N1-b->N2, N1-c->N2 and
			// N2-d->B.
			if (leaves != null) {
				State anonState = result.createAnonymousState();
				for (StateAndSymbol leaf : leaves) {
					leaf.state.addTransition(leaf.symbol, anonState);
				}
				currentBaseState = anonState;
			}
			if (ch == '(') {
				leaves = recReadTransition(currentBaseState);
			}
			else if (Character.isLowerCase(ch)) {
				String ident = readIdentifier();
				leaves = new ArrayList<StateAndSymbol>();
				leaves.add(new StateAndSymbol(ident, currentBaseState));
			}
			else {
				throw new FSMParseException("Unexpected character " + (char)ch
						+ " transition term expected",
						line, col);
			}
			skipBlanks();
			// At top level every term must be followed by '.', because the transition has to end
			// in a state name.
			if (ch == TRANSITION_SYMBOL) {
				read();
			}
			else
			{
				throw new FSMParseException("Unexpected character '" + (char)ch
						+ "', '" + TRANSITION_SYMBOL + "' expected ",
						line, col);
			}
			skipBlanks();
		}
		while (Character.isLowerCase(ch) || ch == '(');
		// After the last '.', only a state name may follow, so "A = a." followed by end of line
		// fails here.
		if (!isIdentChar() || Character.isLowerCase(ch)) {
			throw new FSMParseException("Unexpected character '" + (char)ch + "'"
					+ ", expected a state name with uppercase letter",
					line, col);
		}
		
		String ident = readIdentifier();
		// A target may be named before its own definition line. It is then created as NORMAL_STATE
		// and retyped when its line is reached.
		State succState = getOrCreateState(ident, false, false, false);
		for (StateAndSymbol leaf : leaves) {
			leaf.state.addTransition(leaf.symbol, succState);
		}
	}
	
	/**
	 * Reads through a single set of transition sequences separated by '+'
	 * operators. Used to handle the brackets in the transition terms.
	 * 
	 * @param baseState	The state from which the entire sequence of terms
	 * 					should be added to.
	 * @return			A list of the transitions which should lead into a
	 * 					state at the end of a sequence containing this set
	 * 					of sequences of transitions.
	 * @throws IOException			indicates a problem reading from the
	 * 								Reader
	 * @throws FSMParseException	indicates a problem with parsing the contents
	 * 								of the Reader
	 */
	private static ArrayList<StateAndSymbol> recReadTransition(
			State baseState)
	throws IOException, FSMParseException {
		// The first read() in the loop consumes this '(', and each later pass consumes a '+'.
		assert ch == '(';
		
		ArrayList<StateAndSymbol> allTermsLeaves = new ArrayList<StateAndSymbol>();
		do {
			read();
			skipBlanks();
			ArrayList<StateAndSymbol> thisTermLeaves = null;
			// Every alternative restarts from baseState, so (a+b) gives two transitions out of the
			// same state.
			State currentBaseState = baseState;
			boolean readAnotherSequence;
			do {
				if (thisTermLeaves != null) {
					State anonState = result.createAnonymousState();
					for (StateAndSymbol leaf : thisTermLeaves){
						leaf.state.addTransition(leaf.symbol, anonState);
					}
					currentBaseState = anonState;
				}
				// reset to false by default
				readAnotherSequence = false;
				
				if (ch == '(') {
					thisTermLeaves = recReadTransition(currentBaseState);
				}
				else if (Character.isLowerCase(ch)) {
					String ident = readIdentifier();
					thisTermLeaves = new ArrayList<StateAndSymbol>();
					thisTermLeaves.add(new StateAndSymbol(ident, currentBaseState));
				}
				else {
					throw new FSMParseException("Unexpected character " + (char)ch
							+ " transition term expected",
							line, col);
				}
				skipBlanks();
				// A '.' chains terms through anonymous states as at top level. It must be followed
				// by another term, since the loop then demands '(' or a lower-case letter.
				if (ch == TRANSITION_SYMBOL) {
					read();
					skipBlanks();
					readAnotherSequence = true;
				}
			}
			while (readAnotherSequence);
			// The leaves of all alternatives are merged, so the caller points all of them at the
			// same successor.
			allTermsLeaves.addAll(thisTermLeaves);
		}
		while (ch == NEW_TRANSITION_SYMBOL);
		// Once the alternatives end, only ')' may follow.
		if (ch != ')') {
			throw new FSMParseException("Missing a closing bracket",
					line, col);
		}
		read();
		return allTermsLeaves;
	}

	/**
	 * Class used to store result from previous recursive call in give
	 * recursive call
	 *
	 */
	private static class StateAndSymbol {
		public String symbol;
		public State state;
		
		public StateAndSymbol(String symbol, State state) {
			this.symbol = symbol;
			this.state = state;
		}
		
		@Override
		public String toString() {
			// The capacity covers the symbol, the name and the three characters '(', '.' and ')',
			// as in "(S.a)".
			StringBuffer name = new StringBuffer(symbol.length() + state.getName().length() + 3);
			return name.append('(').append(state.getName()).append(".").append(symbol).append(')').toString();
		}
		
	}

	/**
	 * Closes the reader object and returns the last finite state machine which
	 * was read.
	 * @return	The last finite state machine parsed from the Reader's text.
	 * @throws IOException	Indicates a problem with closing the Reader.
	 */
	private static FiniteStateMachine finish() throws IOException {
		// The statics are reset so that a following parse starts clean. The reader is closed here,
		// so callers get it back closed after a successful parse.
		FiniteStateMachine res = result;
		reader.close();
		reader = null;
		ch = 0;
		line = 0;
		col = 0;
		currentState = null;
		definedStateNames = null;
		result = null;
		return res;
	}

	/** 
	 * Checks the given name to see if the initial and/or final symbols have
	 * been specified as part of the name and if so adds the appropriate state
	 * to the finite state machine. The state is returned.
	 * @param name	The String from which the state name is derived.
	 * @throws FSMParseException	Indicates a problem with the format of the
	 * 								Reader's contents.
	 */
	private static State checkAndAddState(String name)
	throws FSMParseException {
		if (name.length() == 0) {
			throw new FSMParseException("Name of state expected",
					line, col);
		}
		int nameStartIndex = 0;
		boolean initialState = false;
		boolean finalState = false;
		// "ifS0" and "fiS0" both give S0 as an initial and final state, and "iA" gives an initial
		// state A. A name such as "i" or "if" leaves nothing and is rejected below. "ib" leaves
		// "b", which is rejected for its lower-case start.
		if (name.charAt(0) == 'i') {
			nameStartIndex = 1;
			initialState = true;
			if (name.length() > 1 && name.charAt(1) == 'f') {
				finalState = true;
				nameStartIndex = 2;
			}
		}
		else if (name.charAt(0) == 'f') {
			nameStartIndex = 1;
			finalState = true;
			if (name.length() > 1 && name.charAt(1) == 'i') {
				initialState = true;
				nameStartIndex = 2;
			}
		}
		name = name.substring(nameStartIndex);
		if (name.length() == 0) {
			throw new FSMParseException("Name of state expected",
					line, col);
		}
		if (Character.isLowerCase(name.charAt(0))) {
			throw new FSMParseException("State names may not begin with " +
					"lower-case letters: " + name, line, col);
		}
		return getOrCreateState(name, true, initialState, finalState);
	}
	
	/**
	 * Returns the state in the finite state machine with the given name, if it
	 * does not exist already it is created with appropriate state type based
	 * on the next two parameters.
	 * @param name	The name of the state to search for or create
	 * @param definition	Determines if this state is being defined or not.
	 * 						This is used to check against redefinitions.
	 * @param initialState	If the state is to be created then indicates
	 * 						whether or not it is an initial state.
	 * @param finalState	If the state is to be created then indicates
	 * 						whether or not it is a final state.
	 * @return	The search-for or newly created state.
	 * @throws FSMParseException	Indicates an attempt to redefine a state.
	 */
	private static State getOrCreateState(String name, boolean definition,
			boolean initialState, boolean finalState)
	throws FSMParseException {
		State s = result.getState(name);
		// A name may be defined only once. Being used as a transition target first does not count
		// as a definition.
		if (definition) {
			if (definedStateNames.contains(name)) {
				throw new FSMParseException("Redefinition of state "
						+ name, line, col);
			}
			definedStateNames.add(name);
			StateType type;
			if (initialState && finalState) {
				type = StateType.INITIAL_FINAL_STATE;
			}
			else if (initialState) {
				type = StateType.INITIAL_STATE;
			}
			else if (finalState) {
				type = StateType.FINAL_STATE;
			}
			else {
				type = StateType.NORMAL_STATE;
			}
			// The state already exists from a forward reference, so only its type changes and its
			// transitions are kept.
			if (s != null) {
				result.setType(s, type);
			}
			else {
				s = result.createState(name, type);
			}
		}
		else {
			if (s == null) {
				s = result.createState(name, StateType.NORMAL_STATE);
			}
		}
		return s;
	}


	/**
	 * Reads an identifier of the current finite state machine.
	 * @return		The name of the identifier read.
	 * @throws IOException			Indicates a problem with reading from the 
	 * 								Reader.
	 * @throws FSMParseException	Indicates a problem with parsing the 
	 * 								contents of the Reader.
	 */
	private static String readIdentifier()
	throws IOException, FSMParseException {
		if (!isIdentChar()) {
			throw new FSMParseException("unexpected character '" + (char)ch
					+ "', expected identifier", line, col);
		}
		StringBuffer b = new StringBuffer();
		do {
			b.append((char)ch);
			read();
		}
		while (isIdentChar());
		return b.toString();
	}


	/**
	 * Reads until a char other than a space or a tab is encountered.
	 * @throws IOException	Indicates a problem with reading from the Reader.
	 */
	private static void skipBlanks() throws IOException {
		while (isBlank()) {
			read();
		}
	}

	/**
	 * Determines if the current character is a blank or not.
	 * @return		True if current char is blank and false otherwise.
	 */
	private static boolean isBlank() {
		if (ch == ' ' || ch == '\t') {
				return true;
		}
		return false;
	}
	
	/**
	 * Determines whether or not the current character can be used in an
	 * identifier.
	 * @return	True if the current char can be used in an identifier.
	 */
	private static boolean isIdentChar() {
		// ',', '|', '{' and '}' are identifier characters, so "a,b" reads as one symbol, not two.
		if (Character.isLetterOrDigit(ch) || ch == '{' || ch == '}' || ch == '_'
			|| ch == ',' || ch == '|') {
			return true;
		}
		return false;
	}

	/**
	 * Reads a new char into the ch variable.
	 * @throws IOException	Indicates an error reading from the Reader object.
	 */
	private static void read() throws IOException {
		try {
			ch = reader.read();
			// The end of the stream leaves col unchanged, so an error at the end points at the
			// last character read.
			if (ch != EOS) {
				col++;
			}
		}
		catch (IOException e) {
			throw new IOException("Error encountered trying to read stream: " +
					e.getMessage());
		}
		// A '\r' is turned into EOL, so the rest of the parser only checks for '\n'; the '\n' of a
		// "\r\n" pair counts no second line. Resetting col makes the next character on the new line
		// column 1. The first line is reported as line 0.
		boolean crlf = cr && ch == EOL;
		cr = ch == '\r';
		if (ch == EOL || ch == '\r') {
			col = 0;
			if (!crlf)
				line++;
			ch = EOL;
		}
	}
	
}
