/*
 * An edge is one outgoing transition of an Element, holding its destination and a probability. The
 * edges Box creates from entries to exits carry a null probability.
 */
package parsers.rmc;

/**
 * Edge is a transition rule, i.e. $from \rightarrow_{prob} to$.
 *
 */
public class Edge {
	private parsers.Number prob;
  private Element dest;

  public Edge (final parsers.Number prob, final Element to) {
    this.prob = prob;
    this.dest = to;
  }

  public Element getDest() {
    return dest;
  }

  public void setDest(final Element dest) {
    this.dest = dest;
  }

  public parsers.Number getProb() {
    return prob;
  }
  
  public void setProb(final parsers.Number prob) {
    this.prob = prob;
  }
  
}
