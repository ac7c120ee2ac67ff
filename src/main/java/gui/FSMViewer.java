/*
 * Shows a FiniteStateMachine in a Swing window as a JGraph diagram. The constructor builds one
 * colored cell per state and places the cells row by row with a breadth-first walk from the
 * initial states. It then builds one labelled edge per ordered state pair, sharing a single port
 * per state. Menu actions later restyle the non-loop edges through the layout cache, using the
 * edge lists the constructor fills.
 */
package gui;

import core.FiniteStateMachine;
import core.State;
import core.StateType;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.UIManager;

import org.jgraph.JGraph;
import org.jgraph.graph.DefaultCellViewFactory;
import org.jgraph.graph.DefaultEdge;
import org.jgraph.graph.DefaultGraphCell;
import org.jgraph.graph.DefaultGraphModel;
import org.jgraph.graph.DefaultPort;
import org.jgraph.graph.GraphConstants;
import org.jgraph.graph.GraphLayoutCache;
import org.jgraph.graph.GraphModel;

public class FSMViewer implements ActionListener {
	/** Final state color. */
    private static final Color FINAL_STATE_COLOR = new Color(0xF05555);
	/** Initial state color. */
	private static final Color INITIAL_STATE_COLOR = new Color(0x5555F0);
	/** Initial final state color. */
	private static final Color INITIAL_FINAL_STATE_COLOR =
        new Color(0xF055F0);
    private static final Color NORMAL_STATE_COLOR = Color.ORANGE;
    /**
     * Window size in pixels, also the range for each cell's random starting position.
     */
    private static final int WINDOW_WIDTH = 640;
    private static final int WINDOW_HEIGHT = 480;
    // defines the position of the first state.
    private static final int X_START = 50;
    /**
     * Rows start at Y_START and move down LINE_SPACING per BFS depth; within a row, cells move
     * right by COL_SPACING, leaving 50 pixels between cells placed 50 pixels wide.
     */
    private static final int Y_START = 50;
    private static final int LINE_SPACING = 100;
    private static final int COL_SPACING = 100;
    // the line spacing and the column spacing must be greate than the
    // size or the states that it doesn't look confusing.

    private JFrame frame;
    private GraphModel model;
    private GraphLayoutCache view;
    private JGraph graph;
    private ArrayList<DefaultGraphCell> cells;
    private HashMap<State,DefaultGraphCell> stateToCell;
    private FiniteStateMachine fsm;
    // the set of all edges
    private ArrayList<DefaultEdge> edges;
    // the set of all self loops
    private ArrayList<DefaultEdge> selfLoops;
    
	/**
	 * Keyed by ordered source and target, so all symbols between the same two states share one
	 * edge.
	 */
	private HashMap<StatePair,DefaultEdge> edgeMap;
    /**
     * Holds a single port per state, used by both its incoming and outgoing edges.
     */
    private HashMap<State,DefaultPort> portMap;

    private JMenuBar menuBar;
    private JMenu optionsMenu;
    private JMenu fileMenu;
    /**
     * Menu items are compared by reference in actionPerformed to tell which one was chosen.
     */
    private JMenuItem itemLinesStraight;
    private JMenuItem itemLinesSpline;
    private JMenuItem itemRoutingOff;
    private JMenuItem itemRoutingOn;
    private JMenuItem itemFileExit;

