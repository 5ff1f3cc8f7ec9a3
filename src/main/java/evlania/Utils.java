package evlania;

import java.util.Map;
import java.util.Set;

import no.uib.cipr.matrix.AbstractMatrix;
import no.uib.cipr.matrix.AbstractVector;
import no.uib.cipr.matrix.DenseLU;
import no.uib.cipr.matrix.DenseMatrix;
import no.uib.cipr.matrix.DenseVector;

import org.nfunk.jep.Node;

/**
 * Some functions that may be helpfull in more than one class.
 */
public class Utils {
	//----------------------------------------
	/** Prints the syntax tree to standard out.
	/**/
	public static void printTree(Node n, int tab) {
		for (int i = 0 ; i < tab ; ++i)
		{
			System.out.print("    ");
		}
		System.out.println(n);
		int children = n.jjtGetNumChildren();
		for (int i = 0 ; i < children ; ++i)
		{
			printTree(n.jjtGetChild(i), tab+1);
		}
	}

	//----------------------------------------
	/** Compares two solutions. For instance, it can be used to check wether a fixed point was found
	 * or whether two algorithmns came to the same result.
	/**/
	public static void compareSolutions(Map<String, Double> sol1,
			Map<String, Double> sol2, double tolerance) throws Exception {
		double maxDiff = Double.NEGATIVE_INFINITY;
		String maxString = "?unknown?";
		for (Map.Entry<String, Double> e : sol1.entrySet()) {
			double val1 = e.getValue();
			// Every key of sol1 must exist in sol2, otherwise unboxing null throws.
			double val2 = sol2.get(e.getKey());
			// The difference is relative to the larger magnitude; for 100 and 101 it is 1/101.
			double maxVal = Math.max(Math.abs(val1), Math.abs(val2));
			// Wenns unter 10^-8, 0 annehmen, wollen wirs nicht dings machen
			if (maxVal <= 1e-8)
				maxVal = 1;
			double diff = Math.abs(val1 - val2)/maxVal;
			if (diff>maxDiff)
			{
				maxDiff = diff;
				maxString = e.getKey();
			}
			// Stops at the first variable beyond the limit, so the maximum printed below only
			// covers entries checked.
			if (diff > tolerance) {
				throw new Exception("The differance for variable "
						+ e.getKey() + " is too big " + diff + " ("
						+val1+", "+val2+")");
			}
		}
		System.out.println("The maximum differance of " + maxDiff
				+ " occured for variable "+maxString);
	}
	//----------------------------------------
	/** Convert a set of Integers to an array consisting of primitive ints.
	/**/
	public static int[] toPrimitive(Set<Integer> primeSet) {
		int[] res = new int[primeSet.size()];
		// index of array
		int i = 0;
		// The order of the array is the iteration order of the set.
		for (Integer primeVal : primeSet) {
			res[i++] = primeVal;
		}
		return res;
	}
	//----------------------------------------
	/** Prints the LU decomposition of the matrix passed as a parameter.
	 * The determinant itself is not computed; 0 is returned.
	/**/
	public static double determinant(AbstractMatrix m) {
		DenseMatrix A = new DenseMatrix(m);
		DenseMatrix res = new DenseMatrix(m.numRows(),m.numColumns());
		DenseLU lu = DenseLU.factorize(A);
		System.out.println("L=");
		printMatrix(lu.getL());
		System.out.println("U=");
		printMatrix(lu.getU());
		// L*U is printed so it can be compared with the input; with row pivoting it equals the
		// permuted matrix.
		lu.getL().mult(lu.getU(),res);
		System.out.println("L*U=");
		printMatrix(res);
return 0;
	}

	//----------------------------------------
	/** Prints a matrix to standard out.
	/**/
	public static void printMatrix(AbstractMatrix m) {
		for (int y = 0 ; y < m.numRows() ; ++y) {
			System.out.print('[');
			for (int x = 0 ; x < m.numColumns() ; ++x) {
				System.out.print(String.format("%5.3f ", m.get(y,x)));
			}
			System.out.println(']');
		}
	}
	//----------------------------------------
	/** Prints a vector to standard out.
	/**/
	public static void printVector(AbstractVector a) {
		System.out.print('<');
		for (int i = 0 ; i < a.size() ; ++i) {
			System.out.print(String.format(" %5.3f", a.get(i)));
		}
		System.out.println('>');
	}
	//----------------------------------------
	/** Gauss-Seidel Methode
	/**/
	public static DenseVector inverseGaussSeidel(
			DenseMatrix m,
			DenseVector q, double epsilon) {
		int n = q.size();
		// initial guess: q divided by the diagonal
		DenseVector xp = new DenseVector(n); 
		for (int i = 0 ; i < n ; ++i)
		{
			// Every diagonal entry must be nonzero, otherwise this divides by zero.
			xp.set(i, q.get(i)/m.get(i,i));
		}
		double diff;
		do
		{
			diff = 0;
			for (int l = 0 ; l < n ; ++l)
			{
				// The off-diagonal products are added, so the system solved is m[l][l]*x[l] - sum
				// of the other m[l][j]*x[j] = q[l].
				double s = q.get(l);
				for (int j = 0 ; j < n ; ++j)
				{
					// "l-ten Terme auslassen
					if (j!=l)
					{
						s += m.get(l, j)*xp.get(j);
					}
				}
				double nl = s/m.get(l, l);
				diff = Math.max(diff, Math.abs(xp.get(l)-nl));
				// Updated in place, so later rows in this sweep already use the new value, which
				// is what makes this Gauss-Seidel.
				xp.set(l, nl);
			}
		} while (diff > epsilon);
		return xp;
	}
}
