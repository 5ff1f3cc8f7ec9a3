/*
 * Runs one over-relaxed sweep per step: each equation is evaluated in order with its result stored
 * at once, then every value is blended with prev by omega.
 */
package evlania;

import org.nfunk.jep.Variable;

public class SORSolver extends AbstractSolver {

	double omega;

	public SORSolver(double omega) {
		this.omega = omega;
	}
	public void doStep() throws Exception {
		super.doStep();
		
		for(int j=0;j<varscc.size();j++) {
			Variable var = varscc.get(j);
			Double val = (Double) djep.evaluate(eqs.get(var));
			var.setValue(val);
			curr.set(j, val.doubleValue());
		}

		// omega 1.5, prev 2 and sweep value 4 give 1.5·4 − 0.5·2 = 5.
		curr.scale(omega).add(1-omega,prev);
	
		for(int j=0;j<varscc.size();j++) {
			Variable var = varscc.get(j);
			var.setValue(curr.get(j));
		}
	}
	public String getName() {
		return "SOR omega="+omega+(decompose ? "(dep)" : "(nodep)");
	}
}
