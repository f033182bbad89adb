/*
 * Single-method callback, shaped like SignUpResponseListener, that hands implementers a
 * BaseResponse.
 */
package com.quamedor.onedollar.manager;

public interface WebserviceHandler {
    void didReceiveResponse(BaseResponse response);
}
