/*
 * Models entering a box through one callee entry. Its equations link this entry's variable to the
 * callee entry's variable and to the box exits its edges lead to. Its name is the box name plus
 * separator plus entry number.
 */
package parsers.rmc;

import parsers.Utils;

public class BoxEntry
 extends Element
{
  int number;
  Box parent;

  public BoxEntry(Box parent, int number)
  {
    this.parent = parent;
    this.number = number;
    label = Integer.toString(number);
  }

  @Override
  String getVarName()
  {
    StringBuilder str = new StringBuilder(parent.getVarName());
    str.append(Utils.SEPARATOR).append(number);
    return str.toString();
  }

  public int getNumber ()
  {
    return number;
  }

  @Override
  public String getEquation()
  {
    StringBuilder e = new StringBuilder(getVarName());
    e.append("=");
    // Each edge to a box exit adds one term: the callee entry's plain variable times that exit's
    // variable.
    for (Edge t : transitions) {
      //exit we are going to
      e.append(parent.getComponent().getEntry(getNumber()).getVarName());
      e.append("*");
      //return node that continue
      e.append(t.getDest().getVarName());
      e.append("+");
    }
    e.deleteCharAt(e.length()-1);
    return e.toString();
  }
  
  @Override
  String getEquation(int ext)
  {
    StringBuilder e = new StringBuilder(getVarName(ext));
    e.append("=");
    // Each term pairs the callee entry's variable for reaching exit r with r's variable for
    // reaching ext. For example, entry 0, an edge to exit 2 and ext 1 give "entry 0 for exit 2 *
    // box exit 2 for exit 1". The cast expects every edge to end at a BoxExit, as the edges the
    // Box constructor adds do.
    for (Edge t : transitions) {
      //exit we are going to
      e.append(parent.getComponent().getEntry(getNumber()).getVarName(((BoxExit) t.getDest()).getNumber()));
      e.append("*");
      //return node that continue
      e.append(t.getDest().getVarName(ext));
      e.append("+");
    }
    e.deleteCharAt(e.length()-1);
    return e.toString();
  }
  
  @Override
  public String getTerminationTimeEq(int ext) {
    StringBuilder e = new StringBuilder(getVarName(ext));
    e.append("=");
    //TODO take into account one-step terminattion
    for (Edge t : transitions) {
      //exit we are going to
      e.append(parent.getComponent().getEntry(getNumber()).getVarName(((BoxExit) t.getDest()).getNumber()));
      // For termination time the two parts are added instead of multiplied.
      e.append("+");
      //return node that continue
      e.append(t.getDest().getVarName(ext));
      e.append("+");
    }
    e.deleteCharAt(e.length()-1);
    return e.toString();
  }

  @Override
  boolean checkEdges()
  {
    // Box entry edges carry a null probability, so this only requires at least one edge instead of
    // summing probabilities.
    return (transitions.size() > 0);
  } 

  public Box getParent()
  {
    return parent;
  }


}
