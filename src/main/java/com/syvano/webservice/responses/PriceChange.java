package com.syvano.webservice.responses;

/**
 * Part of the subscription purchase JSON; its fields are not read.
 */
public class PriceChange {
}
