/*
 * Differentiates a polynomial with respect to one variable and builds the result as a JEP
 * expression tree through the DJep node factory. The polynomial is a list of monomial maps, where
 * each variable name maps to its integer exponent and the coefficient sits under "*CONST*".
 * differentiate combines the terms, buildExprForMonomials differentiates one monomial, and
 * buildMono builds each variable power.
 */
package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.lsmp.djep.djep.DJep;
import org.lsmp.djep.xjep.NodeFactory;
import org.nfunk.jep.Node;
import org.nfunk.jep.ParseException;

public class Differentiator {
	
	private NodeFactory factory;
	private DJep djep;

	Differentiator(DJep d){
		djep=d;
		factory=djep.getNodeFactory();
	}
	
	public Node differentiate(ArrayList<HashMap<String, Object>> monolist, String varName) throws ParseException{
		if (monolist.size()==0) {
			return factory.buildConstantNode(0.0);
		} else if (monolist.size()==1) {
			return buildExprForMonomials(monolist.get(0), varName);
		} else {
			//constant terms are summed into a single constant node
			ArrayList<Node> nodes = new ArrayList<Node>();
			// Stays null when no term's derivative is constant, so no constant node is added then.
			Double constantSum=null;
			for (HashMap<String, Object> map : monolist){
				Node n=buildExprForMonomials(map, varName);
				if(djep.getTreeUtils().isConstant(n)) {
					if (constantSum!=null) 
						constantSum =constantSum+(Double) djep.getTreeUtils().getValue(n);
					else 
						constantSum =(Double) djep.getTreeUtils().getValue(n);
				} else nodes.add(n);
			}
			if (constantSum!=null) {
				nodes.add( factory.buildConstantNode(constantSum));
			} 
			// If every term was constant, only the summed constant is left. For example, 3x and 2y
			// by x give 3.0 and 0.0, so the result is the single constant 3.0.
			if (nodes.size()>1) {
				Node[] children= new Node[nodes.size()];
				nodes.toArray(children);
				return factory.buildOperatorNode(djep.getOperatorSet().getAdd(), children);
			} else return nodes.get(0);
		}
	}
	
	private Node buildExprForMonomials(HashMap<String, Object> monomial, String varName) throws ParseException{
		Integer pow=(Integer) monomial.get(varName);
		Double coef= (Double) monomial.get("*CONST*");
		
		// A monomial without varName has derivative 0.
		if(pow!=null) {
			Double newcoef;
			if(coef!=null) {
				// A coefficient of 2 with x^3 gives newcoef 6 and exponent 2. The other factors
				// follow the power, and the coefficient comes last.
				newcoef=coef*pow; 
			} else newcoef=pow.doubleValue();
			pow--;
			
			ArrayList<Node> nodes= new ArrayList<Node>(monomial.size());

			if (pow!=0){
				nodes.add(buildMono(varName,pow));
			}
			
			for (Map.Entry<String, Object> entry : monomial.entrySet()){
				if (!entry.getKey().equals("*CONST*")&&
						!entry.getKey().equals(varName)){
					nodes.add(buildMono( entry.getKey(),(Integer) entry.getValue()));
				}
			}
			// A coefficient of 1 is dropped unless nothing else remains. So x alone becomes the
			// constant 1.0, not an empty product.
			if( (nodes.isEmpty())||(newcoef!=1)) // we have a coefficient
				nodes.add(factory.buildConstantNode(newcoef));
			
			if (nodes.size()>1) {
				Node[] children= new Node[nodes.size()];
				nodes.toArray(children);
				return factory.buildOperatorNode(djep.getOperatorSet().getMultiply(), children);
			} else {
				return nodes.get(0);
			}
			
		}else {
			return factory.buildConstantNode(0.0);
			}
	}
	
	/**
	 *  returns the monomial consisting of the variable varName to the power expo
	 */
	private Node buildMono(String varName, Integer expo) throws ParseException{
		// Variables must already exist in djep, or building the node fails.
		if ( djep.getVar(varName)==null)
			throw new ParseException("buildMono invoked with non-existing variable" +varName+ " and count "+expo);
		if (expo != 1)
			return factory.buildOperatorNode(djep.getOperatorSet().getPower()
					, factory.buildVariableNode(djep.getVar(varName))
					, factory.buildConstantNode(expo.doubleValue()));
		else 
			return factory.buildVariableNode( djep.getVar( varName ) );
	}
}
