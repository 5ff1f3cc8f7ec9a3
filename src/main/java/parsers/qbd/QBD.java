package parsers.qbd;

import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

/*
 * Main class, entry point. Should be called as qbd model [model2 [model3 ...]] whereas 'model' are a Quasi Birth-Death specification file names.
 * If no model is specified, one is read from the standard input.
 * 
 * Writes the generated output for each model to a file named after the model with a ".txt" suffix.
 */

public class QBD {

	public static void main(String[] args) {
		InputStream in;
		PrintStream result;

		// With no arguments the loop runs once, on the standard input.
		int runs = args.length > 0 ? args.length : 1;
		for (int i = 0; i < runs; i++) {
			try {
				in = args.length > 0 ? new FileInputStream(args[i]) : System.in;
				if (args.length > 0)
					System.out.println("Parsing file " + args[i] + "...");
				else
					System.out
							.println("Reading QBD specification from the standard input:");
			} catch (FileNotFoundException e) {
				System.out.println("File " + args[i] + " not found! Skipping...");
				// A missing file only skips that argument.
				continue;
			}

			QBDModel model = new QBDModel();				
			try (InputStream source = in) {
				QBDParser parser = new QBDParser(source, "UTF-8");
				parser.Input(model);
				// without file arguments the result goes to the standard output
				result = args.length > 0 ? new PrintStream(new BufferedOutputStream(
						new FileOutputStream(args[i] + ".txt"))) : System.out;
				model.outputSMC(result);
				// Only file outputs are closed; System.out is flushed instead so later messages
				// still print.
				if (args.length > 0)
					result.close();
				else
					result.flush();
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
}
