package vpn.shared.core.ui;

/**
 * Title and flag of a region code in the location list.
 */
public class RegionInfo {

    private final String title;
    private final int iconRes;

    public RegionInfo(String title, int iconRes) {
        this.title = title;
        this.iconRes = iconRes;
    }

    public String getTitle() {
        return title;
    }

    public int getIconRes() {
        return iconRes;
    }
}
