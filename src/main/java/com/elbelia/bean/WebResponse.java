/*
 * An abstract base whose subclasses must supply the status code and status message as strings.
 */
package com.elbelia.bean;

public abstract class WebResponse {
    public abstract String getStatus_code();
    public abstract String getStatus_msg();
}
