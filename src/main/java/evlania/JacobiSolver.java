/*
 * Jacobi step that evaluates every equation into curr using only the values from before the step.
 * The variables are assigned only afterwards, so the order of evaluation does not affect the
 * results.
 */
package evlania;

import org.nfunk.jep.Variable;

public class JacobiSolver extends AbstractSolver {

	@Override
	public void doStep() throws Exception {
		super.doStep();
		
		//We now can modify curr...
		for (int i=0; i<varscc.size(); i++){
			Variable var=varscc.get(i);
			Double newval=(Double) djep.evaluate(eqs.get(var));
			curr.set(i, newval);
		}
		//Now we update the variables
		for (int i=0; i< varscc.size(); i++){
			varscc.get(i).setValue( curr.get(i));
		}
	}

	@Override
	public String getName() {
		return "Jacobi"+(decompose?"(dep)":"(nodep)");
	}

}
