/*
 * A box is a call site inside a parent component that runs another component. It owns one BoxEntry
 * per callee entry and one BoxExit per callee exit, and links every entry to every exit. Its
 * equation methods join the exit lines first and the entry lines second, one per line. Its
 * variable name, the parent name plus separator plus label, is the prefix of every entry and exit
 * name.
 */
package parsers.rmc;

import java.util.Iterator;
import java.util.Vector;

import parsers.Utils;

public class Box
 extends Element
{
  Vector<BoxEntry> entries;
  Vector<BoxExit> exits;
  Component parent;
  Component component;

  /**
   * Both vectors are sized from the callee's entry and exit counts. Each entry then gets an edge
   * with null probability to each exit, so a box with 2 entries and 3 exits holds 6 such edges.
   */
  public Box (Component parent, String label, Component component)
  {
    this.parent = parent;
    this.label = label;
    this.component = component;
    entries = new Vector<BoxEntry>(component.getEntryNum());
    Utils.initialize(entries, BoxEntry.class, entries.capacity(), this);
    exits = new Vector<BoxExit>(component.getExitNum());
    Utils.initialize(exits, BoxExit.class, exits .capacity(), this);
    for (BoxEntry e : entries) {
      for (BoxExit r : exits) {
        e.addEdge(new Edge(null, r));
      }
    }
  }

  // Return equations for box exit is reached
  public String getEquation ()
  {
    StringBuilder str = new StringBuilder();
    for (BoxExit o : exits) {
      str.append(o.getEquation());
      str.append("\n");
    }
    for (BoxEntry i : entries) {
      str.append(i.getEquation());
      str.append("\n");
    }
    // Removing the trailing newline expects at least one exit or entry line to have been appended.
    str.deleteCharAt(str.length()-1);
    return str.toString();
  }

  //return equation vector x = A x + c
  String getEquation (int ext)
  {
    StringBuilder str = new StringBuilder();
    //first exit equations
    for (BoxExit o : exits) {
      str.append(o.getEquation(ext));
      str.append("\n");
    }
    //then entry
    for (BoxEntry i : entries) {
      str.append(i.getEquation(ext));
      str.append("\n");
    }
    str.deleteCharAt(str.length()-1);
    return str.toString();
  }
  
  /**
   * Lists the termination-time lines for one exit index, in the same exit-then-entry order as
   * getEquation(int).
   */
  public String getTerminationTimeEq(int ext) {
    StringBuilder str = new StringBuilder();
    //first exit equations
    for (BoxExit o : exits) {
      str.append(o.getTerminationTimeEq(ext));
      str.append("\n");
    }
    //then entry
    for (BoxEntry i : entries) {
      str.append(i.getTerminationTimeEq(ext));
      str.append("\n");
    }
    str.deleteCharAt(str.length()-1);
    return str.toString();
  }


  BoxEntry getEntry (int num)
  {
    return entries.get(num);
  }

  BoxExit getExit (int num)
  {
    return exits.get(num);
  }

  public Iterator<BoxEntry> getEntries ()
  {
    return entries.iterator();
  }

  public Iterator<BoxExit> getExits ()
  {
    return exits.iterator();
  }


  public String toString ()
  {
    return "Box " + component.getName();
  }

  @Override
  String getVarName ()
  {
    // Box entries and exits build their names on this one, so changing the label renames all their
    // variables.
    StringBuilder str = new StringBuilder(parent.getName());
    str.append(Utils.SEPARATOR);
    str.append(label);
    return str.toString();
  }

  public Component getParent ()
  {
    return parent;
  }

	public Component getComponent() {
		return component;
	}

}
