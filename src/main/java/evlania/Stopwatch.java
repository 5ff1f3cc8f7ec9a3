package evlania;

/** Time measurement of the difference between the calls of the methods <code>start</code> and <code>stop</code>.
 * All these calls are aggregated, the time measured and the number of calls is stored.
 * <p><em>Note:<em/> 
 * Real time is measured as Java sees it. It may differ from the time in the OS. 
/**/
public class Stopwatch {
	/** Creates a new StopWatch which is not yet started.
	 */
	public Stopwatch() {
	}
	//----------------------------------------
	/** Remembers the current time for a start point. 
	/**/
	public void start() {
		// nanoTime is only meaningful as a difference, so only start-to-stop spans are summed.
		nanoStart = System.nanoTime();
	}
	/** Remembers the current time for a stop point.
	 * Then, it differences of start and stop are summed and counted.
	 * @see #nanoDiff()
	 * @see #getRuns()
	/**/
	public void stop() {
		nanoStop = System.nanoTime();
		// Without a matching start this adds the span since the last start or since 0.
		nanoSum += nanoStop-nanoStart;
		runs++;
	}
	//----------------------------------------
	/** Add the number of nanoseconds directly to the internal counter.
	/**/
	public void add(long nanoseconds) {
		nanoSum += nanoseconds;
		runs++;
	}
	//----------------------------------------
	public long getRuns() {
		return runs;
	}
	public long nanoDiff() {
		return nanoSum;
	}
	public long miliDiff() {
		// Integer division truncates; 2,999,999 ns give 2 ms.
		return nanoSum/(1000*1000);
	}
	//----------------------------------------
	public String inSeconds() {
		long m = miliDiff();
		long s = m/1000;
		// For 1234 ms this gives "1.234"; %03d keeps the leading zeros of the millisecond part.
		return String.format("%d.%03d",
				s, m - (s * 1000) );
	}
	/** 
	 * @return The time elapsed divided by the number of measurements made.
	/**/
	public String averageInSeconds() {
		long m = miliDiff();
		// With no runs the total is shown instead of dividing by zero.
		if (runs!=0)
			m /= runs;
		long s = m/1000;
		return String.format("%d.%03d",
				s, m - (s * 1000) );
	}
	//----------------------------------------
	/** Gives the total time back. The format is <hours>h<minutes>m<seconds>.<milliseconds>s.
	/**/
	public String toString() {
		long m = miliDiff();
		long h = (m/(3600*1000));
		// For 3,723,456 ms this gives h=1, min=2, s=3, m=456, printed as "1h 2m 3.456s".
		m -=  (h * 1000) * 60 * 60;
		int min = (int) (m/(60*1000));
		m -=  (min * 1000) * 60;
		int s = (int) (m/1000);
		m -=  (s * 1000);
		return String.format("%dh%2dm%2d.%03ds",
				h, min, s, m);
	}
	//----------------------------------------
	public static void main(String[] args) throws InterruptedException {
		Stopwatch w = new Stopwatch();
		w.start();
		Thread.sleep(1000);
		w.stop();
		System.out.println(w);
		System.out.println("in sec: " + w.inSeconds());
		System.out.println("avg: " + w.averageInSeconds());
		w.start();
		Thread.sleep(1000);
		w.stop();
		System.out.println(w);
		System.out.println("in sec: " + w.inSeconds());
		System.out.println("avg: " + w.averageInSeconds());
		// Empty start/stop pairs add runs with almost no time, so the average shown drops sharply.
		for (int i = 0 ; i < 1000 ; ++i)
		{
			w.start();
			w.stop();
		}
		System.out.println(w);
		System.out.println("in sec: " + w.inSeconds());
		System.out.println("avg: " + w.averageInSeconds());
	}
	//----------------------------------------
	/** Formats a number of nanoseconds as seconds with milliseconds.
	/**/
	public static String toSeconds(long nanoSeconds) {
		long m = nanoSeconds/(1000*1000);
		long s = m/1000;
		return String.format("%d.%03d",
				s, m - (s * 1000) );
	}
	//==========================
	/** Resets this instance.
	/**/
	public void reset() {
		nanoStart = 0;
		nanoStop = 0;
		nanoSum = 0;
		runs = 0;
	}
	private long nanoStart=0;
	private long nanoStop=0;
	private long nanoSum=0;
	private long runs=0;
}
