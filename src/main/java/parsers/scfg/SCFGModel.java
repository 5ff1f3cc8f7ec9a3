package parsers.scfg;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;

public class SCFGModel {

	private HashMap<String, Symbol> symbols = new HashMap<String, Symbol>();

	/**
	 * The symbols with a rule, in the order of their first rule; the position is the index.
	 */
	private ArrayList<Symbol> nonTerminals = new ArrayList<Symbol>();

	/**
	 * The symbol of that name, added to the model when new.
	 */
	Symbol getSymbol(String name) {
		Symbol s = symbols.get(name);
		if (s == null) {
			s = new Symbol(name);
			symbols.put(name, s);
		}
		return s;
	}

	/**
	 * Gives the symbol the next index on its first rule, so its variable reads "n" + index.
	 */
	void addProduction(Symbol s, Production p) {
		if (s.isTerminal()) {
			s.setIndex(nonTerminals.size());
			nonTerminals.add(s);
		}
		s.addProduction(p);
	}

	public void outputEquations(PrintStream out, int maxForLine) {
		for (Symbol s : nonTerminals)
			out.println(s.getEquation(maxForLine));
	}

	public void outputTerminationTimeEq(PrintStream out, int maxForLine) {
		for (Symbol s : nonTerminals)
			out.println(s.getExpectedTimeEquation(maxForLine));
	}
}
