package parsers.rssg;

import java.io.PrintStream;
import java.util.Iterator;

import parsers.rmc.Element;
import parsers.rmc.EntryNode;
import parsers.rmc.RMCModel;

/**
 * Recursive simple stochastic game: an RMC whose components have at most one exit, so its
 * termination equations need no per-exit variables. The expected termination time equations are
 * the RMC ones for that exit.
 */
public class RSSGModel extends RMCModel {

	@Override
	public void outputEquations(final PrintStream out) {
		for (parsers.rmc.Component c : getComponents()) {
			for (Element n : c.getNodes()) {
				out.println(n.getEquation());
			}
			for (Iterator<EntryNode> i = c.getEntries(); i.hasNext();) {
				out.println(i.next().getEquation());
			}
		}
	}
}
