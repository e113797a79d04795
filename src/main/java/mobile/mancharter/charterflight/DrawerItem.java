/*
 * Holds one item's display name and image resource id, each readable and replaceable through its
 * own getter and setter.
 */
package mobile.mancharter.charterflight;

public class DrawerItem {
    String ItemName;
    int imgResID;
    public DrawerItem(String itemName, int imgResID) {
        super();
        ItemName = itemName;
        this.imgResID = imgResID;
    }
    public String getItemName() {
        return ItemName;
    }
    public void setItemName(String itemName) {
        ItemName = itemName;
    }
    public int getImgResID() {
        return imgResID;
    }
    public void setImgResID(int imgResID) {
        this.imgResID = imgResID;
    }
}
