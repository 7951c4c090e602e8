/*
 * Holds constant strings for the app's display name, web address and user-agent value.
 */
package in.wellator.womenwatchesshopping;

class LGString {
    static final String APP_NAME = "Women Watches Online Shopping";
    static final String APP_URL = "https://www.shop.example/women/accessories/watches";
    static final String USER_AGENT = "lkapp_women-watches_app";

    LGString() {
    }

}
