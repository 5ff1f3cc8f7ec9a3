package evlania;

import java.util.HashMap;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

/**
 * Folds a product into a map of variable exponents plus the coefficient under "*CONST*", for
 * example 2*x*x*y gives x=2, y=1, *CONST*=2.0.
 */
public class GroupMonomialsVisitor implements ParserVisitor {

	/**
	 * This method is not supposed to be used
	 */
	public Object visit(SimpleNode node, Object data) throws ParseException {
		throw new ParseException("Encountered simple node"+node.getId());
	}

	/**
	 * This method is not supposed to be used, since it carries no information
	 */
	public Object visit(ASTStart node, Object data) throws ParseException {
		throw new ParseException("Encountered start node"+node.getId());
	}

	/**
	 * Multiplications are traversed, a unary minus adds a factor of -1
	 */
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		if(node.getName().equals("*")){
			node.childrenAccept(this, data);
		} else if (node.getName().equals("UMinus")){
			// A negation counts as a factor of -1.0 folded into the coefficient.
			ASTConstant dummy= new ASTConstant(-1);
			dummy.setValue(-1.0);
			visit(dummy,data);
			node.childrenAccept(this, data);
		} else throw new ParseException("Encountered in a component unsupported function "
				+node.getName()+"(was expecting multiplication)");
		return data;
	}
 
	/**
	 * Counts the exponent of the variable in the map
	 */
	@SuppressWarnings("unchecked")
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		HashMap<String,Integer> map= (HashMap<String,Integer>) data;
		String key= node.getName();
		Integer count=map.get(key);
		Integer newval;
		// Each occurrence of a variable raises its exponent by one.
		if (count==null) newval= new Integer(1);
		else newval=count+1;
		map.put(key, newval);
		return data;
	}

	/**
	 * Multiplies the constant into the coefficient stored under "*CONST*"
	 */
	@SuppressWarnings("unchecked")
	public Object visit(ASTConstant node, Object data) throws ParseException {
		HashMap<String,Double> map= (HashMap<String, Double>) data;
		String key="*CONST*";
		Double coef=map.get(key);
		Double newval;
		if (coef==null) newval= (Double) node.getValue();
		else newval=coef*(Double) node.getValue();
		map.put(key, newval);
		return data;
	}

}
