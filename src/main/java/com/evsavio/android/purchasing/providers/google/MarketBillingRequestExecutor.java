package com.evsavio.android.purchasing.providers.google;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;
import com.evsavio.android.app.RemoteServiceInvoker;

/**
 * Provides synchronous calls to the Market Billing service.
 * 
 * To use this class, allocate a new instance during {@link Activity#onCreate(Bundle)}, and call
 * {@link MarketBillingRequestExecutor#shutdown()} at {@link Activity#onDestroy()}.
 */
public class MarketBillingRequestExecutor {
	private static final String TAG = MarketBillingRequestExecutor.class.getSimpleName();

	private final boolean debugEnabled;
	private final String packageName;
	private final MarketBillingServiceInvoker serviceInvoker;

	public MarketBillingRequestExecutor(Context context) {
		this(context, false);
	}

	/**
	 * @param debugEnabled Controls whether to produce verbose debugging log statements
	 */
	public MarketBillingRequestExecutor(Context context, boolean debugEnabled) {
		this.debugEnabled = debugEnabled;

		this.packageName = context.getPackageName();
		this.serviceInvoker = new MarketBillingServiceInvoker(context);
	}

	public Bundle execute(Bundle request) throws RemoteException {
		return execute(request, null);
	}

	/**
	 * @param request A Bundle containing at least the key "BILLING_REQUEST"; the keys
	 * "API_VERSION" and "PACKAGE_NAME" are set by this method.
	 * @param expectedResponseCode The response code the request must return, otherwise a
	 * RuntimeException is thrown. Setting to null disables this check.
	 */
	public Bundle execute(Bundle request, Integer expectedResponseCode) throws RemoteException {
		// A missing request type fails here, before the bundle is altered or any service call is
		// made.
		if (request.getString("BILLING_REQUEST") == null) {
			throw new IllegalArgumentException("Request bundle missing required key [" + "BILLING_REQUEST" + "]");
		}

		// These keys are written into the caller's bundle, so existing values are overwritten and
		// the caller sees them after return.
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", this.packageName);

		if (debugEnabled) {
			Log.d(TAG, "Executing request [" + request + "]");
		}
		try {
			Bundle response = serviceInvoker.invoke(new RemoteServiceInvoker.ServiceCaller<IMarketBillingService, Bundle>() {
												@Override
												public Bundle withService(IMarketBillingService service) throws RemoteException {
													return service.sendBillingRequest(request);
												}
											}, 1);

			// A response without this key reads as 0, which passes the expected-code check only
			// when 0 was expected.
			int responseCode = response.getInt("RESPONSE_CODE");

			// The expected-code check runs first, so an expected code of 2, 5 or 6 still throws
			// below.
			if (expectedResponseCode != null && responseCode != expectedResponseCode) {
				throw new RuntimeException("Request [" + request + "] returned incorrect response code (expected ["
												+ expectedResponseCode + "], got [" + responseCode
												+ "])");
			}
			// Response codes treated as errors
			if (responseCode == 6
								|| responseCode == 5
								|| responseCode == 2) {
				throw new RuntimeException("Request [" + request + "] returned error response code [" + responseCode + "]");
			}
			return response;
		} finally {
			if (debugEnabled) {
				Log.d(TAG, "Finished executing request [" + request + "]");
			}
		}
	}

	
	/**
	 * Without this call the service binding held by the invoker stays open.
	 */
	public void shutdown() {
		serviceInvoker.shutdown();
	}


	private static class MarketBillingServiceInvoker
	extends RemoteServiceInvoker<IMarketBillingService> {
		private MarketBillingServiceInvoker(Context context) {
			// The intent names the billing service to bind; every call goes through this one
			// binding.
			super(context, new Intent("com.android.vending.billing.MarketBillingService.BIND"));
		}
	}
}
