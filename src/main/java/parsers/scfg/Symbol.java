/*
 * Represents one symbol of a stochastic grammar and turns its productions into text equations. A
 * symbol with no productions counts as terminal, so its equation methods and getVarName return
 * null. Each equation method walks the productions in order and joins each one's own equation
 * text. Terms that do not fit on one line go to continuation variables named like the symbol
 * variable plus _1, _2 and so on.
 */
package parsers.scfg;

import java.util.ArrayList;
import java.util.Random;

public class Symbol {
	/**
	 * Sentinel meaning no index has been assigned yet.
	 */
	static int UNDEF = -1;
	ArrayList<Production> productions;
	String name;
	int index=UNDEF;
	
	/**
	 * Sums the probabilities of all productions; a terminal returns 1.0.
	 */
	public double productionProb() {
		if (productions.size()==0) 
			return 1.0;
		double prob = 0.0;
		for (Production p:productions) {
			prob += p.getProb().doubleValue();
		}
		return prob;
	}
	
	/**
	 * Puts one production per line: with productions A and B and index 3 the result is n3=A+n3_1,
	 * a newline, then n3_1=B, each line ending in a reference to the next continuation variable.
	 */
	public String getEquation() {
		
		if (isTerminal()) return null;
		
		StringBuilder sb = new StringBuilder();
		
		String varName = getVarName();
		int i = 0;

		for (Production p:productions) {
			if (i!=0) {
				sb.append(varName).append("_" + i + "\n");
				sb.append(varName).append("_" + i + '=');
			} else {
				sb.append(varName).append('=');
			}
			sb.append(p.getEquation()).append("+");
			i++;
		}
		
		// Drops the trailing + after the last term; the builder is never empty here because
		// terminals returned earlier.
		sb.deleteCharAt(sb.length()-1);
		
		return sb.toString();
	}
	
	/**
	 * Packs up to maxForLine productions per line: with maxForLine 2, productions A, B and C, and
	 * index 3, this yields n3=A+B+n3_1, a newline, then n3_1=C.
	 */
	public String getEquation(int maxForLine) {

		if (isTerminal()) return null;
		
		StringBuilder sb = new StringBuilder();
		String varName = getVarName();
		int i = 0;
		int j = 0;
		for (Production p:productions) {
			if (i>=maxForLine) {
				j++;
				sb.append(varName).append("_" + j + "\n");
				sb.append(varName).append("_" + j + '=');
				i = 0;
			}
			if (j==0 && i==0) 
				sb.append(varName).append('=');
			sb.append(p.getEquation()).append("+");
			i++;
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	/**
	 * Same line layout as getEquation(int), but each term is the production's reward equation.
	 */
	public String getExpectedTimeEquation(int maxForLine) {

		if (isTerminal()) return null;
		
		StringBuilder sb = new StringBuilder();
		String varName = getVarName();
		int i = 0;
		int j = 0;
		for (Production p:productions) {
			if (i>=maxForLine) {
				j++;
				sb.append(varName).append("_" + j);
				sb.append("\n");
				sb.append(varName).append("_" + j + '=');
				i = 0;
			}
			if (j==0 && i==0)
				sb.append(varName).append('=');
			sb.append(p.getRewardEquation()).append("+");
			i++;
		}
		sb.deleteCharAt(sb.length()-1);
		return sb.toString();
	}
	
	public String getEquationForMax(int maxForLine) {

		if (isTerminal()) return null;
		
		StringBuilder sb = new StringBuilder();
		String varName = getVarName();
		int i = 0;
		int j = 0;
		// Seeded from the name, so the same symbol makes the same max or sum choices on every run;
		// each line independently becomes a max(...) with probability one in four.
		Random r = new Random(12484242+name.hashCode());
		boolean inMax = r.nextInt(4) == 0;
		for (Production p:productions) {
			if (i>=maxForLine) {
				j++;
				sb.append(varName).append("_" + j);
				// A max line closes after its continuation variable, so that variable becomes the
				// last argument of the max.
				if (inMax)
					sb.append(")\n");
				else
					sb.append("\n");
				sb.append(varName).append("_" + j + '=');
				inMax = r.nextInt(4) == 0;
				if (inMax)
					sb.append("max(");
				i = 0;
			}
			if (j==0 && i==0) {
				sb.append(varName).append('=');
				if (inMax)
					sb.append("max(");
			}
			if (inMax) {
				sb.append(p.getMaxRewardEquation(true)).append(",");
			} else {
				sb.append(p.getMaxRewardEquation(false)).append("+");
			}
			i++;
		}
		if (productions.size()>0) {
			sb.deleteCharAt(sb.length()-1);
			if (inMax)
				sb.append(")");
		} else {
			sb.append("0");
		}
		return sb.toString();
	}
	
	Symbol(String s) {
		name = s;
		productions = new ArrayList<Production>();
	}
	
	public void addProduction(Production p) {
		productions.add(p);
	}
	
	public ArrayList<Production> getProductions(){
		return productions;
	}
	
	public String getName() {
		return name;
	}
	
	public int getIndex() {
		return index;
	}
	
	public void setIndex(int i) {
		index = i;
	}
	
	/**
	 * Assigns the index on the first call; a later, different index is only reported on standard
	 * error, and the stored one is kept.
	 */
	public void checkIndex(int i) {
		if (index == UNDEF) setIndex(i);
		else if (index != i)
			System.err.println("Trying to assign different index " + i + " to symbol " + name + 
					" (index " + index + ")");
	}
	
	/**
	 * Once an index is set, a name such as n3 replaces the symbol name.
	 */
	public String getVarName() {
		if (isTerminal()) return null;
		
		if (index!=UNDEF) {
			return "n" + index;
		} else {
			return name;
		}
	}
	
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(name);
		return sb.toString();
	}
	
	public boolean isTerminal() {
		return (productions.size()==0);
	}
}
