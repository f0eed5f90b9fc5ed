package model;

/**
 * A subscription whose verification period was reached without an answer from the server, kept
 * as JSON in the purchase preferences.
 */
public class PurchaseInfo {
}
