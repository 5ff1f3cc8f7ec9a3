/*
 * A labelled internal node of a component. Its equation variable is the component name, separator
 * and label, while toString shows only the label.
 */
package parsers.rmc;

import parsers.Utils;

public class Node
 extends Element
{
   Component parent;

   Node (Component parent, String label)
   {
     this.parent = parent;
     this.label = label;
   }
   
   /** Return string for the node.
    * 
    * */

  String getVarName()
  {
    StringBuilder str = new StringBuilder(parent.getName());
    str.append(Utils.SEPARATOR).append(label);
    return str.toString();
  }

  public String toString()
  {
    return "Node " + label; 
  }
}
