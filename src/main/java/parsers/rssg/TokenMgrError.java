package parsers.rssg;

/**
 * Lexical error of an RSSG source, as RMCParser reported it.
 */
public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	/** 1-based line of the error. */
	public int errorLine;

	TokenMgrError(final parsers.rmc.TokenMgrError e) {
		super(e.getMessage(), e);
		errorLine = e.errorLine;
	}
}
