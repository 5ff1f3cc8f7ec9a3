package evlania;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.nfunk.jep.ParseException;
import org.nfunk.jep.Variable;

/**
 * A linear combination that maps each variable to its coefficient, with the constant kept under
 * the null key CONST.
 */
public class LinearExpression {
	
	private HashMap<Variable,Double> map;
	final static Variable CONST=null;
	
	LinearExpression(){
		map= new HashMap<Variable,Double>();
		map.put(CONST, 0.0);
	}
	
	LinearExpression(Variable var){
		this();
		map.put(var, 1.0);
	}
	
	/**
	 * This one holds only the constant, so its map size is 1, which multiply uses to spot a
	 * scalar.
	 */
	LinearExpression(Double val){
		map=new HashMap<Variable,Double>();
		map.put(CONST, val);
	}
	
	/**
	 * This modifies the larger one, and returns it at the end
	 * @param l1
	 * @param l2
	 * @return
	 */
	public static LinearExpression add(LinearExpression l1, LinearExpression l2){
		//Make sure that the first one has the greater length
		if (l1.map.size()<l2.map.size()) {
		LinearExpression temp=l1;
		l1=l2;
		l2=temp;
		}
		for (Map.Entry<Variable, Double> entry : l2.map.entrySet()){
			Double tempnum=l1.map.get( entry.getKey() );
			if(tempnum==null){
				l1.map.put(entry.getKey(), entry.getValue());
			}else {
				l1.map.put(entry.getKey(), tempnum+entry.getValue());
			}
		}
		return l1;
	}
	
	public static LinearExpression subtract(LinearExpression l1, LinearExpression l2){		
		return add(l1, negate(l2));
	}
	
	
	public static LinearExpression negate(LinearExpression l){
		for (Map.Entry<Variable,Double> entry : l.map.entrySet()){
			entry.setValue(-entry.getValue());
		}
		return l;
	}
	
	/**
	 * Right only if at most one of them has a map of length above one
	 * @param l1
	 * @param l2
	 * @return
	 * @throws ParseException 
	 */
	public static LinearExpression multiply(LinearExpression l1, LinearExpression l2) throws ParseException{
		//Make sure that the first one has the greater length
		if (l1.map.size()<l2.map.size()) {
		LinearExpression temp=l1;
		l1=l2;
		l2=temp;
		}
		//l2 has the constant it seems
		if(l2.map.size()>1) throw new ParseException("Encountered a non-linear component"
				+ " multiplying "+l1+" by "+l2);
		
		double factor = l2.map.get(CONST).doubleValue();
		for (Map.Entry<Variable,Double> entry : l1.map.entrySet()){
			entry.setValue(factor*entry.getValue());
		}
		return l1;
	}
	
	public Double getConstant(){
		return map.get(CONST);
	}
	
	public Double setConstant(Double d){
		return map.put(CONST, d);
	}
	
	public ArrayList<Pair<Variable,Double>> getEntries(){
		ArrayList<Pair<Variable,Double>> pairs=new ArrayList<Pair<Variable,Double>>();
		for (Map.Entry<Variable, Double> entry: map.entrySet()){
			// The constant is left out, so only variable terms are returned.
			if(entry.getKey()!=CONST) pairs.add(new Pair<Variable,Double>(entry.getKey(), entry.getValue()));
		}
		return pairs;
	}
	
	public void addToCoefficient(Variable v, Double i){
		Double cur=map.get(v);
		if(cur!=null)
			map.put(v, cur+i);
		else
			map.put(v, i);
	}
	
	public String toString(){
		StringBuilder sb= new StringBuilder(this.getConstant().toString());
		for (Map.Entry<Variable,Double> entry : map.entrySet()){
			if(entry.getKey()!=CONST) sb.append(" + "+entry.getValue()+"*"+entry.getKey().getName());
		}
		return sb.toString();
	}
	
	public static void main(String[] args) {
		
	}

}
