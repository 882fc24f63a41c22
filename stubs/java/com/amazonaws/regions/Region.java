/*
 * Stand-in for the AWS Mobile SDK's Region (com.amazonaws.regions).
 */
package com.amazonaws.regions;

public class Region {

    private Region() {
    }

    public static Region getRegion(Regions regions) {
        return new Region();
    }
}
