package evlania;

/**
 * Two values kept together, such as a variable and its coefficient.
 */
public class Pair<L, R> {
	public L left;
	public R right;

	public Pair(L left, R right) {
		this.left = left;
		this.right = right;
	}
}