    public FSMViewer(FiniteStateMachine machine, String name) {
        // Switches to the cross-platform look and feel; any failure leaves the default in place.
        try {
            UIManager.setLookAndFeel(UIManager.
                                     getCrossPlatformLookAndFeelClassName());
        } catch (Exception e) {
            // no errors shall be handled
        }
        fsm = machine;
		// The frame must exist before setupMenu, which attaches the menu bar to it.
		frame = new JFrame("FSM Viewer - " + name);
        setupMenu();
        
        model = new DefaultGraphModel();
        view = new GraphLayoutCache(model, new DefaultCellViewFactory());
        graph = new JGraph(model, view);
        // The diagram is view-only: cells cannot be edited and edges cannot be detached.
        graph.setEditable(false);
        graph.setAntiAliased(true);
        graph.setDisconnectable(false);

		// Capacity 1.5 times the state count with load factor 2 keeps the map from resizing while
		// states are added; 10 states give capacity 16 and a resize threshold of 32.
		stateToCell = new
			HashMap<State,DefaultGraphCell>((int)(1.5f * fsm.getStates().size()),
                                            2f);

		// build the cells for the states.
		cells = new ArrayList<DefaultGraphCell>(fsm.getStates().size());
		for (State s : fsm.getStates()) {
			// The state is the cell's user object, so the cell shows the state's toString, its
			// name.
			DefaultGraphCell cell = new DefaultGraphCell(s);
			cells.add(cell);
			stateToCell.put(s, cell);

			Map attributes = cell.getAttributes();

			// retrieve the color
			Color c = null;
			// Picks the fill color from the type the machine reports for this state.
			switch (fsm.getType(s)) {
				case NORMAL_STATE:
					c = NORMAL_STATE_COLOR;
					break;
				case INITIAL_STATE:
					c = INITIAL_STATE_COLOR;
					break;
				case FINAL_STATE:
					c = FINAL_STATE_COLOR;
					break;
				case INITIAL_FINAL_STATE:
					c = INITIAL_FINAL_STATE_COLOR;
					break;
			}

			// Set colors	
			GraphConstants.setGradientColor(attributes, c);

			// Make the cell opaque
			GraphConstants.setOpaque(attributes, true);

			// Set the cell's border
			GraphConstants.setBorder(attributes,
									 BorderFactory.createLineBorder(Color.BLACK,
																	2));

			// Disallow them to edit or garden hose it
			GraphConstants.setDisconnectable(attributes, false);
			// Auto size fits the cell to its label. The random bounds set next are replaced by
			// layoutBFS only for states reachable from an initial state; the others keep them.
			GraphConstants.setAutoSize(attributes, true);

			// init their position to something random within the frame
			GraphConstants.setBounds(attributes,
									 new Rectangle2D.Double((int)(Math.random()
                                                                 * WINDOW_WIDTH),
										(int)(Math.random() * WINDOW_HEIGHT), 50.0, 50.0));
        }
		// at the moment all states have an arbitrary position in the
		// container. now adjust their positions .
		
		layoutBFS();
		// adjust the positions of the states.
    
        // now collect all edges
        edges = new ArrayList<DefaultEdge>();
        // These must exist before the loop below, which fills them once per transition.
        selfLoops = new ArrayList<DefaultEdge>();
        edgeMap = new HashMap<StatePair,DefaultEdge>();
        portMap = new HashMap<State,DefaultPort>();
		// Visits every transition of every state, once per listed successor.
		for (State s : fsm.getStates()) {
			for (Map.Entry<String,ArrayList<State>> entry : s.getTransitions()
                     .entrySet()) {
				for (State succ : entry.getValue()) {
					DefaultGraphCell sourceCell = stateToCell.get(s);
					DefaultGraphCell destCell = stateToCell.get(succ);

                    // Ports are made lazily, the first time a state is met as source or target, so
                    // a state with no transitions in or out gets no port.
                    DefaultPort inPort = portMap.get(succ);
                    if (inPort == null) {
                        inPort = new DefaultPort();
                        portMap.put(succ, inPort);
                        destCell.add(inPort);
                        inPort.setParent(destCell);
                    }
					// When s is succ, this lookup returns the port just made for succ, so a self
					// loop starts and ends at the same port.
					DefaultPort outPort = portMap.get(s);
                    if (outPort == null) {
                        outPort = new DefaultPort();
                        portMap.put(s,outPort);
                        sourceCell.add(outPort);
                        outPort.setParent(sourceCell);
                    }
					sourceCell.add(outPort);
					destCell.add(inPort);
					outPort.setParent(sourceCell);
					inPort.setParent(destCell);

                    // Make connection
                    DefaultEdge edge = edgeMap
                        .get(new StatePair(s, succ));
					// A second symbol between the same ordered pair reuses the edge and appends to
					// its label; symbols a and b from p to q give one edge labelled "a, b".
					if (edge == null) {
						edge = new DefaultEdge(entry.getKey());
                        edgeMap.put(new StatePair(s, succ), edge);
						edges.add(edge);
					}
					else {
						edge.setUserObject(edge.getUserObject() + ", " +
                                           entry.getKey());
                    }
					// Setting source and target again on a reused edge changes nothing, since a
					// state's port stays the same.
					edge.setSource(outPort);
					edge.setTarget(inPort);

					// Add a nice arrow
					GraphConstants.setLineEnd(edge.getAttributes(),
                                           GraphConstants.ARROW_CLASSIC);
					GraphConstants.setEndFill(edge.getAttributes(), true);

					// Reference comparison; self loops get a spline with simple routing and are
					// kept in selfLoops, so the menu never restyles them.
					if (s == succ) {
						GraphConstants.setLineStyle(edge.getAttributes(),
                                             GraphConstants.STYLE_SPLINE);
						GraphConstants.setRouting(edge.getAttributes(),
                                                  GraphConstants.
                                                  ROUTING_SIMPLE);
						selfLoops.add(edge);
					}

					GraphConstants.setLabelPosition(edge.getAttributes(),
                                                    new
                                                    Point2D.Float(166.0f,-5.0f));
				}
			}
		}
		// adding edges and cells to the graph
		graph.getGraphLayoutCache().insert(cells.toArray());
		graph.getGraphLayoutCache().insert(edges.toArray());
        frame.getContentPane().add(new JScrollPane(graph));
        frame.setSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		frame.setVisible(true);
        // Closing the window ends the whole JVM, not just this viewer.
        frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    }
 
