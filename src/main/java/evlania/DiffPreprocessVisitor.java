package evlania;

import java.util.ArrayList;
import java.util.HashMap;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

/**
 * Flattens a sum of monomials into a list of maps, one per monomial, for the Differentiator.
 */
public class DiffPreprocessVisitor implements ParserVisitor {
	
	GroupMonomialsVisitor monoVisitor=new GroupMonomialsVisitor();

	/**
	 * This method is not supposed to be used
	 */
	public Object visit(SimpleNode node, Object data) throws ParseException {
		//throw exception
		throw new ParseException("encountered simple node"+node.getId());
	}

	/**
	 * This method is not supposed to be used
	 */
	public Object visit(ASTStart node, Object data) throws ParseException {
		//Throw exception
		throw new ParseException("encountered start node"+node.getId());
	}

	
	/**
	 * This is used for monomials, we add a monomial as a hashmap to the list
	 */
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		@SuppressWarnings("unchecked")
		ArrayList<Object> myData=(ArrayList<Object>) data;
		// Only a product, a negation, a sum, a single variable or a constant is accepted; any
		// other function node makes the whole equation unsupported.
		if ( (node.getName().equals("UMinus")) ||
				(node.getName().equals("*"))){
			HashMap<String, Object> monomial=new HashMap<String, Object>();
			//group the factors of this monomial into the map
			node.jjtAccept(monoVisitor, monomial);
			//add it to the data Object
			myData.add(monomial);
		} else if(node.getName().equals("+")){
			// Nested sums are flattened, so every monomial lands in the same list.
			for (int i=0; i< node.jjtGetNumChildren() ; i++){
				node.jjtGetChild(i).jjtAccept(this, data);
			}
		} else throw new ParseException("encountered unsupported function: "+ node.getName());
		return data;
	}

	/**
	 * This is used for single variables, which we treat specially
	 */
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		@SuppressWarnings("unchecked")
		ArrayList<Object> myData=(ArrayList<Object>) data;
		// A bare variable becomes the monomial with that variable to the power 1.
		HashMap<String, Object> monomial=new HashMap<String, Object>();
		//group the factors of this monomial into the map
		node.jjtAccept(monoVisitor, monomial);
		//add it to the data Object
		myData.add(monomial);
		return data;
	}

	/**
	 * This will be used for pure constants
	 */
	public Object visit(ASTConstant node, Object data) throws ParseException {
		@SuppressWarnings("unchecked")
		ArrayList<Object> myData=(ArrayList<Object>) data;
		// A bare constant becomes a monomial holding only a coefficient, whose derivative is zero.
		HashMap<String, Object> monomial=new HashMap<String, Object>();
		//group the factors of this monomial into the map
		node.jjtAccept(monoVisitor, monomial);
		//add it to the data Object
		myData.add(monomial);
		return data;
	}

}
