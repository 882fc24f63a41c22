/*
 * Stand-in for the AWS Mobile SDK's region names (com.amazonaws.regions).
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
