package parsers.rssg;

/**
 * Component of an RSSG: an RMC component (parsers.rmc.Component implements this type) whose
 * nodes may belong to the min or max player.
 */
public interface Component {

	int getExitNum();

	String getName();
}
