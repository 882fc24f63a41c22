/*
 * Stand-in for the AWS Mobile SDK's SNS model class of the same name (com.amazonaws.services.sns.model).
 */
package com.amazonaws.services.sns.model;

public class GetEndpointAttributesRequest {

    private String endpointArn;

    public GetEndpointAttributesRequest withEndpointArn(String endpointArn) {
        this.endpointArn = endpointArn;
        return this;
    }

    public String getEndpointArn() {
        return endpointArn;
    }
}
