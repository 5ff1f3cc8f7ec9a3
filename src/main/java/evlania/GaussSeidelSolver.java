/*
 * Gauss–Seidel step that evaluates each equation in order and assigns its variable at once. Later
 * equations in the same step therefore see values already updated.
 */
package evlania;

import org.nfunk.jep.Variable;

public class GaussSeidelSolver extends AbstractSolver {

	@Override
	public void doStep() throws Exception {
		super.doStep();
		for (int i=0; i< varscc.size(); i++){
			Variable var=varscc.get(i);
			Double newval = (Double) djep.evaluate( this.eqs.get(var));
			var.setValue(newval);
			curr.set(i, newval);
		}
	}

	@Override
	public String getName() {
		return "Gauss Seidel"+(decompose?"(dep)":"(nodep)");
	}

}
