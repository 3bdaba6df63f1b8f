/*
 * Parses CSS media query lists into a tree of tokens and tests them against media type names and a
 * width. splitQueries cuts the list at top-level commas after an optional leading url(...).
 * tokenizeQuery splits each query into words and parenthesised feature expressions and guesses the
 * roles of untyped words. parseFeature splits an expression into feature, colon and value tokens.
 * Matching walks this tree, and matchesMedia accepts when any query matches.
 */
package com.melvatro.css;

import java.util.ArrayList;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MediaQueries {

  /**
   * Multiplier for em and rem; ex uses half of it.
   */
  private static final double EM_SIZE = 16;

  // Converts such strings as "200px" into numeric constant of 200
  public static double parseLength(String str) throws NumberFormatException {
    // The leading run of digits, signs and dots is the number, and the trimmed rest is the unit; '
    // 1.5em ' gives 1.5 and em, then 24.
    String trimmed = str.trim();
    int offset = 0;
    for (; offset < trimmed.length(); offset ++) {
      char ch = trimmed.charAt(offset);
      if (!Character.isDigit(ch) && ch != '-' && ch != '+' && ch != '.') break;
    }
    String numbers = trimmed.substring(0, offset);
    String letters = trimmed.substring(offset).trim();

    // Extra multiplier shared by cm, mm, in, pt, pa and pc.
    double factor = 1.35;

    // An empty number part, as in 'px', makes parseDouble throw NumberFormatException. A bare
    // '100' has an empty unit and throws below. Example: '2cm' gives 2 * 28.35 * 1.35 = 76.545.
    double res = Double.parseDouble(numbers);
    if ("px".equals(letters))
      ;
    else if ("em".equals(letters))
      res *= EM_SIZE;
    else if ("rem".equals(letters))
      res *= EM_SIZE;
    else if ("ex".equals(letters))
      res *= EM_SIZE / 2;
    else if ("%".equals(letters))
      { }// use as is
    else if ("cm".equals(letters))
      res *= 28.35 * factor;
    else if ("mm".equals(letters))
      res *= 2.835 * factor;
    else if ("in".equals(letters))
      res *= 72 * factor;
    else if ("pt".equals(letters))
      res *= factor;
    else if ("pa".equals(letters))
      res *= factor * 12;
    else if ("pc".equals(letters))
      res *= factor * 12;
    else if ("fr".equals(letters))
      { }// use as is
    else throw new NumberFormatException(trimmed);

    return res;
  }

  /**
   * Compares with equals and skips null entries, so a null str never matches.
   */
  private static boolean containsAny(String str, String[] arr) {
    for (int i = 0; i < arr.length; i++)
      if (arr[i] != null && arr[i].equals(str))
        return true;
    return false;
  }

  // Splits media query lists into tokens and matches them against media types and width
  public static class MediaQueryParser {
    /**
     * Both whitespace patterns always find a match, possibly empty, giving the leading and the
     * trailing whitespace run.
     */
    Pattern leadingSpace  = Pattern.compile("^(\\s*)");
    Pattern trailingSpace = Pattern.compile("(\\s*)$");
    Pattern urlPattern    = Pattern.compile("^(\\s*)url\\s*\\(");

    /**
     * Shared by parseFeature calls on the same instance; each call clears it first.
     */
    Stack<ScanContext> stack = new Stack<ScanContext>();

    public class ScanContext {
      public ScanState state;
      public char quote;
      public boolean interpolation;
      public ScanContext() { this.state = ScanState.Normal; this.quote = 0; }
      public ScanContext(ScanState state, char quote, boolean interpolation) {
        this.state = state; this.quote = quote; this.interpolation = interpolation;
      }
    }

    /**
     * Splits one feature expression into a MediaFeature token plus, if a top-level colon exists,
     * Colon and Value tokens, all with absolute positions starting from sourceOffset.
     */
    public ArrayList<MediaToken> parseFeature(String str, int sourceOffset) {
      stack.clear();
      stack.add(new ScanContext());

      ArrayList<MediaToken> tokens = new ArrayList<MediaToken>();

      MediaToken colon = null;
      MediaToken value = null;
      String feature = "";

      String workset = str;
      int offset = sourceOffset;

      // Unwrapping the parentheses
      if (str.startsWith("(") && str.endsWith(")")) {
        workset = str.substring(1, str.length() - 1);
        // Skips the removed '(' so positions still point into the source text.
        offset ++;
      }

      // Scanning the string
      for (int pos = 0; pos < workset.length(); pos ++) {
        char ch = workset.charAt(pos);

        // quote tracking

        if (ch == '\'' || ch == '"') {
          // A quote opens a string context only directly inside braces; otherwise a matching
          // unescaped quote closes the current string. Quotes outside braces therefore never hide
          // a colon.
          ScanContext ctx = stack.peek();
          if (ctx.interpolation) {
            stack.push(new ScanContext(ScanState.Str, ch, false));
          } else {
            if (ScanState.Str == ctx.state && ctx.quote == ch && workset.charAt(pos - 1) != '\\')
              stack.pop();
          }
        }
        if (ch == '{') stack.push(new ScanContext(ScanState.Interpolation, (char)0, true));
        else if (ch == '}') stack.pop();

        ScanContext ctx = stack.peek(); // may be changed above

        // The first colon outside braces and strings ends the feature. Example: '(min-width:
        // 100px)' at offset 10 gives feature min-width at 11, colon at 20 and value 100px at 22.
        if (ScanState.Normal == ctx.state && ch == ':') {
          // installing the value token
          String valueStr = workset.substring(pos + 1);
          Matcher matcher = leadingSpace.matcher(valueStr);
          String before = matcher.find() ? valueStr.substring(matcher.start(), matcher.end()) : "";
          matcher = trailingSpace.matcher(valueStr);
          String after = matcher.find() ? valueStr.substring(matcher.start(), matcher.end()) : "";

          value = new MediaToken(TokenType.Value, before, after, valueStr.trim());
          value.position = value.before.length() + pos + 1 + offset;

          // installing the colon placeholder
          colon = new MediaToken(TokenType.Colon, null, value.before, ":", pos + offset);

          break;
        }

        // accumulating the feature
        feature += ch;
      }

      Matcher matcher = leadingSpace.matcher(feature);
      String before = matcher.find() ? feature.substring(matcher.start(), matcher.end()) : "";
      matcher = trailingSpace.matcher(feature);
      String after = matcher.find() ? feature.substring(matcher.start(), matcher.end()) : "";

      MediaToken fea = new MediaToken(TokenType.MediaFeature, before, after, feature.trim());
      fea.position = fea.before.length() + offset;

      tokens.add(fea);
      if (colon != null) {
        // The colon's before is known only once the feature's trailing whitespace is measured.
        colon.before = fea.after;
        tokens.add(colon);
      }
      if (value != null) {
        tokens.add(value);
      }

      return tokens;
    }

    // This does not check the nesting validity now, just outputs to a correct token sequence
    public ArrayList<MediaToken> tokenizeQuery(String str, int sourceOffset) {
      // A token starting with '(' becomes a MediaFeatureExpression parsed into children. not, only
      // and and become Keyword, and other words stay untyped until the second pass.
      ArrayList<MediaToken> tokens = new ArrayList<MediaToken>();
      int brackets = 0;
      int mode = 0; // 0 - skip spaces and pick the first, 1 - till brackets are closed
      // One token is reused: it is copied into the list and then reset.
      MediaToken tk = new MediaToken();

      for (int i = 0; i < str.length(); i++) {
        char ch = str.charAt(i);
        if (mode == 0) {
          if (Character.isWhitespace(ch)) {
            tk.before = (tk.before == null ? "" : tk.before) + ch;
          } else {
            if (ch == '(') {
              tk.type = TokenType.MediaFeatureExpression;
              brackets ++;
            }
            tk.text = "" + ch;
            tk.position = sourceOffset + i;
            mode = 1;
          }
        } else {
          tk.text += ch;
          if (ch == '{' || ch == '(')
            brackets ++;
          if (ch == ')' || ch == '}')
            brackets --;
        }
        // A token ends when depth is back to zero and it just closed a bracket, reached the
        // string's end, or is followed by whitespace. 'screen and (width:1px)' yields screen, and,
        // (width:1px).
        if (mode != 0 && brackets == 0 && (ch == ')' || i == str.length() - 1 || Character.isWhitespace(str.charAt(i + 1)))) {
          if ("not".equals(tk.text) || "only".equals(tk.text) || "and".equals(tk.text))
            tk.type = TokenType.Keyword;
          if (TokenType.MediaFeatureExpression == tk.type)
            tk.children = parseFeature(tk.text, tk.position);
          // Feature expressions are copied as MediaQueryToken so the children list survives the
          // reset and matching can recurse into it.
          tokens.add(tk.children != null? new MediaQueryToken(tk): new MediaToken(tk));
          tk.reset();
          mode = 0;
        }
      }

      // Matching keywords with unknown
      // Rules:
      // 1. 'not' 'only' 'and' before unknown (or after the features and before the 'and')
      // 2. 'and' between the media expressions
      for (int i = 0; i < tokens.size(); i ++) {
        MediaToken tkn = tokens.get(i);
        // Each token's after becomes the next token's leading whitespace.
        if (i > 0) tokens.get(i - 1).after = tkn.before;
        // An untyped word is classified from its neighbours. After a feature expression it is a
        // Keyword, after not or only a MediaType, and after and a feature expression. After a
        // media type it is a Keyword if a feature expression follows, else a feature expression.
        // In 'only screen', screen becomes MediaType.
        if (tkn.type == null) {
          if (i > 0 && TokenType.MediaFeatureExpression == tokens.get(i - 1).type) {
            tkn.type = TokenType.Keyword;
          } else if (i > 0 && ("not".equals(tokens.get(i - 1).text) || "only".equals(tokens.get(i - 1).text))) {
            tkn.type = TokenType.MediaType;
          } else if (i > 0 && "and".equals(tokens.get(i - 1).text)) {
            tkn.type = TokenType.MediaFeatureExpression;
          } else if (i > 0 && TokenType.MediaType == tokens.get(i - 1).type) {
            if (tokens.size() <= i + 1)
              tkn.type = TokenType.MediaFeatureExpression;
            else
              tkn.type = TokenType.MediaFeatureExpression == tokens.get(i + 1).type? TokenType.Keyword: TokenType.MediaFeatureExpression;
          }
          // The first word is settled by looking ahead and may retype the next one or two tokens.
          // In 'screen and (min-width:1px)', screen becomes MediaType because a Keyword follows. A
          // word that no rule fits keeps a null type, which makes matching fail.
          if (i == 0) {
            if (tokens.size() <= i + 1) tkn.type = TokenType.MediaType;
            else if (tokens.size() > i + 1 && (TokenType.MediaFeatureExpression == tokens.get(i + 1).type || TokenType.Keyword == tokens.get(i + 1).type)) // max 1 MT, 1 KW, > 1 MFE
              tkn.type = TokenType.MediaType;
            else if (tokens.size() > i + 2 && TokenType.MediaFeatureExpression == tokens.get(i + 2).type) { // MT KW ..., MT MT ..., KW KW ...
              tkn.type = TokenType.MediaType;
              tokens.get(i + 1).type = TokenType.Keyword;
            } else if (tokens.size() > i + 2 && TokenType.Keyword == tokens.get(i + 2).type) {             // KW MT ...
              tkn.type = TokenType.Keyword;
              tokens.get(i + 1).type = TokenType.MediaType;
            } else if (tokens.size() > i + 3 && TokenType.MediaFeatureExpression == tokens.get(i + 3).type) { // KW MT KW ...
              tkn.type = TokenType.Keyword;
              tokens.get(i + 1).type = TokenType.MediaType;
              tokens.get(i + 2).type = TokenType.Keyword;
            }
          }
        }
      }

      return tokens;
    }

    // here we split query string into media queries
    public ArrayList<MediaToken> splitQueries(String str) {
      // Each comma-separated piece becomes a MediaQuery token; a leading url(...) becomes a Url
      // token placed first.
      ArrayList<MediaToken> queries = new ArrayList<MediaToken>();

      int offset = 0;
      int brackets = 0;
      Matcher urlMatcher = urlPattern.matcher(str);
      String urlHead = urlMatcher.find()? urlMatcher.group(0): null;

      // urlHead = url(
      if (urlHead != null) {

        // 1. scan to closing bracket
        brackets = 1;
        // Counts nested parentheses until the one closing url(; pos ends just past it.
        int pos = urlMatcher.end();
        while (brackets > 0) {
          char ch = str.charAt(pos);
          if (ch == '(') brackets++;
          if (ch == ')') brackets--;
          pos ++;
        }
        // 2. ctx = str.substring(end of url text, pos - 1);
        String urlCtx = str.substring(urlMatcher.end(), pos - 1).trim();
        // 3. tail after URL - leading space
        Matcher l = leadingSpace.matcher(str.substring(pos));

        // 4. create token
        MediaToken u = new MediaToken(TokenType.Url,
          urlHead,
          l.find()? str.substring(pos + l.start(), pos + l.end()): "",
          urlCtx);
        u.position = str.indexOf(urlCtx, urlMatcher.end());
        queries.add(0, u);

        // 5. continue
        offset = pos;
      }

      for (int pos = offset; pos < str.length(); pos ++) {
        char ch = str.charAt(pos);

        if (ch == '(') brackets ++;
        if (ch == ')') brackets --;

        // Commas inside parentheses do not split the list.
        if (brackets == 0 && ch == ',') {
          String q = str.substring(offset, pos);
          Matcher before = leadingSpace.matcher(q);
          Matcher after  = trailingSpace.matcher(q);

          String bf = before.find()?  q.substring(before.start(), before.end()): "";
          // The query's position skips its leading whitespace, while its children are tokenized
          // from the raw piece's offset so their positions are absolute too.
          queries.add(new MediaQueryToken(TokenType.MediaQuery, q.trim(), offset + bf.length(), tokenizeQuery(q, offset), bf,
            after.find()? q.substring(after.start(), after.end()): ""));
          offset = pos + 1;
        }
      }

      // last query
      String q = str.substring(offset);
      // The text after the last comma is always added, even when empty; an empty query has no
      // children and its matches returns true.
      Matcher before = leadingSpace.matcher(q);
      Matcher after  = trailingSpace.matcher(q);

      String bf = before.find()?  q.substring(before.start(), before.end()): "";
      queries.add(new MediaQueryToken(TokenType.MediaQuery, q.trim(), offset + bf.length(), tokenizeQuery(q, offset), bf,
        after.find()? q.substring(after.start(), after.end()): ""));

      return queries;
    }


    /**
     * Container for a whole query or a feature expression; matching, dumping and printing recurse
     * into its children.
     */
    public static class MediaQueryToken extends MediaToken {
      public MediaQueryToken(TokenType tokenType, String text, int offset, ArrayList<MediaToken> tokens, String before, String after) {
        this.type = tokenType;
        this.text = text;
        this.position = offset;
        this.children = tokens;
        this.before = before;
        this.after = after;
      }
      /**
       * Unlike the MediaToken copy constructor, this one keeps the children list.
       */
      public MediaQueryToken(MediaToken token) {
        this.type   = token.type;
        this.text   = token.text;
        this.position = token.position;
        this.children = token.children;
        this.before = token.before;
        this.after  = token.after;
      }
      @Override
      public boolean matches(String[] mediaTypes, int resWidth) {
        // A min-width or max-width feature sets a flag that the next parsable value consumes. With
        // resWidth 1024, min-width 800px passes because 800 is not above 1024, and max-width 600px
        // fails because 600 is below it.
        boolean not = false;
        boolean minW = false;
        boolean maxW = false;
        boolean result = true;

        if (null != children) for (MediaToken tkn: children) {
          if (tkn.text != null && tkn.text.startsWith("-")) return false; // reject "dirty" media queries such as in merged css file " screen and (min-width: 1000px) and (max-width: -1px) "
          if (TokenType.Keyword == tkn.type) {
            if ("not".equals(tkn.text)) not = true;
          } else if (TokenType.MediaFeature == tkn.type) {
            if ("min-width".equals(tkn.text)) minW = true;
            else if ("max-width".equals(tkn.text)) maxW = true;
          } else if (TokenType.Value == tkn.type) {
            try {
              double v = MediaQueries.parseLength(tkn.text);
              if (minW) {
                if (v > resWidth) { result = false; break; } else minW = false;
              } else if (maxW) {
                if (v < resWidth) { result = false; break; } else maxW = false;
              }
            } catch (NumberFormatException ex) {
              // An unparsable width value rejects directly, bypassing the not inversion at this
              // level; other unparsable values are ignored.
              if (minW || maxW) return false;
            }
          } else {
            // Other tokens decide through their own matches: a media type must be listed, a colon
            // passes, a nested expression recurses, and an untyped or Url token fails.
            if (!tkn.matches(mediaTypes, resWidth)) { result = false; break; }
          }
        }
        // 'not print' with media types {screen} matches: print is unlisted, so the false result is
        // inverted.
        return not? !result: result;
      }
      @Override
      public String dump(String prefix) {
        String ctx = prefix + "[" + type + "]\n";
        if (null != children) for (MediaToken tkn: children) ctx += tkn.dump(prefix + '\t');
        return ctx;
      }
      @Override
      public String toString() {
        String name = "";        // the leading tab will be cut
        if (null != children) for (MediaToken tkn: children) name += '\t' + tkn.toString();
        return name.trim() + '\n';
      }
    }

    /**
     * Leaf token holding its type, text, surrounding whitespace, absolute start position and, for
     * containers, children.
     */
    public static class MediaToken {
      public TokenType type;
      public String before;
      public String after;
      public String text;
      public int position;
      public ArrayList<MediaToken> children;

      public MediaToken(TokenType tokenType, String bf, String af, String tx, int offset) {
        this.type = tokenType;
        this.before = bf;
        this.after = af;
        this.text = tx;
        this.position = offset;
      }
      public MediaToken(TokenType tokenType, String bf, String af, String tx) {
        this.type = tokenType;
        this.before = bf;
        this.after = af;
        this.text = tx;
      }
      public MediaToken() { }
      /**
       * Copies everything except children.
       */
      public MediaToken(MediaToken tkn) {
        this.type = tkn.type;
        this.before = tkn.before;
        this.after = tkn.after;
        this.text = tkn.text;
        this.position = tkn.position;
      }
      /**
       * Clears every field so tokenizeQuery can reuse one instance for the next token.
       */
      public void reset() {
        this.type = null;
        this.before = null;
        this.after = null;
        this.text = null;
        this.position = 0;
        this.children = null;
      }
      /**
       * A leaf passes only as a listed media type or as a colon.
       */
      public boolean matches(String[] mediaTypes, int resWidth) {
        if (TokenType.MediaType == type) return containsAny(text, mediaTypes);
        if (TokenType.Colon == type) return true;
        return false;
      }
      public String dump(String prefix) {
        return prefix + "[" + type + ": " + text + "]\n";
      }
      @Override
      public String toString() {
        return "[" + type + ": " + text + "]\n";
      }
    }

  }

  public enum ScanState {
    Normal, Str, Interpolation
  }

  public enum TokenType {
    Keyword, Value, Colon, MediaQuery, MediaType, MediaFeature, MediaFeatureExpression, Url
  }

  public static ArrayList<MediaQueryParser.MediaToken> parseMediaQueries(String str) {
    MediaQueryParser parser = new MediaQueryParser();
    return parser.splitQueries(str);
  }

  /**
   * Queries are tried in order and the first match accepts, so a comma list acts as an OR; a
   * leading Url token never matches. Debug output collapses runs of two or more whitespace
   * characters.
   */
  public static boolean matchesMedia(String query, String[] validMedia, int resWidth, boolean debugMode) {
    MediaQueryParser parser = new MediaQueryParser();
    ArrayList<MediaQueryParser.MediaToken> qs = parser.splitQueries(query);
    for (MediaQueryParser.MediaToken q: qs) {
      if (q.matches(validMedia, resWidth)) {
        if (debugMode) System.out.println("'" + query.replaceAll("\\s{2,}", " ").trim() + "' media query accepted");
        return true;
      }
    }
    if (debugMode) System.out.println("'" + query.replaceAll("\\s{2,}", " ").trim() + "' media query refused");
    return false;
  }

  /**
   * Joins the trimmed dumps with ",\n". splitQueries always returns at least one token, so res is
   * non-empty when the final ",\n" is cut off.
   */
  public static String mediaQueriesToString(String query) {
    ArrayList<MediaQueryParser.MediaToken> qs = parseMediaQueries(query);
    String res = "";
    for (MediaQueryParser.MediaToken q: qs)
      res += q.dump("").trim() + ",\n";
    return res.substring(0, res.length() - 2);
  }

}
