package parsers.rssg;

import parsers.rmc.Token;

/**
 * Syntax error of an RSSG source, as RMCParser reported it.
 */
public class ParseException extends Exception {

	private static final long serialVersionUID = 1L;

	/** The token at or before the error, or null. */
	public Token currentToken;

	ParseException(final parsers.rmc.ParseException e) {
		super(e.getMessage(), e);
		currentToken = e.currentToken;
	}
}
