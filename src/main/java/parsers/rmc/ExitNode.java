/*
 * An exit node ends a component. Its variables are constants and its equation methods return empty
 * strings, so equations that refer to it take numbers in place of variables.
 */
package parsers.rmc;

import parsers.Utils;

public class ExitNode extends Element {
	int number;
	Component parent;

	public ExitNode(final Component parent, final int number) {
		this.parent = parent;
		this.number = number;
		label = Integer.toString(number);
	}

	@Override
	String getVarName() {
		return Double.toString(1.0);
	}

	@Override
	String getVarName(final int ret) {
		// For reaching exit ret, this exit counts 1.0 only when it is exit ret. For example, exit
		// 1 gives 1.0 for ret 1 and 0.0 for ret 0.
		if (ret == number)
		  return Double.toString(1.0);
		else
		  return Double.toString(0.0);
	}

	@Override
	String getTermVarName(final int ret) {
		// No further steps are needed once an exit is reached.
		return "0.0";
	}

	@Override
	public String getEquation() {
		return "";
	}

	@Override
	String getEquation(final int ext) {
		return "";
	}

	@Override
	public String getTerminationTimeEq(final int ext) {
		return "";
	}

	@Override
	public String getGraphNode() {
		final StringBuilder str = new StringBuilder(parent.getName());
		str.append(Utils.SEPARATOR);
		str.append(Utils.COMP_EXIT);
		str.append(number);
		return str.toString();
	}

	public int getNumber() {
		return number;
	}

	public Component getParent() {
		return parent;
	}
}
