/*
 * Exposes whether a result was recognized, plus its title and KInfo.
 */
package com.dordano.livescanner.sdk.responses;

import com.dordano.livescanner.sdk.KInfo;

public interface Response {

    boolean isRecognized();

    String getTitle();

    KInfo getInfo();
}
