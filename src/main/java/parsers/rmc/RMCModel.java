/*
 * Collects the parsed components keyed by name and prints each one's equations in turn. A
 * component added under an existing name replaces the earlier one, and printing follows HashMap
 * order.
 */
package parsers.rmc;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class RMCModel {

  private HashMap<String, Component> components;

  public RMCModel ()
  {
    components = new HashMap<String, Component>();
  }

  Component getComponent (final String name) {
    return components.get(name);
  }
  
  public List<Component> getComponents() {
    // Returns a new list, so changing it leaves the model's map untouched.
    return new ArrayList<Component> (components.values());
  }

  void addComponent (final Component component) {
    components.put(component.getName(), component);
  }

  public void  outputEquations (final PrintStream out)
  {
    //print the equations for each of the components
    for (Component c : components.values()) {
      c.printEquations(out);
    }
  }
  
  public void  outputTerminationTimeEq (final PrintStream out)
  {
    //print the equations for each of the components
    for (Component c : components.values()) {
      c.printTerminationTimeEq(out);
    }
  }


}
