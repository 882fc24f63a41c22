/*
 * Stand-in for the AWS Mobile SDK's SNS model class of the same name (com.amazonaws.services.sns.model).
 */
package com.amazonaws.services.sns.model;

public class InvalidParameterException extends RuntimeException {

    public InvalidParameterException(String message) {
        super(message);
    }

    public String getErrorMessage() {
        return getMessage();
    }
}
