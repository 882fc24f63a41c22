/*
 * Stand-in for the AWS Mobile SDK's SNS model class of the same name (com.amazonaws.services.sns.model).
 */
package com.amazonaws.services.sns.model;

public class CreatePlatformEndpointResult {

    private final String endpointArn;

    public CreatePlatformEndpointResult(String endpointArn) {
        this.endpointArn = endpointArn;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
