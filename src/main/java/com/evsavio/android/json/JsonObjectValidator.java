/*
 * Checks a JSONObject against per-key rules and collects every failure into a ValidationResult.
 * Each key has one type check in rules, set by registerKey, plus an optional list of extra rules
 * added by addRule. validate runs the type check first, and runs the extra rules only when that
 * check passes and the value is present and not JSONObject.NULL. With failOnUnknownKey, keys in
 * the JSON that have no type check are reported too. The result maps each failing key to its
 * messages and can write them out sorted by key.
 */
package com.evsavio.android.json;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonObjectValidator
{
  /**
   * Holds one type check per key; calling registerKey again for a key replaces it, while the extra
   * rules for that key are kept.
   */
  private final Map<String, ValidationRule> rules = new HashMap<String, ValidationRule>();
  /**
   * Created on the first addRule call, so it stays null for validators that only register keys;
   * each list keeps its rules in the order they were added.
   */
  private Map<String, List<ValidationRule>> extraRules;


  /* ========================================
   * REGISTER RULES
   * ======================================== */

  public void registerKey(String key, Class<?> type, boolean required, boolean nullPermitted)
  {
    rules.put(key, new TypeCheckRule(type, required, nullPermitted));
  }

  public void addRule(String key, ValidationRule rule)
  {
    if (extraRules == null) {
      extraRules = new HashMap<String, List<ValidationRule>>();
    }
    List<ValidationRule> rulesForKey = extraRules.get(key);
    if (rulesForKey == null) {
      rulesForKey = new LinkedList<ValidationRule>();
      extraRules.put(key, rulesForKey);
    }
    rulesForKey.add(rule);

    // Registers a permissive check (any type, optional, null allowed) so that validate visits the
    // key and does not report it as unrecognized; a later registerKey replaces it with a stricter
    // check.
    if (!rules.containsKey(key)) {
      registerKey(key, null, false, true);
    }
  }


  /* ========================================
   * VALIDATION
   * ======================================== */

  public ValidationResult validate(JSONObject json, boolean failOnUnknownKey)
  {
    Map<String, List<String>> errors = new HashMap<String, List<String>>();
    for (Map.Entry<String, ValidationRule> entry : rules.entrySet()) {
      String key = entry.getKey();
      ValidationRule rule = entry.getValue();
      // opt returns null for a missing key and JSONObject.NULL for an explicit null, and the type
      // check treats the two cases differently.
      Object value = json.opt(key);
      String errMsg = rule.apply(value);
      if (errMsg != null) {
        // A failed type check yields a single message and skips the extra rules, so extra rules
        // only ever see values that passed it.
        errors.put(key, Arrays.asList(errMsg));
        continue;
      }

      /* Basic sanity tests passed. Apply extra rules to a present, non-null value. */
      List<ValidationRule> extraRulesForKey = extraRules == null ? null : extraRules.get(key);
      if (extraRulesForKey == null || value == null || value == JSONObject.NULL) {
        continue;
      }

      List<String> extraErrMsgs = null;
      // Every extra rule runs even after one fails, so a key can collect several messages.
      for (ValidationRule extraRule : extraRulesForKey) {
        errMsg = extraRule.apply(value);
        if (errMsg != null) {
          if (extraErrMsgs == null) {
            extraErrMsgs = new LinkedList<String>();
          }
          extraErrMsgs.add(errMsg);
        }
      }
      if (extraErrMsgs != null) {
        errors.put(key, extraErrMsgs);
      }
    }

    if (failOnUnknownKey) {
      for (Iterator<String> i = json.keys(); i.hasNext(); ) {
        String k = i.next();
        if (!rules.containsKey(k)) {
          errors.put(k, Arrays.asList("Unrecognized key"));
        }
      }
    }

    return new ValidationResult(errors);
  }

  public interface ValidationRule
  {
    /**
     * Apply this rule to a value from a JSON object
     * @param value The value being tested; {@code null} if the key is missing, or
     * {@code JSONObject.NULL}
     * @return The error message describing why the constraint failed; {@code null} means it passed
     */
    public String apply(Object value);
  }

  public static class ValidationResult
  {
    private final Map<String, List<String>> errors;

    public ValidationResult(Map<String, List<String>> errors)
    {
      // An empty map is stored as null, so when nothing failed, isError is false and
      // getErrorsForKey returns null.
      this.errors = errors == null || errors.isEmpty() ? null : errors;
    }

    public boolean isError()
    {
      return this.errors != null;
    }

    public List<String> getErrorsForKey(String key)
    {
      return this.errors == null ? null : this.errors.get(key);
    }

    public void describeErrors(OutputStream out)
      throws IOException
    {
      if (this.errors == null) {
        return;
      }
      List<String> keys = new ArrayList<String>(this.errors.keySet());
      // Keys are written in sorted order; messages follow one another with no separator or newline
      // and are encoded with the platform default charset.
      Collections.sort(keys);
      for (String key : keys) {
        List<String> msgs = this.errors.get(key);
        if (msgs == null) {
          continue;
        }
        for (String msg : msgs) {
          if (key == null) {
            out.write("Global error: ".getBytes());
          }
          else {
            out.write(("Error on key [" + key + "]: ").getBytes());
          }
          out.write(msg.getBytes());
        }
      }
    }

    public String getErrorDescription()
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try {
        describeErrors(out);
      }
      catch(IOException e) {
        /* Do nothing; ByteArrayOutputStream does not throw IOE */
      }
      // Returns the empty string when there are no errors.
      return out.toString();
    }
  }


  /* ========================================
   * DEFAULT RULES
   * ======================================== */

  static class TypeCheckRule
    implements ValidationRule
  {
    private final Class<?> type;
    private final boolean required;
    private final boolean nullPermitted;

    TypeCheckRule(Class<?> type, boolean required, boolean nullPermitted)
    {
      this.type = type;
      this.required = required;
      this.nullPermitted = nullPermitted;
    }

    @Override
    public String apply(Object value)
    {
      // A missing key fails only when required, and JSONObject.NULL fails only when nulls are not
      // permitted. Any other value must be an instance of type or a subclass: an Integer passes a
      // Number check, and a null type accepts anything.
      if (value == null) {
        if (this.required) {
          return "Required entry does not exist";
        }
      }
      else if (value == JSONObject.NULL) {
        if (!this.nullPermitted) {
          return "Value cannot be null";
        }
      }
      else if (this.type != null) {
        Class<?> clazz = value.getClass();
        if (!this.type.isAssignableFrom(clazz)) {
          return "Expected object of type [" + this.type.getName() + "], got type [" +
            clazz.getName() + "]";
        }
      }
      return null;
    }
  }

  public static class ArrayComponentTypeRule
    implements ValidationRule
  {
    private final Class<?> type;

    public ArrayComponentTypeRule(Class<?> type)
    {
      if (type == null) {
        throw new NullPointerException("type cannot be null");
      }
      this.type = type;
    }

    @Override
    public String apply(Object value)
    {
      // Assumes the value is a JSONArray; anything else throws ClassCastException, so pair this
      // with a type rule for JSONArray.
      JSONArray jsonArray = (JSONArray) value;
      final int count = jsonArray.length();
      for (int i = 0; i < count; i++) {
        Object o = jsonArray.opt(i);
        // Only the first mismatching index is reported, so [1, "x"] checked for Integer fails at
        // index [1]. A JSON null element is JSONObject.NULL and fails unless type accepts it.
        if (!this.type.isInstance(o)) {
          String clsName = o == null ? "null" : o.getClass().getName();
          return "Invalid value at index [" + i + "]: Expected type [" + this.type.getName() +
            "], got type [" + clsName + "]";
        }
      }
      return null;
    }
  }
}
