/*
 * Carries one computed project amount, kept as a String.
 */
package com.bravavan.guarantee.response;

/**
 * description: (核算projectAmt)
 */
public class GetProjectAmountResponse {
    public String projectAmt;
}
