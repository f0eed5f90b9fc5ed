/*
 * The balancer's answer to a pings post: the chosen server's address.
 */
package api;

public class BalancerResponse {
    public String ip;
}
