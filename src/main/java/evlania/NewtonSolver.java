package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import no.uib.cipr.matrix.AbstractMatrix;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * Base of the Newton solvers of a component: init makes a first step from the current values and
 * derives each equation once; the subclasses evaluate the derivatives into matrix in every step.
 */
public abstract class NewtonSolver extends AbstractSolver {

	/**
	 * I - J(f) at the current values, dense or sparse as the subclass builds it.
	 */
	protected AbstractMatrix matrix;
	/**
	 * One map a row i: the column of each variable of the component that f_i depends on, to the
	 * derivative of f_i(x) - x_i by it. The diagonal is always there.
	 */
	protected ArrayList<HashMap<Integer, Node>> diff = new ArrayList<HashMap<Integer, Node>>();
	/**
	 * Whether every equation evaluated to 0 at the start; the component is then solved as it is.
	 */
	protected boolean allZero;

	@Override
	protected void init(ArrayList<Variable> varscc) throws ParseException {
		super.init(varscc);
		allZero = true;
		for (int j = 0; j < num; j++) {
			Variable var = varscc.get(j);
			Double val = (Double) djep.evaluate(eqs.get(var));
			var.setValue(val);
			curr.set(j, val.doubleValue());

			if (val.doubleValue() != 0)
				allZero = false;
		}
		// If every first evaluation is 0, no Jacobian is built and doStep returns early.
		if (allZero)
			return;
		initDiff();
	}

	/**
	 * Fills diff for the component.
	 */
	protected void initDiff() throws ParseException {
		startWatch("diff");
		Differentiator diffm = new Differentiator(djep);
		diff.clear();

		HashMap<Variable, Integer> dependencies = new HashMap<Variable, Integer>();
		// Maps each SCC variable to its column; variables outside the SCC get no entry and are
		// treated as constants.
		for (int i = 0; i < num; i++)
			dependencies.put(varscc.get(i), i);

		// Shared constant node with value -1, the derivative of the -x_i term on the diagonal.
		ASTConstant negOne = new ASTConstant(0);
		negOne.setValue(-1D);

		for (int i = 0; i < num; i++) {
			Variable var = varscc.get(i);
			HashMap<Integer, Node> eqdiff = new HashMap<Integer, Node>();

			HashSet<Variable> dependent = new HashSet<Variable>();
			eqs.get(var).jjtAccept(new EnumVariablesVisitor(), dependent);
			// The monomial form, which the NormalFormPolynomials differentiator reads; empty for
			// the General one.
			ArrayList<HashMap<String, Object>> monos = new ArrayList<HashMap<String, Object>>();
			if (differentiatorType != DifferentiatorType.General)
				eqs.get(var).jjtAccept(diffPreprocessVisitor, monos);
			for (Variable depvar : dependent) {
				Integer d = dependencies.get(depvar);
				if (d == null) // does not depend (var not in SCC)
					continue;
				Node dnode;
				if (differentiatorType == DifferentiatorType.General)
					dnode = djep.simplify(djep.differentiate(eqs.get(var), depvar.getName()));
				else
					dnode = diffm.differentiate(monos, depvar.getName());
				// A constant derivative smaller than the tolerance is dropped from the sparsity
				// pattern.
				if (!(dnode instanceof ASTConstant && Math.abs((Double) ((ASTConstant) dnode).getValue()) < tolerance))
					eqdiff.put(d, dnode);
			}
			Node d = eqdiff.get(i);

			// Diagonal entry is d f_i/d x_i - 1, i.e. the Jacobian of f(x) - x; when the
			// derivative is zero it is just -1.
			if (d != null) {
				ASTFunNode root = new ASTFunNode(0);
				root.setOperator(djep.getOperatorSet().getAdd());
				root.jjtAddChild(negOne, 0);
				root.jjtAddChild(d, 1);
				d = root;
			} else
				d = negOne;

			// Every row always has its diagonal entry, so the sparse matrix never has an empty
			// row.
			eqdiff.put(i, d);
			diff.add(eqdiff);
		}
		stopWatch("diff");
	}
}
