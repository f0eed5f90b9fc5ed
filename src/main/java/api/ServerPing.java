/*
 * One measured ping to one server, sent in a list to the balancer.
 */
package api;

public class ServerPing {
    public final String ip;
    public final float ping;

    public ServerPing(String ip, float ping) {
        this.ip = ip;
        this.ping = ping;
    }
}
