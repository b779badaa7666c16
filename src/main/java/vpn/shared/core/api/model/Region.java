package vpn.shared.core.api.model;

/**
 * A location the user can choose: its code as the server knows it, its title and its flag.
 */
public class Region {

    private final String code;
    private final String title;
    private final int iconRes;

    public Region(String code, String title, int iconRes) {
        this.code = code;
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getCode() {
        return code;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
