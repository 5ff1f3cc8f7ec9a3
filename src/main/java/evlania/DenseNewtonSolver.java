/*
 * Runs dense Newton steps over the variables in varscc. Each step fills a num-by-num matrix with
 * the negated values of the stored derivative expressions. It then sets b to the evaluated
 * equations minus the previous vector, solves for a correction, adds prev back and writes curr
 * into the variables. init must run before doStep, since init creates the matrix.
 */
package evlania;

import java.util.ArrayList;
import java.util.Map;

import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;

import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

public class DenseNewtonSolver extends NewtonSolver{

	public DenseNewtonSolver(){
		super();
		// Default cap of 100 steps for this solver.
		maxSteps=100L;
	}
	
	@Override
	public void init(ArrayList<Variable> varscc)
	throws ParseException {
		super.init(varscc);
		matrix=new DenseMatrix(num,num);
	}

	@Override
	public void doStep() throws Exception {
		super.doStep();
		if(allZero) return;
		DenseVector b= new DenseVector(num);
		matrix.zero();
		//should first construct the jacobian
		for (int i=0; i<num ; i++){
			for (Map.Entry<Integer, Node> entry: diff.get(i).entrySet() ){
				matrix.set(i, entry.getKey(), -(Double) djep.evaluate(entry.getValue()));
			}
		}
		//need to fill in b
		
		for (int i=0; i<num; i++) {
			b.set(i, (Double) (djep.evaluate( eqs.get(varscc.get(i)) )) );
		}
		
		//b= b-prev
		b.add(-1, prev);
		// x = prev + inverse(matrix)*b.
		
		try{
			// A singular matrix ends the step with a plain Exception and leaves the variables
			// unchanged.
			matrix.solve(b, curr);
		} catch(MatrixSingularException e){
			throw new Exception("Singular Jacobian matrix encountered!");
		}
		curr.add(prev);
		for(int i=0; i<varscc.size(); i++){
			Variable var=varscc.get(i);
			var.setValue(curr.get(i));
		}
	}

	@Override
	public String getName() {
		return "Dense Newton" + (decompose?"(dep)":"(nodep)");
	}
}
