/*
 * Feeds text to the parser, either from a file or from a string, and compares the printed machine
 * or the error message. It covers bracketed sub-terms turned into anonymous states, blank lines
 * and carriage returns, and error messages that carry a line and column.
 */
package parser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FSMParserTest {

	private static String parse(String text) throws Exception {
		return FSMParser.parseFSM(new StringReader(text)).toString();
	}

	@Test
	void readsAMachineFromAFile(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("m.fsm");
		Files.writeString(f, "iA = a.B + b.A\nfiB = a.A\n");
		assertEquals("iA = a.B + b.A \nifB = a.A \n", FSMParser.readFSM(f.toString()).toString());
	}

	@Test
	void bracketsCreateAnonymousStatesAndATargetMayComeBeforeItsLine() throws Exception {
		// Each bracketed group becomes an anonymous state, An0 then An1 in order, and B is used
		// before its own line defines it.
		assertEquals("iA = a.An0 \nAn0 = b.B + c.An1 \nAn1 = d.B + e.B \nfB \n",
				parse("iA = a.(b + c.(d + e)).B\nfB\n"));
	}

	@Test
	void emptyLinesAndCarriageReturnsAreSkipped() throws Exception {
		assertEquals("iA = a.B \nfB \n", parse("\r\n  iA = a.B\r\n\r\n\tfB\r\n"));
	}

	@Test
	void rejectsBadInputWithItsPosition() {
		String[][] cases = {
			{"iA = a.B\nA = b.B\n", "Redefinition of state A - line 1, column 2"},
			{"ia = a.B\n", "State names may not begin with lower-case letters: a - line 0, column 3"},
			{"iA a.B\n", "expected a '=', got a 'a' - line 0, column 4"},
			{"iA = (a + b c).B\n", "Missing a closing bracket - line 0, column 13"},
			{"iA = a.\n", "expected a state name"},
		};
		for (String[] c : cases) {
			FSMParseException e = assertThrows(FSMParseException.class, () -> parse(c[0]), c[0]);
			assertTrue(e.getMessage().contains(c[1]), e.getMessage());
		}
	}
}