    /**
     * Every item reports to actionPerformed, and each button group keeps exactly one choice
     * selected; "straight edges" and "no edge routing" start selected.
     */
    private void setupMenu() {
        menuBar = new JMenuBar();
        fileMenu = new JMenu("file");
        fileMenu.setMnemonic('f');
        itemFileExit = new JMenuItem("exit");
        itemFileExit.setMnemonic('x');
        itemFileExit.addActionListener(this);
        fileMenu.add(itemFileExit);
        menuBar.add(fileMenu);
        optionsMenu = new JMenu("options");
        optionsMenu.setMnemonic('o');
        ButtonGroup lineGroup = new ButtonGroup();
        itemLinesStraight = new JRadioButtonMenuItem("straight edges", true);
        itemLinesStraight.setMnemonic('s');
        itemLinesSpline = new JRadioButtonMenuItem("curved edges");
        itemLinesSpline.setMnemonic('c');
        lineGroup.add(itemLinesStraight);
        lineGroup.add(itemLinesSpline);
        ButtonGroup routingGroup = new ButtonGroup();
        itemRoutingOff = new JRadioButtonMenuItem("no edge routing",true);
        itemRoutingOff.setMnemonic('n');
        itemRoutingOn = new JRadioButtonMenuItem("routing on");
        itemRoutingOn.setMnemonic('r');
        routingGroup.add(itemRoutingOff);
        routingGroup.add(itemRoutingOn);
        optionsMenu.add(itemRoutingOff);
        optionsMenu.add(itemRoutingOn);
        optionsMenu.add(new JSeparator());
        optionsMenu.add(itemLinesStraight);
        optionsMenu.add(itemLinesSpline);
        // Disabled to match the default "no edge routing" choice; actionPerformed enables them
        // only while routing is on.
        itemLinesStraight.setEnabled(false);
        itemLinesSpline.setEnabled(false);
        menuBar.add(optionsMenu);
        frame.setJMenuBar(menuBar);
        itemLinesStraight.addActionListener(this);
        itemLinesSpline.addActionListener(this);
        itemRoutingOff.addActionListener(this);
        itemRoutingOn.addActionListener(this);
    }
    
