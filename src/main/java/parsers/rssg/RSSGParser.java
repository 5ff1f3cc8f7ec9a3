package parsers.rssg;

import java.io.Reader;

import parsers.rmc.RMCModel;
import parsers.rmc.RMCParser;

/**
 * An RSSG is written in the RMC language; this parser reports its errors as the rssg types.
 */
public class RSSGParser extends RMCParser {

	public RSSGParser(final Reader in) {
		super(in);
	}

	public void Input(final RSSGModel model) throws ParseException {
		try {
			Input((RMCModel) model);
		} catch (parsers.rmc.ParseException e) {
			throw new ParseException(e);
		} catch (parsers.rmc.TokenMgrError e) {
			throw new TokenMgrError(e);
		}
	}
}
