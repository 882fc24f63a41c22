/*
 * Stand-in for the AWS Mobile SDK's SNS model class of the same name (com.amazonaws.services.sns.model).
 */
package com.amazonaws.services.sns.model;

public class NotFoundException extends RuntimeException {

    public NotFoundException(String message) {
        super(message);
    }
}
