/*
 * Single-method callback interface that hands its implementer a BaseResponse.
 */
package com.quamedor.onedollar.manager;

public interface SignUpResponseListener {
    void didSignUpResponse(BaseResponse response);
}
