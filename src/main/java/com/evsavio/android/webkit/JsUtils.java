/*
 * Builds JavaScript source text by string concatenation: a statement wrapped in try/catch that
 * logs to the console, a statement guarded by the current page address, a parameterless function
 * expression, and an immediately invoked call with literal arguments. Callers chain these; for
 * example, JsWebView wraps with error logging, then with an anonymous function, and then invokes
 * the result through a javascript: URL.
 */
package com.evsavio.android.webkit;

import com.evsavio.android.util.CollectionUtils;

import java.util.Arrays;

import org.json.JSONObject;

public class JsUtils {
    public static String wrapStatementWithErrorLogging(String statement, String errorMessagePrefix) {
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }

        // JSONObject.quote makes the prefix a double-quoted, escaped string literal, so quotes or
        // newlines in it cannot break the generated code.
        errorMessagePrefix = JSONObject.quote(errorMessagePrefix);
        // The +64 capacity covers the fixed wrapper text of about 52 characters. For statement a()
        // and prefix Oops, the result is try{a()}catch(e){if(console)console.error("Oops"+ '\n' +
        // e);}
        StringBuilder sb = new StringBuilder(
                statement.length() + errorMessagePrefix.length() + 64)
                
            // Wrap callback in try-catch to prevent an error in the callback from escaping
            .append("try{")
            
            // Execute given statement
            .append(statement)
            
            // Prevent error from escaping and (if possible) log error
            .append("}catch(e){")
            .append("if(console)")
            .append("console.error(")
                .append(errorMessagePrefix)
                .append("+ '\\n' + e")
            .append(");")
            .append("}");
        
        return sb.toString();
    }
    
    public static String restrictStatementToUrl(String url, String statement) {
        if (url == null) {
            throw new NullPointerException("url cannot be null");
        }
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }
        
        // The statement runs only if protocol + '//' + host + pathname equals the url exactly, so
        // a url that carries a query string or fragment never matches.
        url = JSONObject.quote(url);
        StringBuilder sb = new StringBuilder(url.length() + statement.length() + 32)
            
            // Restrict execution to only occur at designated URL
            .append("if((window.location.protocol + '//' + window.location.host + window.location.pathname) === ")
            .append(url)
            .append("){")
            
            // Execute given statement
            .append(statement)
            .append("}");
        
        return sb.toString();
    }
    
    public static String createAnonymousFunction(String statement) {
        if (statement == null) {
            throw new NullPointerException("statement cannot be null");
        }
        
        // Yields function(){statement}, which is a function expression that is not called; the
        // caller must wrap it in parentheses and invoke it.
        return new StringBuilder(statement.length() + 12).append("function(){")
            .append(statement)
            .append("}")
            .toString();
    }
    
    public static String buildInvokerForFunctionWithArguments(String function, String[] arguments) {
        String joinedArgs;
        // Arguments are joined as raw source, not quoted, so each one must already be a literal or
        // a global name. For example, function(x){} with {"a","b"} gives (function(x){})(a,b). A
        // null function or a null array throws NullPointerException.
        function = new StringBuilder(function.length() + (joinedArgs = CollectionUtils.join(Arrays.asList(arguments), ",")).length() + 5)
            .append("(")
            .append(function)
            .append(")(")
            .append(joinedArgs)
            .append(")")
            .toString();
        
        return function;
    }
}
