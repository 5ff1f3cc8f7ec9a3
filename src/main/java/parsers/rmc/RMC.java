/*
 * Reads an RMC description from the file named by the first argument, or from standard input, and
 * parses it into an RMCModel. It then writes the reachability and termination-time equation
 * systems to two files. Any Exception prints NOK and any Error prints Oops, each followed by its
 * stack trace.
 */
package parsers.rmc;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

public class RMC {

  final static String loggerProperties = "rmc.properties";

  public static void main(final String args[]) throws ParseException {

    InputStream inputStream;

    if (args.length > 0) {
      try {
        inputStream = new FileInputStream(args[0]);
      } catch (FileNotFoundException ex) {
        // A missing file falls back to standard input, but the output names still come from
        // args[0].
        System.out.println("File " + args[0] + " not found! Reading from standard input...");
        inputStream = System.in;
      }
    } else {
      inputStream = System.in;
    }
    RMCModel model = new RMCModel ();
    try {
      // ###### parse input
      new RMCParser(inputStream).Input(model);
      // Output names drop the text from the last dot onward, so model.rmc gives model.eq and
      // model-term.eq.
      int i = args[0].lastIndexOf('.');
      // keep the whole name when there is no extension to strip
      String base = i >= 0 ? args[0].substring(0, i) : args[0];
      PrintStream out = new PrintStream (new FileOutputStream (base+".eq"));
      model.outputEquations(out);
      out.close();
      out = new PrintStream (new FileOutputStream (base+"-term.eq"));
      model.outputTerminationTimeEq(out);
      out.close();
      System.out.println("Goodbye.");
    } catch (Exception e) {
      System.out.println("NOK.");
      e.printStackTrace();
    } catch (Error e) {
      System.out.println("Oops.");
      e.printStackTrace();
    }
  }

}
