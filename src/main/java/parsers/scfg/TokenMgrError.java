package parsers.scfg;

/**
 * Lexical error of SCFGParser. Unlike the one JavaCC generates, it keeps the line of the offending
 * character, so the editor can select it.
 */
public class TokenMgrError extends Error {

	private static final long serialVersionUID = 1L;

	static final int LEXICAL_ERROR = 0, INVALID_LEXICAL_STATE = 2;

	/** 1-based line of the error; 0 when the token manager gives none. */
	public int errorLine;

	public TokenMgrError(String message, int reason) {
		super(message);
	}

	public TokenMgrError(boolean EOFSeen, int lexState, int errorLine, int errorColumn,
			String errorAfter, int curChar, int reason) {
		this("Lexical error at line " + errorLine + ", column " + errorColumn + ". Encountered: "
				+ (EOFSeen ? "<EOF>" : "\"" + ParseException.add_escapes(String.valueOf((char) curChar)) + "\""), reason);
		this.errorLine = errorLine;
	}
}
