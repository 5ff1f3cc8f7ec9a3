package evlania;

import java.util.HashSet;

import org.nfunk.jep.ASTConstant;
import org.nfunk.jep.ASTFunNode;
import org.nfunk.jep.ASTStart;
import org.nfunk.jep.ASTVarNode;
import org.nfunk.jep.ParseException;
import org.nfunk.jep.ParserVisitor;
import org.nfunk.jep.SimpleNode;
import org.nfunk.jep.Variable;

/**
 * Collects every non-constant variable that occurs in an expression into the given HashSet.
 */
public class EnumVariablesVisitor implements ParserVisitor {

	/*
	 * This is not supposed to be used
	 */
	public Object visit(SimpleNode node, Object data) throws ParseException {
		throw new ParseException(this.toString()+": encountered a simple node, problem with visitor.");
	}

	/* 
	 * this carries no info itself, so we pass on to the children
	 */
	public Object visit(ASTStart node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

	/*
	 * This is used in actually traversing the component, so we recursively send it over to the children
	 */
	public Object visit(ASTFunNode node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

	/*
	 * This means we reached a leaf. We expect data to be a HashSet, where we
	 * store every non-constant variable that we encounter
	 */
	@SuppressWarnings("unchecked")
	public Object visit(ASTVarNode node, Object data) throws ParseException {
		// Constant variables are skipped, so only unknowns count as dependencies.
		if (!node.getVar().isConstant())	((HashSet<Variable>) data).add(node.getVar());
		return data;
	}

	/*
	 * this carries no info, so we pass on to the children
	 */
	public Object visit(ASTConstant node, Object data) throws ParseException {
		return node.childrenAccept(this, data);
	}

}
