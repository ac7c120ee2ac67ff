/*
 * Drives the command-line front end end to end: each test writes machine descriptions into a
 * temporary folder with file, passes their paths to FSMMain.main and checks what is printed. There
 * are two runners. run calls main inside this JVM with System.out and System.err swapped for
 * in-memory buffers. fork starts a child JVM on the same class path, for cases that feed stdin or
 * whose exit code is asserted. Verdicts and machines are compared on stdout, while traces,
 * statistics and error messages are matched on stderr.
 */
package commandline;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line jobs, run through FSMMain.main with real arguments on machine files written
 * to a temporary folder.
 */
class FSMMainTest {

	/**
	 * JUnit fills this field with a temporary directory before each test; both file and fork write
	 * into it.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes each given string as one line and returns the path as a string ready for use as an
	 * argument; reusing a name overwrites the earlier file.
	 */
	private String file(String name, String... lines) throws IOException {
		Path p = dir.resolve(name);
		Files.write(p, Arrays.asList(lines));
		return p.toString();
	}

	/** Runs main in this JVM; returns stdout and stderr. */
	private static String[] run(String... args) {
		// The original streams are kept so the finally block can restore them even when main
		// throws; otherwise later output would land in these buffers.
		PrintStream out = System.out, err = System.err;
		ByteArrayOutputStream o = new ByteArrayOutputStream(), e = new ByteArrayOutputStream();
		// Both buffers are read only after main returns, so they hold everything main printed.
		System.setOut(new PrintStream(o, true));
		System.setErr(new PrintStream(e, true));
		try {
			FSMMain.main(args);
		} finally {
			System.setOut(out);
			System.setErr(err);
		}
		return new String[] {o.toString(), e.toString()};
	}

	/**
	 * Exit code, stdout and stderr of one child run.
	 */
	private record Result(int code, String out, String err) {}

	/** Runs main in a child JVM, for the paths that end in System.exit or read stdin. */
	private Result fork(String stdin, String... args) throws Exception {
		// The child uses the same java binary and class path as the test, so it sees the compiled
		// FSMMain and the same libraries; the test arguments are appended after the class name.
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-cp", System.getProperty("java.class.path"), "commandline.FSMMain"));
		cmd.addAll(Arrays.asList(args));
		// stderr goes to a file rather than a pipe, so it never has to be drained while stdout is
		// being read.
		File err = dir.resolve("stderr.txt").toFile();
		Process p = new ProcessBuilder(cmd).redirectError(err).start();
		// Closing the stream sends end-of-file, so a child reading stdin to the end can finish; an
		// empty string gives an immediate end-of-file.
		try (OutputStream in = p.getOutputStream()) {
			in.write(stdin.getBytes());
		}
		// stdout is read to the end before waitFor, so the child cannot stall on a full pipe.
		String out = new String(p.getInputStream().readAllBytes());
		// The error file is read only after waitFor returns, once the child has exited.
		return new Result(p.waitFor(), out, Files.readString(err.toPath()));
	}

	@Test
	void acceptsFollowsANondeterministicMachineWithSeveralInitialStates() throws IOException {
		// A and C are both initial and A has two a-successors; for "a a b" the stderr trace shows
		// one accepting path, A, A, B, D.
		String f = file("nd.fsm", "iA = a.A + a.B", "iC = b.C", "fB = b.D", "fD");
		String[] r = run("acc", "-fsm", f, "a", "a", "b");
		assertEquals("true\n", r[0]);
		assertTrue(r[1].startsWith("trace:\n-> A\na -> A\na -> B\nb -> D\n"), r[1]);
		// "b a" is rejected: A has no b move, and C loops on b but has no a move.
		assertEquals("false\n", run("accepts", "-fsm", f, "b", "a")[0]);
		// Empty input is rejected because neither initial state, A or C, is final.
		assertEquals("false\n", run("acc", "-fsm", f)[0]);
	}

