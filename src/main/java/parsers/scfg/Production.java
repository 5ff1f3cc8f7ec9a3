package parsers.scfg;

import java.util.ArrayList;

import parsers.Number;

/**
 * A rule of a symbol: its right-hand symbols and its probability.
 */
public class Production {
	Number prob;
	ArrayList<Symbol> right;

	Production(Number prob, ArrayList<Symbol> right) {
		this.prob = prob;
		this.right = right;
	}

	public Number getProb() {
		return prob;
	}

	/**
	 * The probability times the variables of the non-terminals on the right, e.g. "1/3*n0*n0";
	 * terminals add no factor.
	 */
	public String getEquation() {
		return withVariables(prob.toString(), "*");
	}

	/**
	 * One step plus the expected times of the non-terminals on the right, e.g. "1+n0+n0".
	 */
	private String getTime() {
		return withVariables("1", "+");
	}

	/**
	 * The probability times the time of this rule as a sum of monomials, e.g. "1/3+1/3*n0+1/3*n0",
	 * the form that the differentiator of polynomials in a normal form reads.
	 */
	public String getRewardEquation() {
		return withVariables(prob.toString(), "+" + prob + "*");
	}

	/**
	 * Inside max( the rule is chosen, not drawn, so its time is not weighted by the probability.
	 */
	public String getMaxRewardEquation(boolean inMax) {
		return inMax ? getTime() : getRewardEquation();
	}

	/**
	 * first, then before and the variable of each non-terminal on the right; terminals add nothing.
	 */
	private String withVariables(String first, String before) {
		StringBuilder sb = new StringBuilder(first);
		for (Symbol s : right) {
			if (!s.isTerminal())
				sb.append(before).append(s.getVarName());
		}
		return sb.toString();
	}
}
