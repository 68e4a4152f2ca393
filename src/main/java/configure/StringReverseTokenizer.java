/*
 * Splits a string into tokens from its right end. Each getNextToken call cuts off the text after
 * the last delimiter character in the remainder, and the call that finds no delimiter returns the
 * leftover head and sets isEnd. For example, "a/b/c" with "/" yields "c", then "b", then "a".
 */
package configure;

/** <PRE>
 * Purpose: Tokenize strings from their end, based on caller defined delimiter characters.
 *</PRE>
 */
public class StringReverseTokenizer {

  String nextToken = null;
  String remainder = null;
  String delimiter = null;
  boolean isEnd = false;

  /**
   * Adjacent delimiters give empty tokens: "a//b" yields "b", "", then "a". Once the final token
   * is returned, remainder becomes null, so getRemainder also returns null.
   */
  private String nextToken() {
    int strlen = remainder.length() - 1;
    int currPos = strlen;
    boolean found = false;
    while (currPos >= 0 && false == found && false == isEnd) {
      char currChar = remainder.charAt(currPos);
      if (delimiter.indexOf(currChar) != -1) {
        found = true;
        nextToken = remainder.substring(currPos + 1);
        remainder = remainder.substring(0, currPos);
      }
      --currPos;
    }
    if ( (false == isEnd) && (-1 == currPos) && (false == found)) {
      isEnd = true;
      nextToken = remainder;
      remainder = null;
    }
    System.gc();
    return nextToken;
  }

  public StringReverseTokenizer(String target, String delimiter) {
    this.delimiter = delimiter;
    remainder = target;
  }

  public String getNextToken() {
    nextToken();
    return nextToken;
  }

  public String getRemainder() {
    return remainder;
  }

  public boolean isEnd() {
    return isEnd;
  }
}