	@Test
	void minimizeMergesIndistinguishableStates() throws IOException {
		// B and D have the same successors on both symbols and neither is final, so D merges into
		// B; the statistics line reports the counts 3 and 4.
		String f = file("ab.fsm", "iA = a.B + b.A", "B = a.D + b.C", "fC = a.B + b.A", "D = a.D + b.C");
		String[] r = run("min", "-fsm", f);
		assertEquals("iA = a.B + b.A \nB = a.B + b.C \nfC = a.B + b.A \n", r[0]);
		assertTrue(r[1].contains("states:  \t3\t4\n"), r[1]);
	}

	@Test
	void minimizeHandsTheInitialFlagToTheMergedState() throws IOException {
		// A and B both go to C on a and neither is final; the merged state is named A but keeps
		// B's initial flag.
		String f = file("m.fsm", "A = a.C", "iB = a.C", "fC = a.C");
		assertEquals("iA = a.C \nfC = a.C \n", run("min", "-fsm", f)[0]);
	}

	@Test
	void minimizeMergesThreeIndistinguishableStatesIntoOne() throws IOException {
		// All three states are final and each only moves on a into another of them, so they
		// collapse into one initial, final state with an a-loop.
		String f = file("m.fsm", "ifA = a.F", "fB = a.A", "fF = a.B");
		assertEquals("ifA = a.A \n", run("minimize", "-fsm", f)[0]);
	}

	@Test
	void minimizeBuildsThePowerMachineFirstWhenNotDeterministic() throws IOException {
		// Compared with the pow output, the empty set disappears: {C} and {} are both non-final
		// and loop into that pair, so {} merges into {C}.
		String f = file("nd.fsm", "iA = a.A + a.B", "iC = b.C", "fB = b.D", "fD");
		assertEquals("f{A,B} = a.{A,B} + b.{D} \ni{A,C} = a.{A,B} + b.{C} \n"
				+ "{C} = a.{C} + b.{C} \nf{D} = a.{C} + b.{C} \n", run("min", "-fsm", f)[0]);
	}

	@Test
	void powerBuildsACompleteDeterministicMachineOfStateSets() throws IOException {
		// The start set {A,C} gathers both initial states; a set is final when it holds a final
		// state, as {A,B} holds B; {} is the sink that makes the machine complete.
		String f = file("nd.fsm", "iA = a.A + a.B", "iC = b.C", "fB = b.D", "fD");
		assertEquals("f{A,B} = a.{A,B} + b.{D} \ni{A,C} = a.{A,B} + b.{C} \n{C} = a.{} + b.{C} \n"
				+ "f{D} = a.{} + b.{} \n{} = a.{} + b.{} \n", run("pow", "-fsm", f)[0]);
	}

	@Test
	void productIntersects() throws IOException {
		// Pairs move only on symbols both components accept, and only {B,Y}, where both parts are
		// final, is final.
		String f1 = file("p1.fsm", "iA = a.B + b.A", "fB = a.B");
		String f2 = file("p2.fsm", "iX = a.Y + b.X", "fY = a.X + b.Y");
		assertEquals("i{A,X} = a.{B,Y} + b.{A,X} \n{B,X} = a.{B,Y} \nf{B,Y} = a.{B,X} \n",
				run("prod", "-fsm", f1, "-fsm", f2)[0]);
	}

	@Test
	void parallelSynchronisesOnSharedSymbols() throws IOException {
		// s occurs in both machines and moves both parts together, while a moves only the left
		// part and c only the right.
		String f1 = file("q1.fsm", "iA = a.B + s.A", "fB = s.B");
		String f2 = file("q2.fsm", "iX = s.Y + c.X", "fY = c.Y");
		assertEquals("i{A|X} = a.{B|X} + c.{A|X} + s.{A|Y} \n{A|Y} = a.{B|Y} + c.{A|Y} \n"
				+ "{B|X} = c.{B|X} + s.{B|Y} \nf{B|Y} = c.{B|Y} \n",
				run("parallel", "-fsm", f1, "-fsm", f2)[0]);
	}

