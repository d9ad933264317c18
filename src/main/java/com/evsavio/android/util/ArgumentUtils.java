package com.evsavio.android.util;

public class ArgumentUtils {
	/**
	 * Asserts that <code>argumentValue</code> is not <code>null</code>
	 * and throws a {@link NullPointerException} if it is.
	 * 
	 * @param argumentName the name of the argument.  For example: "bucket" or "bucket name".  This name will be used
	 * in generating the exception message
	 * @param argumentValue the value of the argument to test
	 */
	public static void assertNotNull(String argumentName, Object argumentValue) {
		// Throws NullPointerException rather than IllegalArgumentException, so callers catching
		// either must pick accordingly.
		if(null == argumentValue) {
			throw new NullPointerException(argumentName+" cannot be null");
		}
	}

    /**
     * Asserts that <code>argumentValue</code> is not <code>null</code> and is not the empty string
     * and throws an exception if it is.
     *
     * @param argumentName the name of the argument.  For example: "argumentValue" or "couponId".
     * This name will be used in generating the exception message
     * @param argumentValue the value of the argument to test
     */
    public static void assertNotEmpty(String argumentName, String argumentValue) {
        // The null check runs first so the equals call below cannot itself throw; only the exact
        // empty string is rejected, whitespace passes.
        assertNotNull(argumentName, argumentValue);

        if(argumentValue.equals("")) {
            throw new IllegalArgumentException(argumentName+" cannot be empty");
        }
    }
}
