/*
 * Stand-in for the AWS Mobile SDK's region names (com.amazonaws.regions).
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1("us-east-1");

    private final String name;

    Regions(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
