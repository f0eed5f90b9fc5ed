/*
 * Item that also exposes a deep link's title and its URL.
 */
package app.deeplink;

import java.net.URI;

import app.model.Item;

public interface DeepLinkInfo extends Item {
    String getTitle();
    URI getUrl();
}
