/*
 * Detects the host operating system once, when the class loads, and derives platform defaults from
 * it: a monospaced font name and a path to the Graphviz dot program. Also provides small string
 * helpers.
 */
package uk.ac.ed.inf.reproma;

public class Utils {
	
	public static enum OSType {
		Windows, Linux, MacOS, Unknown
	}
	
	public static OSType osType; 
	
	public static String newlineChar = System.getProperty("line.separator");

	static {
		String os = System.getProperty("os.name");
		if (os.indexOf("Windows")!=-1) osType = OSType.Windows;
		else if (os.indexOf("Linux")!=-1) osType = OSType.Linux;
		else if (os.indexOf("Mac")!=-1) osType = OSType.MacOS;
		else osType = OSType.Unknown;
	}
	
	/**
	 * Null gives the empty string, and everything from the last dot on is cut, so a.b.txt becomes
	 * a.b and .bashrc becomes empty.
	 */
	public static String removeExtension(String s) {

	    if (s == null) {
	    	return "";
	    }

	    // Remove the extension.
	    int extensionIndex = s.lastIndexOf('.');
	    if (extensionIndex == -1) {
	    	return s;
	    } 
	    else {
	    	return s.substring(0, extensionIndex);
	    }
	}
	
	/**
	 * Matches only the whole platform separator, so on Windows a lone \n does not count as a
	 * newline.
	 */
	public static boolean isNewLineChar(String string) {
		return string.equals(newlineChar);
	}

	public static String defaultFont;
	public static String dotPath;
	static {
		// Runs after the first static block, which has already set osType.
		switch (osType)
		{
			case Windows:
				defaultFont = "Courier New";
				dotPath = "C:\\Program Files\\Graphviz\\bin\\dot.exe";
				break;
			case Linux:
				defaultFont = "Courier";
				dotPath = "/usr/bin/dot";
				break;
			case MacOS:
				defaultFont = "Courier New";
				dotPath = ".";
				break;
			case Unknown:
				defaultFont = "Courier";
				dotPath = "";
				break;
		}

	}
}