	@Test
	void complementOfAnIncompleteMachine() throws IOException {
		// The machine is first made deterministic and complete, then its final flags are inverted:
		// {A} and the sink {} become final and {B} does not.
		String f = file("p1.fsm", "iA = a.B + b.A", "fB = a.B");
		assertEquals("if{A} = a.{B} + b.{A} \n{B} = a.{B} + b.{} \nf{} = a.{} + b.{} \n",
				run("comp", "-fsm", f)[0]);
	}

	@Test
	void complementOfACompleteDeterministicMachineWithTwoInitialStates() throws IOException {
		// The two initial states still yield one start set {A,B}, which is final because B is, so
		// its complement is not final.
		String f = file("m.fsm", "iA = a.A", "ifB = a.B");
		assertEquals("i{A,B} = a.{A,B} \n", run("complement", "-fsm", f)[0]);
	}

	@Test
	void linkRenamesSymbolsIntoTheOutputFile() throws IOException {
		String f = file("p1.fsm", "iA = a.B + b.A", "fB = a.B");
		// After the input file come old and new symbol pairs, then an output path; with a path
		// given, nothing goes to stdout.
		String out = dir.resolve("out.fsm").toString();
		assertEquals("", run("lnk", "-fsm", f, "a", "c", "b", "d", out)[0]);
		assertEquals("iA = c.B + d.A \nfB = c.B \n", Files.readString(Path.of(out)));
	}

	@Test
	void linkOntoASymbolInUseKeepsBothSuccessors() throws IOException {
		// Renaming a onto b keeps both of A's successors, so A ends up with two b-transitions.
		String f = file("p1.fsm", "iA = a.B + b.C", "fB", "fC = a.C");
		assertEquals("iA = b.B + b.C \nfB \nfC = b.C \n", run("lnk", "-fsm", f, "a", "b")[0]);
		assertEquals("iA = c.B + c.C \nfB \nfC = c.C \n", run("lnk", "-fsm", f, "a", "c", "b", "c")[0]);
	}

	@Test
	void partialOrderExpandsALocalStateOnlyByItsLocalSymbols() throws IOException {
		// b never leaves the second machine's first state and a the first's, yet {A|X} expands
		// only a and {B|X} only b; {B|Y}, where s is possible, expands every symbol. The output
		// ends with an empty line.
		String a = file("a.fsm", "iA = a.B", "B = s.C + x.A", "fC");
		String x = file("x.fsm", "iX = b.Y", "Y = s.Z + y.X", "fZ");
		assertEquals("i{A|X} = a.{B|X} \n{A|Y} = a.{B|Y} \n{B|X} = b.{B|Y} \n"
				+ "{B|Y} = s.{C|Z} + x.{A|Y} + y.{B|X} \nf{C|Z} \n\n", run("po", "-fsm", a, "-fsm", x)[0]);
	}

	@Test
	void partialOrderExpandsFullyWhenAPartialExpansionClosesACycle() throws IOException {
		// The only local move of {A|X}, x, loops back to {A|X} itself, so that state is expanded
		// fully and y is taken too.
		String a = file("loop.fsm", "ifA = x.A");
		String y = file("y.fsm", "iX = y.Y", "fY");
		assertEquals("i{A|X} = x.{A|X} + y.{A|Y} \nf{A|Y} = x.{A|Y} \n\n",
				run("partialorder", "-fsm", a, "-fsm", y)[0]);
	}

