/*
 * Response handler whose parseResponse reads the whole response body into a UTF-8 string and
 * leaves every callback to subclasses.
 */
package com.meltavex.newnet;

import java.io.IOException;

import org.apache.http.HttpEntity;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.util.EntityUtils;

public abstract class StringHttpResponseHandler extends HttpResponseHandler<String> {
    @Override
    protected String parseResponse(int statusCode, HttpEntity entity) {
        // Stays null when there is no entity or reading fails. The IOException is only printed, so
        // callbacks receive a null body.
        String result = null;
        if(entity != null){
            try {
                result = EntityUtils.toString(new BufferedHttpEntity(entity), "UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
