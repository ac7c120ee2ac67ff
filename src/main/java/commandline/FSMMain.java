/*
 * Runs a command-line calculator over finite state machines. main picks an operation from the
 * first argument (short or long name, case ignored) and reads each input machine through
 * readInputFSM from a pair of arguments: a type flag, then a filename or the stdin marker. It
 * calls the matching FiniteStateMachine operation and prints the result to stdout or writes it to
 * a trailing output file. The output mode is read from a system property and set statically on
 * FiniteStateMachine before any command runs; it governs the progress messages, the state-count
 * table and the timing line on stderr. Failures end the process with status 1 for syntax or IO
 * errors and 2 for parse errors.
 */
package commandline;

import core.FiniteStateMachine;

import gui.FSMViewer;

import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

import parser.FSMParseException;
import parser.FSMParser;

public class FSMMain {
	
	/**
	 * Given in place of a filename, this marker makes the machine be read from standard input
	 * instead of a file.
	 */
	private static final String STDIN_INPUT = "!stdin";
	
	/**
	 * Type flags expected before every input source; with the LTS flag readInputFSM returns the
	 * result of makeAllStatesFinal on the parsed machine.
	 */
	private static final String ARG_LTS = "-lts";
	private static final String ARG_FSM = "-fsm"; 
	
	private static final String CMD_ACCEPTS = "acc";
	private static final String CMD_ACCEPTS_FULL = "accepts";
	private static final String CMD_VISUALIZE = "vis";
	private static final String CMD_VISUALIZE_FULL = "visualize";
	private static final String CMD_MINIMIZE = "min"; 
	private static final String CMD_MINIMIZE_FULL = "minimize";
	private static final String CMD_PRODUCT = "prod";
	private static final String CMD_PRODUCT_FULL = "product"; 
	private static final String CMD_PARALLEL = "par"; 
	private static final String CMD_PARALLEL_FULL = "parallel";
	private static final String CMD_POWER = "pow";
	private static final String CMD_POWER_FULL = "power"; 
	private static final String CMD_LINK = "lnk";
	private static final String CMD_LINK_FULL = "link";
	private static final String CMD_PARTIALORDER = "po";
	private static final String CMD_PARTIALORDER_FULL = "partialorder";
	private static final String CMD_PARTIALORDER_CHECKER = "poc"; 
	private static final String CMD_PARTIALORDER_CHECKER_FULL = "partialorderchecker";
	private static final String CMD_COMPLEMENT = "comp";
	private static final String CMD_COMPLEMENT_FULL = "complement";
	private static final String CMD_INVARIANT = "mkinv";
	private static final String CMD_INVARIANT_FULL= "makeinvariant";
	private static final String CMD_CHECK = "chk";
	private static final String CMD_CHECK_FULL = "check";

	
	private static final String CMD_HELP = "-h";
	private static final String CMD_HELP_FULL = "--help";
	
	private static final String OUTPUT_NORMAL = "normal";
	private static final String OUTPUT_OFF = "off";
	private static final String OUTPUT_VERBOSE = "verbose";
	
	/**
	 * Holds the machine parsed from stdin, because the stream can be consumed only once; a later
	 * "!stdin" argument gets this same object back.
	 */
	private static FiniteStateMachine stdIn = null;
	
