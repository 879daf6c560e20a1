/*
 * A search result carrying a selection flag.
 */
package io.rong.location.api;

/** 附近的地址; checked 标记选中的一项 (第一页的当前位置) */
public class MapNearbyInfo extends SearchLocationInfo {
    /**
     * False until setChecked.
     */
    private boolean checked;

    /**
     * Leaves name and address null.
     */
    public MapNearbyInfo() {
        super(null, null);
    }

    public MapNearbyInfo(String name, String address) {
        super(name, address);
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