	@Test
	void partialOrderWithACheckerKeepsThePathToItsFinalState() throws IOException {
		// a is local to d.lts, but it moves the checker, so it is synchronised; the partial
		// expansions of {K,D|P} and {K,D|Q} point at each other and one must be expanded fully.
		String k = file("checker.fsm", "iK = a.L + c.K", "fL = a.L + c.L");
		String d = file("d.lts", "iD = a.D");
		String pq = file("pq.lts", "iP = c.Q", "iQ = c.P");
		// The statistics message asserted at the end is expected with this property set; it is
		// cleared in finally so later tests in this JVM run without it.
		System.setProperty("output", "verbose");
		String[] r;
		try {
			r = run("poc", "-fsm", k, "-lts", d, "-lts", pq);
		} finally {
			System.clearProperty("output");
		}
		// The checker and d.lts state names are joined by a comma and the pq.lts state follows
		// after a bar; states with the checker in L are final.
		assertEquals("i{K,D|P} = c.{K,D|Q} \ni{K,D|Q} = a.{L,D|Q} + c.{K,D|P} \n"
				+ "f{L,D|P} = a.{L,D|P} + c.{L,D|Q} \nf{L,D|Q} = c.{L,D|P} \n\n", r[0]);
		assertTrue(r[1].contains("1 local transition symbols cause the checker to change state"), r[1]);
	}

	@Test
	void makeInvariantAddsSelfLoopsForMissingSymbols() throws IOException {
		// Symbols of the other machines that a checker state lacks become self-loops: s on K, and
		// c and s on L.
		String k = file("checker.fsm", "iK = a.L + c.K", "fL = a.L");
		String d = file("d.lts", "iD = a.D + s.D");
		String q = file("q.fsm", "iX = s.Y + c.X", "fY");
		assertEquals("iK = a.L + c.K + s.K \nfL = a.L + c.L + s.L \n\n",
				run("mkinv", "-fsm", k, "-lts", d, "-fsm", q)[0]);
	}

	@Test
	void checkFindsAReachableFinalState() throws IOException {
		// C is final but no transition from A reaches it, and the same file gives false under -fsm
		// but true under -lts, with a trace starting at A.
		String f = file("un.fsm", "iA = a.B", "B = b.A", "fC = a.A");
		assertEquals("false\n", run("chk", "-fsm", f)[0]);
		String[] r = run("check", "-lts", f);
		assertEquals("true\n", r[0]);
		assertTrue(r[1].startsWith("trace:\n-> A\n"), r[1]);
	}

	@Test
	void helpPrintsTheUsageAndAnUnknownCommandSaysSo() throws Exception {
		// Help exits with 0 and prints the usage on stdout, while an unknown command prints
		// nothing there and names the problem on stderr.
		Result help = fork("", "--help");
		assertEquals(0, help.code());
		assertTrue(help.out().startsWith("Usage: \njava -jar fsmcalc.jar <operation>\n"), help.out());
		Result unknown = fork("", "frobnicate");
		assertEquals("", unknown.out());
		assertTrue(unknown.err().startsWith("Unknown command, call with -h or --help for help"), unknown.err());
	}

	@Test
	void stdinIsReadOnceAndUsedTwice() throws Exception {
		// Both arguments name "!stdin" while the input is sent only once; the product then pairs
		// each state with itself.
		Result r = fork("iA = a.B\nfB\n", "prod", "-fsm", "!stdin", "-lts", "!stdin");
		assertEquals(0, r.code());
		assertEquals("i{A,A} = a.{B,B} \nf{B,B} \n", r.out());
	}

	@Test
	void badArgumentsExitWithOneAndParseErrorsWithTwo() throws Exception {
		String f = file("m.fsm", "iA = a.B", "fB");
		assertEquals(1, fork("", "min", "-fsm", dir.resolve("missing.fsm").toString()).code());
		Result flag = fork("", "min", "-xyz", f);
		assertEquals(1, flag.code());
		assertTrue(flag.err().contains("expected \"-lts\" or \"-fsm\""), flag.err());
		assertEquals(1, fork("", "prod", "-fsm", f).code());
		Result parse = fork("", "min", "-fsm", file("bad.fsm", "iA = a.B", "B = ="));
		assertEquals(2, parse.code());
		assertTrue(parse.err().contains("transition term expected - line 1, column 5"), parse.err());
	}
}