	/**
	 * Arguments are laid out as the command at index 0, then type/source pairs from index 1, then
	 * for most commands an optional output filename at the end.
	 */
	public static void main(String[] args) {
		if (args.length == 0) {
			printUnknown();
			return;
		}
		
		// The mode comes from a JVM property such as -Doutput=verbose; an absent or unrecognized
		// value falls back to normal output.
		String outputMode = System.getProperty("output");
		// Taken before any input is parsed, so the reported time includes reading the inputs.
		long startTime = System.nanoTime();
		
		if (outputMode != null && !outputMode.equalsIgnoreCase(OUTPUT_NORMAL)) {
			if (outputMode.equalsIgnoreCase(OUTPUT_OFF)) {
				FiniteStateMachine.setOutputMode(FiniteStateMachine.OUTPUT_OFF);
			} else if (outputMode.equalsIgnoreCase(OUTPUT_VERBOSE)) {
				FiniteStateMachine.setOutputMode(FiniteStateMachine.OUTPUT_VERBOSE);
			} else {
				FiniteStateMachine.setOutputMode(FiniteStateMachine.OUTPUT_NORMAL);
			}
		} else {
			FiniteStateMachine.setOutputMode(FiniteStateMachine.OUTPUT_NORMAL);
		}
		
		if (args[0].equalsIgnoreCase(CMD_ACCEPTS) || args[0].equalsIgnoreCase(CMD_ACCEPTS_FULL)) {
			
			// With exactly three arguments the symbol array is empty, so acceptance of the empty
			// input is tested.
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			FiniteStateMachine inpFSM = readInputFSM(1,args);
			// Every argument from index 3 on is one input symbol; for "acc -fsm test.fsm a b a"
			// the length is 6 and the symbols are a, b, a.
			String[] inputSymbols = new String[args.length - 3];
			
			for (int i = 0; i< inputSymbols.length;i++) {
				inputSymbols[i] = args[i+3]; }

			System.out.println(inpFSM.accepts(inputSymbols));


		} else if (args[0].equalsIgnoreCase(CMD_LINK) || args[0].equalsIgnoreCase(CMD_LINK_FULL)) {
			// At least one original/new symbol pair is needed after command, type and file, giving
			// a minimum of five arguments.
			if (args.length < 5) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM = readInputFSM(1, args);
			
			// an even argument count means the last argument is the output file
			String[] linkings ;
			// Command, type and file take three slots and the symbol pairs an even number, so an
			// even length means a trailing output file. For "lnk -fsm a.fsm x y out.fsm" (length
			// 6) the linkings are args[3..4] and the result goes to out.fsm; with length 5 the
			// same two symbols are used and the result is printed. Either branch leaves an even
			// number of linkings.
			if ((args.length & 1) == 0) {
				linkings = new String[args.length-4]; 
				System.arraycopy(args, 3, linkings, 0, linkings.length);
			} else {
				linkings = new String[args.length-3]; 
				System.arraycopy(args, 3, linkings, 0, linkings.length);
			}
			
			FiniteStateMachine result = inpFSM.link(linkings);
			
			if ((args.length & 1) == 1) {
				System.out.print(result.toString());
			} else {
				writeResult(result, args[args.length-1]);
			}
			
		} else if (args[0].equalsIgnoreCase(CMD_VISUALIZE) || args[0].equalsIgnoreCase(CMD_VISUALIZE_FULL)) {
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM = readInputFSM(1, args);
			
			// The name given in args[2] is passed to the viewer as well as the parsed machine.
			try {
				new FSMViewer(inpFSM, args[2]);
			} catch (NoClassDefFoundError e) {
				System.err.println("Some class definitions could not be found. Please make sure the JGraph library is on the classpath (www.jgraph.com). \nThe following error was encountered: \n" + e.getMessage());
				System.exit(1);
			}
			
		} else if (args[0].equalsIgnoreCase(CMD_MINIMIZE) || args[0].equalsIgnoreCase(CMD_MINIMIZE_FULL)) {
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM = readInputFSM(1, args);
			
			FiniteStateMachine result = inpFSM.minimize();
			// Only args[3] is treated as the output file; any further arguments are ignored.
			if (args.length <= 3)
				System.out.print(result.toString());
			else
				writeResult(result, args[3]);
			// The table goes to stderr, so stdout holds nothing but the machine text when no
			// output file is given.
			printComparision(result, inpFSM);
		} else if (args[0].equalsIgnoreCase(CMD_POWER) || args[0].equalsIgnoreCase(CMD_POWER_FULL)) {
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM = readInputFSM(1, args);
			
			FiniteStateMachine result = inpFSM.power();
			if (args.length <= 3)
				System.out.print(result.toString());
			else
				writeResult(result, args[3]);
			printComparision(result, inpFSM);
		} else if (args[0].equalsIgnoreCase(CMD_PRODUCT) || args[0].equalsIgnoreCase(CMD_PRODUCT_FULL)) {
			// The two machines come from the pairs at indices 1–2 and 3–4; args[5] is the optional
			// output file.
			if (args.length < 5) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM1 = readInputFSM(1, args);
			FiniteStateMachine inpFSM2 = readInputFSM(3, args);
			
			FiniteStateMachine result = inpFSM1.product(inpFSM2);
			if (args.length <= 5)
				System.out.print(result.toString());
			else
				writeResult(result, args[5]);
			printComparision(result, inpFSM1, inpFSM2);
		} else if (args[0].equalsIgnoreCase(CMD_PARALLEL) || args[0].equalsIgnoreCase(CMD_PARALLEL_FULL)) {
			if (args.length < 5) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM1 = readInputFSM(1, args); 
			FiniteStateMachine inpFSM2 = readInputFSM(3, args);
			
			FiniteStateMachine result = inpFSM1.parallel(inpFSM2);
			if (args.length <= 5)
				System.out.print(result.toString());
			else
				writeResult(result, args[5]);
			printComparision(result, inpFSM1, inpFSM2);
		} else if (args[0].equalsIgnoreCase(CMD_COMPLEMENT) || args[0].equalsIgnoreCase(CMD_COMPLEMENT_FULL)) {
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			FiniteStateMachine inpFSM = readInputFSM(1, args);
			
			FiniteStateMachine result = inpFSM.complementLanguage();
			if (args.length <= 3)
				System.out.print(result.toString());
			else
				writeResult(result, args[3]);
			printComparision(result, inpFSM);
		} else if (args[0].equalsIgnoreCase(CMD_PARTIALORDER) || args[0].equalsIgnoreCase(CMD_PARTIALORDER_FULL)) {
			if (args.length < 5) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			// Each input takes two slots after the command, so (length-1)/2 counts them. For "po
			// -fsm a -lts b out" (length 6) there are two inputs at indices 1 and 3, and the even
			// length makes args[5] the output file.
			FiniteStateMachine[] inputs = new FiniteStateMachine[(args.length-1)/2];
			
			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = readInputFSM(2*i+1, args);
				
			}

			
			// A null checker asks for the reduction over the inputs alone; the checker command
			// below passes a real one.
			FiniteStateMachine result = FiniteStateMachine.partialOrderReduction(null, inputs);
			if ((args.length & 1) == 0)
				writeResult(result, args[args.length-1]);
			else
				System.out.println(result.toString());
			printComparision(result, inputs);
		} else if (args[0].equalsIgnoreCase(CMD_PARTIALORDER_CHECKER) || args[0].equalsIgnoreCase(CMD_PARTIALORDER_CHECKER_FULL)) {
			if (args.length < 6) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			// The checker occupies indices 1–2 and the inputs start at index 3. Length 7 gives two
			// inputs and an odd length, so the result is printed; length 8 gives two inputs with
			// args[7] as the output file.
			FiniteStateMachine[] inputs = new FiniteStateMachine[(args.length-3)/2];
			
			FiniteStateMachine checker = readInputFSM(1, args);
			
			for (int i = 0; i < inputs.length; i++) {
				inputs[i] = readInputFSM(2*i+3, args);
			}

			FiniteStateMachine result = FiniteStateMachine.partialOrderReduction(checker, inputs);
			if ((args.length & 1) == 0)
				writeResult(result, args[args.length-1]);
			else
				System.out.println(result.toString());
			
			// The checker is placed first, so the table shows it as in0 and the reduced inputs as
			// in1 onward.
			FiniteStateMachine[] inputsWithChecker = new FiniteStateMachine[inputs.length+1];
			System.arraycopy(inputs, 0, inputsWithChecker, 1, inputs.length);
			inputsWithChecker[0] = checker;
				
			printComparision(result, inputsWithChecker);
		} else if (args[0].equalsIgnoreCase(CMD_INVARIANT) || args[0].equalsIgnoreCase(CMD_INVARIANT_FULL)) {
			if (args.length < 4) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			
			// Same layout as the checker command: checker at 1–2, inputs from index 3, and an even
			// length means the last argument is the output file.
			FiniteStateMachine[] inputs = new FiniteStateMachine[(args.length-3)/2];
			FiniteStateMachine checker = readInputFSM(1,args);
			
			for (int i = 0; i<inputs.length;i++)
				inputs[i] = readInputFSM(2*i+3,args);
			
			// No comparison table is printed for this command.
			FiniteStateMachine result = checker.makeInvariantTo(inputs);
			if ((args.length & 1) == 0)
				writeResult(result, args[args.length-1]);
			else
				System.out.println(result.toString());
		} else if (args[0].equalsIgnoreCase(CMD_CHECK) || args[0].equalsIgnoreCase(CMD_CHECK_FULL)) {
			if (args.length < 3) {
				System.err.println("syntax error, see usage");
				System.exit(1);
			}
			FiniteStateMachine fsm = readInputFSM(1,args);
			// Prints true or false for whether a final state can be reached.
			System.out.println(fsm.hasReachableFinalState());
		} else if (args[0].equalsIgnoreCase(CMD_HELP) || args[0].equalsIgnoreCase(CMD_HELP_FULL)) {
			// Help and unknown commands exit with status 0 here, so the timing line below is not
			// printed for them.
			printUsage();
			System.exit(0);
		} else {
			printUnknown();
			System.exit(0);
		}
		// The nanosecond difference divided by 10^9 gives seconds; for example 1,500,000,000 ns
		// prints as 1.5.
		if (FiniteStateMachine.getOutputMode() != FiniteStateMachine.OUTPUT_OFF)
			System.err.println("finished after " + ((System.nanoTime()-startTime)/(1000.0*1000000)) + " seconds");
	}

	private static void printUnknown() {
		System.err.println("Unknown command, call with -h or --help for help");
	}
	
	private static void printUsage() {
		System.out.println("Usage: ");
		System.out.println("java -jar fsmcalc.jar <operation>");
		System.out.println("operations:");
		System.out.println("  (" + CMD_ACCEPTS + "|" + CMD_ACCEPTS_FULL + ") <type> <inputfile> {<input> }\n");
		System.out.println("  (" + CMD_VISUALIZE + "|" + CMD_VISUALIZE_FULL + ") <type> <inputfile>\n");
		System.out.println("  (" + CMD_MINIMIZE + "|" + CMD_MINIMIZE_FULL + ") <type> <inputfile> [<outputfile>]\n");
		System.out.println("  (" + CMD_POWER + "|" + CMD_POWER_FULL + ") <type> <inputfile> [<outputfile>]\n");
		System.out.println("  (" + CMD_PRODUCT + "|" + CMD_PRODUCT_FULL + ") <type> <inputfile1> <type> <inputfile2> [<outputfile>]\n");
		System.out.println("  (" + CMD_PARALLEL + "|" + CMD_PARALLEL_FULL + ") <type> <inputfile1> <type> <inputfile2> [<outputfile>]\n");
		System.out.println("  (" + CMD_COMPLEMENT + "|" + CMD_COMPLEMENT_FULL + ") <type> <inputfile> [<outputfile>]\n");
		System.out.println("  (" + CMD_LINK + "|" + CMD_LINK_FULL + ") <type> <inputfile> <origsymbol>\n  <newsymbol> {<origsymbol> <newsymbol>} [<outputfile>]\n");
		System.out.println("  (" + CMD_PARTIALORDER + "|" + CMD_PARTIALORDER_FULL + ") <type> <inputfile> <type> <inputfile>\n  {<type> <inputfile> } [<outputfile>]\n");
		System.out.println("  (" + CMD_PARTIALORDER_CHECKER + "|" + CMD_PARTIALORDER_CHECKER_FULL + ") <checkertype> <checkerfile> <type> <inputfile>\n  <type> <inputfile> {<type> <inputfile> } [<outputfile>]\n");
		System.out.println("  (" + CMD_INVARIANT + "|" + CMD_INVARIANT_FULL + ") <checkertype> <checkerfile> <type> <inputfile>\n  {<type> <inputfile> } [<outputfile>]\n");
		System.out.println("  (" + CMD_CHECK + "|" + CMD_CHECK_FULL + ") <type> <inputfile>\n");
		System.out.println("\n<type> and <checkertype> are either \"" + ARG_FSM + "\" or \"" + ARG_LTS + "\"");
		System.out.println("<inputfile> and <checkerfile> are either <filename> or \"" + STDIN_INPUT + "\"");
		System.out.println("Examples:\n  java -jar fsmcalc.jar poc -fsm checker.fsm -lts !stdin -lts in1.lts\n  java -jar fsmcalc.jar acc -fsm test.fsm a b a k u s");
		
	}

	/**
	 * Reads the machine described by args[argsindex] (type flag) and args[argsindex+1] (filename
	 * or stdin marker), exiting the process when either is missing or malformed.
	 */
	private static FiniteStateMachine readInputFSM(int argsindex, String[] args) {
		boolean lts;
		if (args[argsindex].equalsIgnoreCase(ARG_LTS))
			lts = true;
		else if (args[argsindex].equalsIgnoreCase(ARG_FSM))
			lts = false;
		else {
			System.err.println("expected \"" + ARG_LTS + "\" or \"" + ARG_FSM + "\"");
			System.exit(1);
			// System.exit does not return; this line only satisfies the compiler's need for a
			// return value.
			return null;
		}
		
		if (argsindex+1 >= args.length) {
			System.err.println("expected filename");
			System.exit(1);
		}
		
		FiniteStateMachine fsm;
		
		if (args[argsindex+1].equals(STDIN_INPUT))
			fsm = readFromStdIn();
		else
			fsm = readInputFSM(args[argsindex+1]);
		
		// A machine with no initial states only triggers a warning; processing continues with it.
		if (fsm.getInitialStates().size() == 0) {
			System.err.println("WARNING: fsm read from " + args[argsindex+1] + " contains no initial states");
		}
		
		if (lts) 
			return fsm.makeAllStatesFinal();
		return fsm;
	}
	
	/**
	 * Parses stdin on the first call and returns the cached machine on every later call, so
	 * several arguments can name "!stdin" without rereading it.
	 */
	private static FiniteStateMachine readFromStdIn() {
		if (stdIn != null) return stdIn;
		
		try {
			// The prompt is shown on stderr so that stdout carries only results.
			if (FiniteStateMachine.getOutputMode() != FiniteStateMachine.OUTPUT_OFF)
				System.err.println("reading from stdin...");
			stdIn = FSMParser.parseFSM(new InputStreamReader(System.in));
		} catch (IOException e) {
			System.err.println("IO error ocurred while trying to read stdin: ");
			System.err.println(e.getMessage());
			System.exit(1);
		} catch (FSMParseException e) {
			System.err.println("parse error ocurred while reading stdin: " );
			System.err.println(e.getMessage());
			System.exit(2);
		}
		return stdIn;
	}

	/**
	 * Parses the named file; IO failures exit with status 1 and parse failures with status 2,
	 * matching the stdin reader.
	 */
	private static FiniteStateMachine readInputFSM(String filename) {
		// The null start only satisfies definite assignment; on failure System.exit ends the
		// process before the return.
		FiniteStateMachine fsm = null;
		try {
			fsm = FSMParser.readFSM(filename);
		} catch (IOException e) {
			System.err.println("IO error ocurred while trying to read file \"" + filename + "\":");
			System.err.println(e.getMessage());
			System.exit(1);
		} catch (FSMParseException e) {
			System.err.println("parse error ocurred in file \"" + filename + "\":" );
			System.err.println(e.getMessage());
			System.exit(2);
		}
		return fsm;
	}
	
	/**
	 * Writes the same text that would otherwise go to stdout, replacing any existing content of
	 * the file.
	 */
	private static void writeResult(FiniteStateMachine fsm, String filename) {
		if (FiniteStateMachine.getOutputMode() != FiniteStateMachine.OUTPUT_OFF)
			System.err.println("writing result to file " + filename);
		try {
			FileWriter fw = new FileWriter(filename);
			fw.write(fsm.toString());
			fw.close();
		} catch (IOException e) {
			System.err.println("IO error ocurred while trying to write to result file \"" + filename + "\":");
			System.err.println(e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * Prints a tab-separated table on stderr, one column for the result and one per original (in0,
	 * in1, …), with rows for the counts of states, initial states and final states. For a product
	 * the columns are result, in0 and in1. Nothing is printed when output is off.
	 */
	private static void printComparision(FiniteStateMachine result, 
			FiniteStateMachine ... original) {
		if (FiniteStateMachine.getOutputMode() == FiniteStateMachine.OUTPUT_OFF)
			return;
		System.err.print("         \tresult");
		for (int i = 0; i< original.length;i++)
			System.err.print("\tin" + i);
		System.err.println();
		System.err.print("states:  \t" + result.getStates().size());
		for (FiniteStateMachine fsm : original)
			System.err.print("\t" + fsm.getStates().size());
		System.err.println();
		System.err.print("initial:\t" + result.getInitialStates().size());
		for (FiniteStateMachine fsm : original)
			System.err.print("\t" + fsm.getInitialStates().size());
		System.err.println();
		System.err.print("final:   \t" + result.getFinalStates().size());
		for (FiniteStateMachine fsm : original)
			System.err.print("\t" + fsm.getFinalStates().size());
		System.err.println();
	}

}
