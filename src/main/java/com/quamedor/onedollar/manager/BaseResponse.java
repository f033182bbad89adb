/*
 * Abstract JSON object base for responses, adding a package-private status code that starts at 0.
 */
package com.quamedor.onedollar.manager;

import org.json.JSONObject;

public abstract class BaseResponse extends JSONObject {
    int statusCode = 0;
}
