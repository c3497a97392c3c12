package com.dordano.livescanner.sdk;

/**
 * Additional information of a recognition {@link com.dordano.livescanner.sdk.responses.Response}.
 */
public class KInfo {
}
