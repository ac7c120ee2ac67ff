/*
 * Opens the viewer through FSMMain.main on a three-state machine, then finds its window among all
 * open frames by visibility and title. It reads the JGraph model and checks that there is one cell
 * per state and one edge per ordered pair of connected states, where parallel symbols share one
 * label.
 */
package gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.JScrollPane;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphModel;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import commandline.FSMMain;

/**
 * vis opens a window that draws a cell per state and a labelled edge per ordered pair of states.
 * Needs a display (xvfb-run on a machine without one).
 */
class FSMViewerTest {

	@Test
	void visualizeShowsStatesAndJoinedEdges(@TempDir Path dir) throws Exception {
		Path f = dir.resolve("m.fsm");
		Files.write(f, Arrays.asList("iA = a.B + b.A", "B = b.C + c.C", "fC"));
		FSMMain.main(new String[] {"vis", "-fsm", f.toString()});
		JFrame frame = null;
		// The window is found by being visible and titled with the machine's path.
		for (Frame fr : Frame.getFrames())
			if (fr.isVisible() && fr.getTitle().equals("FSM Viewer - " + f))
				frame = (JFrame) fr;
		assertNotNull(frame);
		try {
			JGraph graph = (JGraph) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
			GraphModel model = graph.getModel();
			Map<String, String> edges = new TreeMap<String, String>();
			int states = 0, edgeCount = 0;
			for (int i = 0; i < model.getRootCount(); i++) {
				Object cell = model.getRootAt(i);
				if (cell instanceof DefaultEdge) {
					DefaultEdge e = (DefaultEdge) cell;
					edgeCount++;
					// The key joins source and target names; B reaches C on both b and c, which
					// share one edge labelled "b, c".
					edges.put(end(e.getSource()) + end(e.getTarget()), e.toString());
				} else {
					states++;
				}
			}
			assertEquals(3, states);
			assertEquals(3, edgeCount);
			assertEquals("{AA=b, AB=a, BC=b, c}", edges.toString());
		} finally {
			// Disposing in finally closes the window even when an assertion fails.
			frame.dispose();
		}
	}

	/**
	 * An edge end is a port whose parent cell holds the state name as its user object.
	 */
	private static String end(Object port) {
		return ((DefaultGraphCell) ((DefaultPort) port).getParent()).getUserObject().toString();
	}
}
