/*
 * A box exit is where control comes back to the calling component after the callee leaves through
 * this numbered exit. Its name is the box name, separator, BOX_EXIT marker and number.
 */
package parsers.rmc;

import parsers.Utils;

public class BoxExit
	 extends Element
{
  int number;
  Box parent;

  public BoxExit(Box parent, int number)
  {
    this.parent = parent;
    this.number = number;
    label = Integer.toString(number);
  }

  @Override
  String getVarName()
  {
    StringBuilder str = new StringBuilder(parent.getVarName());
    str.append(Utils.SEPARATOR).append(Utils.BOX_EXIT);
    str.append(number);
    return str.toString();
  }

  public int getNumber ()
  {
    return number;
  }

  public Box getParent()
  {
    return parent;
  }
}