    /**
     * BFSNodeLayout
     */
    private void layoutBFS() {
		// Breadth-first from all initial states at depth 0: each depth gets its own row, and
		// states are placed left to right in the order they leave the queue. For example, the
		// second state at depth 1 lands at x 150, y 150.
		Set<State> reached;
		reached = new HashSet<State>(fsm.getStates().size());
		Queue<BFSNode<State>> expansionQueue = new LinkedList<BFSNode<State>>();
		// With no initial states, the queue stays empty and every cell keeps its random position.
		for (State s : fsm.getInitialStates()) {
			// Marking states when they are queued, not when taken out, keeps each state queued at
			// most once even when several states lead to it.
			reached.add(s);
			expansionQueue.add(new BFSNode<State>(s, 0));
        }
		int xpos = X_START,ypos = Y_START;
		int lastDepth = 0;
		while (!expansionQueue.isEmpty()) {
			BFSNode<State> currentNode = expansionQueue.remove();
			// Queue order keeps depths non-decreasing, so a larger depth means a new row;
			// lastDepth then equals the current node's depth, which successors use plus one.
			if (currentNode.depth > lastDepth) {
				lastDepth = currentNode.depth;
				xpos = X_START;
				ypos += LINE_SPACING;
			}
			// Successors are visited in sorted symbol order from the state's TreeMap of
			// transitions.
			for(ArrayList<State> successors: currentNode.value.getTransitions().
                    values()) {
				for (State succ : successors) {
					if (reached.contains(succ)) {
						continue;
					}
					reached.add(succ);
					expansionQueue.add(new BFSNode<State>(succ, lastDepth + 1));
				}
			}
			// place state in the container
			GraphConstants.setBounds(stateToCell.get(currentNode.value).
                    getAttributes(),
									 new Rectangle2D.Double(xpos, ypos, 50.0,
                                                            50.0));
			xpos += COL_SPACING;
		}
	}
    
    public void actionPerformed(ActionEvent e) {
        // Copies all edges except self loops, so every option below restyles only edges between
        // distinct states.
        ArrayList<DefaultEdge> nonLoopers = new ArrayList<DefaultEdge>(edges);
        nonLoopers.removeAll(selfLoops);
        if(e.getSource() == itemLinesSpline) {
            Map m = new Hashtable();
            // Bezier curves for "curved edges" and orthogonal lines for "straight edges"; edit
            // applies the attribute map to every non-loop edge.
            GraphConstants.setLineStyle(m,GraphConstants.STYLE_BEZIER);
            graph.getGraphLayoutCache().edit(nonLoopers.toArray(),m);
        }
        else if(e.getSource() == itemLinesStraight) {
            Map m = new Hashtable();
            GraphConstants.setLineStyle(m,GraphConstants.STYLE_ORTHOGONAL);
            graph.getGraphLayoutCache().edit(nonLoopers.toArray(),m);
        }
        else if(e.getSource() == itemRoutingOn) {
            Map m = new Hashtable();
            GraphConstants.setRouting(m,GraphConstants.ROUTING_SIMPLE);
            graph.getGraphLayoutCache().edit(nonLoopers.toArray(),m);
            // Line style choices are offered only while routing is on and are disabled again when
            // routing is turned off.
            itemLinesStraight.setEnabled(true);
            itemLinesSpline.setEnabled(true);
        }
        else if(e.getSource() == itemRoutingOff) {
            Map m = new Hashtable();
            GraphConstants.setRouting(m,GraphConstants.ROUTING_DEFAULT);
            graph.getGraphLayoutCache().edit(nonLoopers.toArray(),m);
            itemLinesStraight.setEnabled(false);
            itemLinesSpline.setEnabled(false);
        }
        else if(e.getSource() == itemFileExit) {
            // Ends the JVM with status 0.
            System.exit(0);
        }
    }
    
    /**
     * Same pairing and hash as core.StatePair, which is package-private there; this copy reads
     * names through getName because the name field is protected.
     */
    private class StatePair {
        State s1;
        State s2;
        public StatePair(State s1, State s2) {
            this.s1 = s1;
            this.s2 = s2;
        }
        
        public int hashCode() {
            int hash1 = s1.getName().hashCode();
            int hash2 = s2.getName().hashCode();
            int tmp = 0xffff0000 & hash2;
            return hash1 ^ (hash2 << 16) ^ (tmp >>> 16);
        }
        
        public boolean equals(Object obj) {
            StatePair sp = (StatePair) obj;
            if (sp.s1.equals(s1) && sp.s2.equals(s2))
                return true;
            else
                return false;
        }
    }
}
