/*
 * Plain data record for one category: its ID, name, image as a URL or Base64 text, order, and the
 * parent ID that queries filter on.
 */
package com.talnovik.maaking.mediastar;

public class Category
{
    public String Name;
    public int ID;
    public String Image;
    public int Order;
    public int Parent;

    public Category () {}

    public Category(int ID, String Name, String Image, int Order, int Parent)
    {
        this.ID = ID;
        this.Name = Name;
        this.Image = Image;
        this.Order = Order;
        this.Parent = Parent;

    }
}
