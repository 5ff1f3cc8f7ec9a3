package evlania;

import java.util.ArrayList;
import java.util.HashMap;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;
import no.uib.cipr.matrix.MatrixSingularException;
import no.uib.cipr.matrix.VectorEntry;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Solves a linear component directly, in one step, from the coefficients found by LinearEqVisitor.
 */
public class LinearDenseEvlaNia extends AbstractSolver {

	AbstractMatrix matrix;
	DenseVector consts;
	boolean allZero;
	
	public LinearDenseEvlaNia(){
		super();
		maxSteps=1L;
	}
	@Override
	public void init(ArrayList<Variable> varscc) throws ParseException{
		super.init(varscc);
		// If every equation already evaluates to 0, nothing is solved and the values are left as
		// they are.
		allZero=true;

		Variable onlyVar=null;
		Double onlyVal= 0.0;
		//We first check if all the equations evaluate to 0
		for(int i=0; i<varscc.size(); i++){
			onlyVar=varscc.get(i);
			onlyVal=(Double) djep.evaluate(eqs.get(onlyVar));
			if( onlyVal!=0 ) {
				allZero=false;
			}
		}

		if (allZero) return;
		
		//If it's just 1 dimensional, and not 0, then we treat it specially
		if(varscc.size()==1){
			// With a single variable, the value is tried directly; if it reproduces itself, it is
			// a fixed point and no matrix is built.
			onlyVar.setValue(onlyVal);
			if( ((Double) djep.evaluate(eqs.get(onlyVar))).doubleValue() == onlyVal )  {
				allZero=true;
				curr.set(0, onlyVal);
				prev.set(0,onlyVal);
				return;
			}
		}
		
		consts=new DenseVector(num);		
		matrix=createMatrix();
		//First we build the matrix
		
		//This would map variables to their column in the matrix
		HashMap<Variable,Integer> column = new HashMap<Variable,Integer>();
		
		for(int i=0; i<num; i++){
			column.put( varscc.get(i), i);
		}
		//Check the linearity of each equation by asking a linear visitor to work on it.
		//Add the consts
		LinearEqVisitor leqv = new LinearEqVisitor();
		Variable current;

		for (int i=0; i< varscc.size(); i++) {
			
			current=varscc.get(i);
			
			LinearExpression expr= (LinearExpression) eqs.get(current).jjtAccept(leqv, null);
			consts.set(i, expr.getConstant());
			//We subtract 1 from the coefficient of the current diagonally
			expr.addToCoefficient(current,-1.0);
			
			for(Pair<Variable,Double> entry: expr.getEntries()){
				Variable var=entry.left;
				// Variables outside the component are fixed here and go into the constant using
				// their current value.
				if (column.get(var)==null) //meaning it's an external variable, not one of this SCC
					consts.set(i,consts.get(i)+entry.right*(Double) var.getValue());
				else
					matrix.set(i, column.get(var), -entry.right);
				}
			}

		for (VectorEntry entry:consts){
			if(Double.isInfinite(entry.get())){
				for( int i=0; i<varscc.size(); i++){
					varscc.get(i).setValue(Double.POSITIVE_INFINITY);
				}
				out.println("Some constant is infinite for an SCC of size "
							+varscc.size()+", setting all the values to infinity");
				allZero=true;
				return;
			}
		}
	}
	
	@Override
	public void doStep() throws Exception {
		super.doStep();
		if(allZero) return;
		int i;
		try{
			solveMatrix();
		} catch(MatrixSingularException e){
			//If it's singular, all the values are set to infinity
			for( i=0; i<varscc.size(); i++){
				curr.set(i, Double.POSITIVE_INFINITY);
			}
			
			out.println("Singular matrix encountered for an SCC of size "
					+varscc.size()+", setting all the values to infinity");
			prev.set(curr);
			for( i=0; i<varscc.size(); i++){
				varscc.get(i).setValue(curr.get(i));
			}
			return;
		}
		for (i=0; i< varscc.size(); i++){
			if( (Double.isNaN(curr.get(i)))
					||(curr.get(i)<0)
					||(Double.isInfinite(curr.get(i)))){ 
				// Any NaN, negative or infinite result sets the whole component to infinity, as
				// the fill loop below does.
				curr.set(i, Double.POSITIVE_INFINITY);
				
				out.println("Negative value or undefinied value encountered for an SCC of size "
						+varscc.size()+", setting all the values to infinity");
				break;
				}
		} 
		if (i<varscc.size()) {//We break, so fill in the rest
			for(int j=0; j<varscc.size(); j++) curr.set(j, Double.POSITIVE_INFINITY);
		}
		prev.set(curr);
		for( i=0; i<varscc.size(); i++){
			varscc.get(i).setValue(curr.get(i));
		}
	}
	
	/**
	 * @return the empty matrix that init fills with the coefficients
	 */
	protected AbstractMatrix createMatrix() {
		return new DenseMatrix(num,num);
	}

	/**
	 * Solves matrix * curr = consts.
	 * @throws MatrixSingularException if the matrix is singular
	 */
	protected void solveMatrix() throws MatrixSingularException {
		matrix.solve(consts, curr);
	}

	@Override
	public String getName() {
		StringBuilder sb= new StringBuilder("Linear Dense Solver");
		sb.append(decompose?"(dep)":"(nodep)");
		return sb.toString();
	}
	
	@Override
	public void setMaxSteps(long n){
		// The step count is fixed at 1 whatever is asked, because one solve is exact.
		maxSteps=1L;
	}
}
