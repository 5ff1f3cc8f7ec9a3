/*
 * Holds one component's numbered entry and exit nodes, plus its other elements keyed by label, and
 * prints its equation systems. For each exit index it prints every labelled element's equation and
 * then every entry's equation. The system is therefore repeated once per exit. Element order
 * follows HashMap iteration, which is not fixed.
 */
package parsers.rmc;

import java.io.PrintStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import parsers.Utils;

/**
 *
 * Component in an RMC
 *
 * @see RMCModel
 */
public class Component implements parsers.rssg.Component {
	String name;
	Vector<EntryNode> entries;
	Vector<ExitNode> exits;
	HashMap<String, Element> nodes;

	/**
	 * The entry and exit counts are fixed here: getEntryNum and getExitNum read the vectors'
	 * capacities, which start at entryNum and exitNum.
	 */
	Component(final String name, final int entryNum, final int exitNum) {
		this.name = name;
		entries = new Vector<EntryNode>(entryNum);
		Utils.initialize(entries, EntryNode.class, entryNum, this);
		exits = new Vector<ExitNode>(exitNum);
		Utils.initialize(exits, ExitNode.class, exitNum, this);
		nodes = new HashMap<String, Element>();
	}

	void printEquations(final PrintStream out) {
		int e;
		// Exit indices run from 0 to exitNum-1. With 2 exits and 3 labelled elements, this prints
		// the 3 element lines and the entry lines twice.
		for (e = 0; e < exits.capacity(); ++e) {
			// print node equations
			for (Element n : nodes.values()) {
				out.println(n.getEquation(e));
			}
			// print entry-exit equations
			for (EntryNode entry : entries) {
				out.println(entry.getEquation(e));
			}
		}
	}

	void printTerminationTimeEq(final PrintStream out) {
		int e;
		for (e = 0; e < exits.capacity(); ++e) {
			for (Element n : nodes.values()) {
				out.println(n.getTerminationTimeEq(e));
			}
			// print entry-exit equations
			for (EntryNode entry : entries) {
				out.println(entry.getTerminationTimeEq(e));
			}
		}
	}

	void addNode(final String lbl, final Element n) {
		// A repeated label replaces the earlier element.
		nodes.put(lbl, n);
	}

	Element getNode(final String lbl) {
		return nodes.get(lbl);
	}

	Element getElement(final String lbl) {
		return nodes.get(lbl);
	}

	public Collection<Element> getNodes() {
		return nodes.values();
	}

	int getEntryNum() {
		return entries.capacity();
	}

	public int getExitNum() {
		return exits.capacity();
	}

	public String getName() {
		return name;
	}

	public Iterator<EntryNode> getEntries() {
		return entries.iterator();
	}

	EntryNode getEntry(final int num) {
		return entries.get(num);
	}

	public Iterator<ExitNode> getExits() {
		return exits.iterator();
	}

	ExitNode getExit(final int num) {
		return exits.get(num);
	}

	@Override
	public String toString() {
		final StringBuilder str = new StringBuilder();
		str.append("\nComponent " + name + " with " + getEntryNum()
				+ " entry(ies) and " + getExitNum() + " exit(s) and labels: ");
		str.append(nodes.toString());
		return str.toString();
	}
}
