/*
 * Plain data holder for one channel row, filled by DBUpdater from JSON and returned by the
 * database reads the adapters use.
 */
package com.talnovik.maaking.mediastar;

public class Channel {
    public int ID;
    public String Name;
    public String Stream;
    public String Image;
    public int Category;
    public int Order;
    public int Active;
    public Channel() {
    }
    /**
     * The argument order is ID, Name, Image, Category, Stream, which differs from the field order,
     * so Image must be passed before Stream.
     */
    public Channel(int ID, String Name, String Image, int Category, String Stream, int Order, int Active) {
        this.ID = ID;
        this.Name = Name;
        this.Stream = Stream;
        this.Image = Image;
        this.Category = Category;
        this.Order = Order;
        this.Active = Active;
    }
}
