package evlania;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;

/**
 * Turns an expression into a LinearExpression, throwing when it is not linear in its variables.
 */
public class LinearEqVisitor implements ParserVisitor {

	/* This should not be used, since we expect only leaves to be varnodes
	 * and up to one deep for function nodes
	 * @see org.nfunk.jep.ParserVisitor#visit(org.nfunk.jep.SimpleNode, java.lang.Object)
	 */
	public Object visit(SimpleNode node, Object data) throws ParseException {
		//throw an exception
		throw new ParseException("encountered simple node"+node.getId());
	}

	/* This should not be used, it has no information
	 * @see org.nfunk.jep.ParserVisitor#visit(org.nfunk.jep.ASTStart, java.lang.Object)
	 */
	public Object visit(ASTStart node, Object data) throws ParseException {
		//throw an exception
		throw new ParseException("encountered start node"+node.getId());
	}

	/* This is used for operations, be it belonging to supported linear operations,
	 * or unsupported ones, which throw an exception
	 * @see org.nfunk.jep.ParserVisitor#visit(org.nfunk.jep.ASTFunNode, java.lang.Object)
	 */
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		int children = node.jjtGetNumChildren();
		// There must be at least one child, so we get it.
		LinearExpression resultAcc= (LinearExpression) node.jjtGetChild(0).jjtAccept(this, null);
		
		if (node.getName().equals("*")) {
			//from the second to the last child
			for (int i = 1; i < children; i++) {
				// LinearExpression.multiply throws unless one factor is a plain constant, so
				// products of variables are rejected here.
				resultAcc = LinearExpression.multiply(resultAcc,
							(LinearExpression) node.jjtGetChild(i).jjtAccept(this,  null)
							);
			}
			return resultAcc;
		}
		else if (node.getName().equals("+")) {
			//from the second to the last child
			for (int i = 1; i < children; i++) {
				resultAcc = LinearExpression.add(resultAcc,
							(LinearExpression) node.jjtGetChild(i).jjtAccept(this,null)
							);
			}
			return resultAcc;
		}
		else if (node.getName().equals("-")) {
			//from the second to the last child
			for (int i = 1; i < children; i++) {
				resultAcc = LinearExpression.subtract(resultAcc, 
							(LinearExpression) node.jjtGetChild(i).jjtAccept(this,null)
							);
			}
			return resultAcc;
		}
		
		else if (node.getName().equals("UMinus")) {
			//we adjust resultAcc for the new value
			resultAcc = LinearExpression.negate(resultAcc);
			return resultAcc;
		}
		else throw new ParseException("encountered unsupported function: " + node.getName());
	}

	
	/* This is the operation that would be used for variables
	 * @see org.nfunk.jep.ParserVisitor#visit(org.nfunk.jep.ASTVarNode, java.lang.Object)
	 */
	public Object visit(ASTVarNode node, Object data) throws ParseException {
			return new LinearExpression(node.getVar());
}

	public Object visit(ASTConstant node, Object data) throws ParseException {
		return new LinearExpression( (Double) node.getValue() );
	}

}
