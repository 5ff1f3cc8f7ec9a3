/*
 * An entry node is a numbered entry of a component. Its variable is the component name, separator
 * and number, which box entries read through Component.getEntry when building call equations.
 */
package parsers.rmc;

import parsers.Utils;

public class EntryNode extends Element {
	int number;
	Component parent;

	public EntryNode(final Component parent, final int number) {
		this.parent = parent;
		this.number = number;
		label = Integer.toString(number);
	}

	@Override
	public String getVarName() {
		final StringBuilder str = new StringBuilder(parent.getName());
		str.append(Utils.SEPARATOR).append(number);
		return str.toString();
	}

	public int getNumber() {
		return number;
	}

	public Component getParent() {
		return parent;
	}
}
