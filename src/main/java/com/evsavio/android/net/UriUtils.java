package com.evsavio.android.net;

import android.os.Bundle;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public class UriUtils {

  /**
   * Encodes all the name/value pairs in the specified bundle into a format
   * appropriate for use in the query/body of an HTTP request. The keys and
   * values are URL-escaped.
   */
  public static String encode(Bundle parameters) {
    // A null bundle encodes to an empty string, so callers can append the result without a null
    // check.
    if (parameters == null) {
      return "";
    }

    StringBuilder sb = new StringBuilder();
    boolean first = true;
    for (String key : parameters.keySet()) {
      // Separator goes before every pair except the first, so "a=1&b=2" has no leading or trailing
      // ampersand.
      if (first) first = false; else sb.append('&');
      // The single-argument URLEncoder.encode uses the platform default charset; a value of any
      // type is encoded as its text, and a null value as an empty one.
      Object value = parameters.get(key);
      sb.append(URLEncoder.encode(key)).append('=')
          .append(URLEncoder.encode(value == null ? "" : value.toString()));
    }

    return sb.toString();
  }

  /**
   * Appends a query string to a URI. This takes care of whether or not the URI
   * already has a query string and handles it accordingly. This method will
   * not URL encode the query string. If you provide query string parameters as
   * a {@link Bundle}, it is the responsibility of the caller to encode the
   * bundle using the {@link #encode(Bundle)} method.
   */
  public static URI appendQuery(URI uri, String query) {
    if (uri == null) throw new NullPointerException("uri cannot be null");
    if (query == null) throw new NullPointerException("query cannot be null");
    
    StringBuilder newUri = new StringBuilder();
    
    // append scheme
    String scheme = uri.getScheme();
    if (scheme != null) {
      newUri.append(scheme).append(':');
    }
    
    String rawSsp = uri.getRawSchemeSpecificPart();
    // With no scheme-specific part the query starts directly after the scheme.
    if (rawSsp == null) {
      newUri.append('?');
    } else {

      // append existing scheme specific part
      newUri.append(rawSsp);
      
      // see if there is already a query component
      int qInd = rawSsp.indexOf('?');
      if (qInd == -1) {
        // no query fragment; append the query start literal
        newUri.append('?');
      } else if (query.length() > 0) {
        
        // there is a query fragment; add an ampersand only if
        // the new query string has some substance
        if (qInd != rawSsp.length() - 1) { // just check if ? is not the last character
          newUri.append('&');
        }
      }
    }

    // append query string
    newUri.append(query);

    // append fragment if present
    String rawFrag = uri.getRawFragment();
    if (rawFrag != null) {
      // The fragment must stay after the query, so it is split off by getRawSchemeSpecificPart and
      // re-added last.
      newUri.append('#').append(rawFrag);
    }

    // URI.create throws IllegalArgumentException if the joined string is not a valid URI, for
    // example when the query is not encoded.
    return URI.create(newUri.toString());
  }

  /**
   * Builds a query string from the provided parameters. The returned string
   * does not include the leading question mark.
   *
   * @param params a set of name/value pairs
   * @param encode whether or not to URL encode the names and values
   *
   * @return a querystring-formatted string of the name/value pairs in the
   * specified list, or null if the list is empty.
   */
  public static String buildQuery(Collection<? extends NameValuePair> params, boolean encode) {
    if (params == null) throw new NullPointerException("params cannot be null");

    StringBuilder query = new StringBuilder();
    boolean first = true;
    try {
      for (NameValuePair param : params) {
        if (first) first = false; else query.append('&');
        String name = param.getName();
        String value = param.getValue();
        query.append(encode ? URLEncoder.encode(name, "UTF-8") : name);
        query.append('=');
        query.append(encode ? URLEncoder.encode(value, "UTF-8") : value);
      }
    } catch (UnsupportedEncodingException e) {
      // this exception is thrown if "UTF-8" is not supported
      // however it is guaranteed to be supported
      throw new RuntimeException(e);
    }

    // First is still true only when no pair was seen, so an empty collection yields null rather
    // than "".
    return first ? null : query.toString();
  }
  
  /**
   * Parses the query from the provided URL and decodes it into a Bundle.
   */
  public static Bundle parseQuery(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String query = uri.getRawQuery();
    return decodeQuery(query);
  }

  /**
   * Decodes a query/body string into a Bundle.
   */
  public static Bundle decodeQuery(String encodedQuery) {
    Bundle bundle = new Bundle();
    if (encodedQuery != null && !encodedQuery.equals("")) {
      // Splitting the raw query before decoding keeps encoded '&' and '=' inside names and values.
      String[] params = encodedQuery.split("&");
      for (String param : params) {
        // The value is everything after the first '='; "a=b=c" stores "b=c". "a" alone stores an
        // empty value.
        String[] keyValueParts = param.split("=", 2);
        String key = URLDecoder.decode(keyValueParts[0]);
        String value = keyValueParts.length > 1 ? URLDecoder.decode(keyValueParts[1]) : "";
        // A repeated key keeps its last value.
        bundle.putString(key, value);
      }
    }
    return bundle;
  }
  
  /**
   * Checks if a string is an http or https URI.
   */
  public static boolean isHttpUri(String uri) {
    if (uri == null) throw new NullPointerException("Argument cannot be null");
    
    try {
      // Any parse failure, including a null scheme, lands in the catch below and reads as not
      // http.
      URI createdUri = URI.create(uri);
      
      // the URI must be absolute
      if (!createdUri.isAbsolute()) return false;
      
      // the URI must be hierarchical
      if (createdUri.isOpaque()) return false;
      
      // the URI must have an http or https scheme
      String scheme = createdUri.getScheme().toLowerCase();
      if (scheme.equals("http") || scheme.equals("https")) {
        return true;
      } else {
        return false;
      }
      
    } catch (Throwable throwaway) {
      return false; // a parsing error occurred
    }
  }
  
  /**
   * Checks if the provided URI has a hostname that matches any one of the
   * provided whitelist patterns.
   */
  public static boolean uriMatchesHostWhitelist(String uri, Collection<Pattern> whitelist) {
    if (uri == null) throw new NullPointerException("Argument URI cannot be null");
    if (whitelist == null) return false;
    
    try {
      URI createdUri = URI.create(uri);
      
      // grab the host
      String host = createdUri.getHost();
      if (host == null) return false;
      
      // try each pattern in the whitelist against it
      host = host.toLowerCase();
      for (Pattern whitelistPattern : whitelist) {
        // find() matches anywhere in the host, so patterns must anchor themselves to reject hosts
        // that merely contain an allowed name.
        if (whitelistPattern.matcher(host).find()) {
          return true;
        }
      }
      
      // all whitelist checks failed
      return false;
    } catch (Throwable throwaway) {
      return false; // a parsing error occurred
    }
  }
}
