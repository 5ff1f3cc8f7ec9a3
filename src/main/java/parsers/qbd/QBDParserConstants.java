/*
 * Assigns each token kind of the QBD input grammar an integer code, and pairs every code with a
 * printable image.
 */
package parsers.qbd;

public interface QBDParserConstants {

  int EOF = 0;
  int SINGLE_LINE_COMMENT = 5;
  int LPAR = 6;
  int RPAR = 7;
  int DOT = 8;
  int DIV = 9;
  int BIG_LETTER = 10;
  int LETTER = 11;
  int DIGIT = 12;
  int PRINTABLE = 13;
  int TRANSITION_TYPE = 14;
  int DECIMAL = 15;
  int INT = 16;
  int STATE_SYMBOL = 17;
  int TO = 18;

  int DEFAULT = 0;

  /**
   * Indexed by token kind, so position 18 holds "->" for TO; positions 1 to 4 are the space,
   * carriage return, tab and newline kinds, which have no named constant.
   */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\r\"",
    "\"\\t\"",
    "\"\\n\"",
    "<SINGLE_LINE_COMMENT>",
    "\"(\"",
    "\")\"",
    "\".\"",
    "\"/\"",
    "<BIG_LETTER>",
    "<LETTER>",
    "<DIGIT>",
    "<PRINTABLE>",
    "<TRANSITION_TYPE>",
    "<DECIMAL>",
    "<INT>",
    "<STATE_SYMBOL>",
    "\"->\"",
  };
}
