/*
 * Holds shared constants and static helpers. A static initializer reads the os.name property once,
 * classifies the running operating system and derives labelAngle from that. The helper methods
 * reverse a list in place, fill a collection by reflection and compute a greatest common divisor.
 */
package parsers;

import java.lang.reflect.InvocationTargetException;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/*
 * Global settings and auxiliary methods.
 */

public class Utils {
	// epsilon
	public static final double PROB_SUM = 1, PROB_ZERO = 0, PROB_ERROR = 1e-5;

	// param modes
	public static final int RANDOM_PLAY = 0, MIN_PLAY = 1, MAX_PLAY = 2;
	
	// representation of params
	public static final char SEPARATOR = '_';

	// return symbols
	public static final String BOX_EXIT = "ret";
	public static final String COMP_EXIT = "ext";
	
	//which OS
	public static OSType osType;
	
	public static String labelAngle;
	
	static {
		// The checks run in order, so a name matching several keywords gets the first match, and
		// any other name is Unknown.
		String OSName = System.getProperty("os.name");
		
		if (OSName.indexOf("Windows") != -1) { 
			osType = OSType.Windows;
		} else if(OSName.indexOf("Linux") != -1) {
			osType = OSType.Linux;
		} else if(OSName.indexOf("Mac") != -1) {
			osType = OSType.MacOS;
		} else {
			osType = OSType.Unknown;
		}
		
		// Only Linux gets a label angle of 45; every other type gets 0.
		switch (osType) {
		case Unknown:
			labelAngle = "0";
			break;			
		case MacOS:
			labelAngle = "0";
			break;
		case Windows:
			labelAngle = "0";
			break;
		case Linux:
			labelAngle = "45";
			break;
		}
	}

	public enum OSType {
		Windows, Linux, MacOS, Unknown
	}

	public static int getMAX_PLAY() {
		return MAX_PLAY;
	}

	public static int getMIN_PLAY() {
		return MIN_PLAY;
	}

	public static int getRANDOM_PLAY() {
		return RANDOM_PLAY;
	}

	public static <T> List<T> reverse(List<T> r) {
		Collections.reverse(r);
		return r;
	}

	/**
	 * Adds num new objects, each built through the public constructor whose parameters are exactly
	 * o's runtime class and int, passing o and the index 0 to num-1. A reflection failure is
	 * printed and ends the loop, and objects already added stay.
	 */
	public static <T> void initialize(Collection<T> c, Class<T> cl, int num,
			Object o) {
		try {
			for (int i = 0; i < num; i++) {
				c.add(cl.getConstructor(o.getClass(), int.class).newInstance(o,
						i));
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Euclid's algorithm after a swap so that a >= b. Example: 12 and 60 become 60 and 12, 60 % 12
	 * is 0, and 12 is returned. With b of 0 the loop is skipped and a is returned, so GCD(1001, 0)
	 * is 1001.
	 */
	public static  int GCD(int a, int b) {
		if (b > a) {
			int tmp = a;
			a = b;
			b = tmp;
		}
		while (b > 0) {
			int tmp = b;
			b = a % b;
			a = tmp;
		}
		return a;
	}

	public static String getLabelAngle() {
		return labelAngle;
	}
}
