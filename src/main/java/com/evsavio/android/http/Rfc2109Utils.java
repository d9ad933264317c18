/*
 * Parses a cookie header value such as `$Version=1; a=b; c="d e"` into BasicClientCookie objects
 * and drops every name that starts with '$'. parseCookieHeaderValue moves one CharacterIterator
 * through alternating readName and readValue calls. readValue leaves the iterator past the pair's
 * ';' or at the end, so the next readName starts on the following name. All scanning goes through
 * scanChars, and the character sets below decide where each token stops.
 */
package com.evsavio.android.http;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

public class Rfc2109Utils
{
  private static final Set<Character> WHITESPACE = new HashSet<Character>(Arrays.asList(' '));
  private static final Set<Character> QUOTE = new HashSet<Character>(Arrays.asList('"'));
  private static final Set<Character> SEMICOLON = new HashSet<Character>(Arrays.asList(';'));

  /**
   * Ends a name that has no value, or an unquoted value after trailing spaces: ';' or the
   * iterator's DONE sentinel, so the end of the string counts as a terminator.
   */
  private static final Set<Character> VALUE_END_CHARS = new HashSet<Character>(SEMICOLON);
  static {
    VALUE_END_CHARS.add(CharacterIterator.DONE);
  }

  /**
   * Also stops an unquoted value at a space, so `a=b c; d=e` yields "b" and readValue discards "
   * c".
   */
  private static final Set<Character> NAME_END_CHARS = new HashSet<Character>(VALUE_END_CHARS);
  static {
    NAME_END_CHARS.add(' ');
  }

  private static final Set<Character> TOKEN_CHARS =
    new HashSet<Character>(Arrays.asList('!', '*', '+', '-', '.', '|', '~'));
  static {
    // Inclusive ranges added to TOKEN_CHARS; with the explicit set above, these are the only
    // characters a name may contain.
    char[][] classes = { {'#', '\''}, {'0', '9'}, {'A', 'Z'}, {'^', 'z'} };
    for (char[] cls : classes) {
      for (char c = cls[0]; c <= cls[1]; c++) {
        TOKEN_CHARS.add(c);
      }
    }
  }

  public static List<Cookie> parseCookieHeaderValue(String headerValue)
  {
    List<Cookie> result = new LinkedList<Cookie>();

    final int length = headerValue.length();
    CharacterIterator it = new StringCharacterIterator(headerValue);
    while (it.getIndex() < length) {
      String name = readName(it, headerValue);
      // An empty name, such as the "=2" in `a=1; =2`, ends parsing; the cookies read so far are
      // returned and the rest is ignored.
      if (name == null) {
        break;
      }

      String value = readValue(it, headerValue);
      /* Skip attributes, which start with '$' */
      if (!name.startsWith("$")) {
        result.add(new BasicClientCookie(name, value));
      }
    }
    return result;
  }

  private static String readName(CharacterIterator it, String source)
  {
    skipSpaces(it);
    String rval = readWhile(it, TOKEN_CHARS, source);
    return rval.equals("") ? null : rval;
  }

  private static String readValue(CharacterIterator it, String source)
  {
    skipSpaces(it);
    char c = it.current();
    // A name with no '=' gets the empty value, so `a; b=2` gives a="" and then b="2".
    if (VALUE_END_CHARS.contains(c)) {
      /* No '=' -> no value */
      if (c != CharacterIterator.DONE) {
        it.next();
      }
      return "";
    }
    else if (c == '=') {
      it.next();
      skipSpaces(it);
      String rval;
      if (it.current() == '"') {
        it.next();
        // An unterminated quote makes scanChars reach DONE and throw IndexOutOfBoundsException;
        // the next() that follows steps over the closing quote.
        rval = readUntil(it, QUOTE, source);
        it.next();
        skipSpaces(it);
      }
      else {
        rval = readUntil(it, NAME_END_CHARS, source);
        if (it.current() == ' ') {
          readUntil(it, VALUE_END_CHARS, source);
        }
      }

      c = it.current();
      if (SEMICOLON.contains(c)) {
        it.next();
      }
      else if (c != CharacterIterator.DONE) {
        throw new IllegalArgumentException("Unexpected character at index [" + it.getIndex() +
                                           "]: Expected end of string or separator, got [" +
                                           c + "]");
      }
      return rval;
    }
    throw new IllegalArgumentException("Unexpected character at index [" + it.getIndex() +
                                       "]: Expected [=], got [" + c + "]");
  }

  private static String readUntil(CharacterIterator it, Set<Character> terminalChars, String source)
  {
    return scanChars(it, terminalChars, false, source);
  }

  private static String readWhile(CharacterIterator it, Set<Character> chars, String source)
  {
    return scanChars(it, chars, true, source);
  }

  private static void skipSpaces(CharacterIterator it)
  {
    readWhile(it, WHITESPACE, null);
  }

  /**
   * Advances while a character's membership in conditionChars equals conditionValue, and returns
   * the text it passed over, or null when source is null. Reaching DONE while still scanning
   * throws, which is how an unterminated quote is reported.
   */
  private static String scanChars(CharacterIterator it, Set<Character> conditionChars,
                                  boolean conditionValue, String source)
  {
    final int start = it.getIndex();
    char c = it.current();
    while (conditionChars.contains(c) == conditionValue) {
      if (c == CharacterIterator.DONE) {
        throw new IndexOutOfBoundsException("Read past the end of the string");
      }
      c = it.next();
    }
    return source == null ? null : source.substring(start, it.getIndex());
  }
}
