/*
 * Binds categories to grid cells that show each category's image, loaded from a URL through the
 * shared Volley ImageLoader or decoded from inline Base64. It keeps its own reference to the list
 * and overrides getCount. That lets updateDataset swap in a fresh list from the database, and the
 * grid follows it.
 */
package com.talnovik.maaking.mediastar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;

import java.util.List;

public class CategoriesListAdapter extends ArrayAdapter<Category>
{
    /**
     * getView and getCount read this field in place of the superclass's list, so replacing it in
     * updateDataset is enough.
     */
    List<Category> categories;
    int viewId;
    Context context;

    VolleySingleton volleySingleton;
    ImageLoader imageLoader;

    public CategoriesListAdapter(Context context, int resourse, List<Category> dataList)
    {
        super(context, resourse, dataList);

        this.categories = dataList;
        this.viewId = resourse;
        this.context = context;

        this.volleySingleton = VolleySingleton.getInstance();
    }

    /**
     * Reads parent 0 from the shared database, whatever list the adapter was created with, then
     * tells the grid to redraw.
     */
    public void updateDataset()
    {
        categories = MyApplication.sysDB.getCategoriesByParent(0);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View categoriesListItemView, ViewGroup parent)
    {
        // Logs the name and image field for every row that is bound.
        Log.i("MainCategory", categories.get(position).Name);
        Log.i("MainCategoryImage", categories.get(position).Image);

        // Reuses a recycled row when one is given; otherwise it inflates without a parent, so the
        // layout root's own parameters are not applied.
        if (categoriesListItemView == null)
        {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            categoriesListItemView = inflater.inflate(viewId, null);
        }

        final ImageView image = (ImageView) categoriesListItemView.findViewById(R.id.image);

        String imgField = categories.get(position).Image;

        // The row view may be recycled for another position before a remote image arrives, so the
        // view is tagged with the field it shows and a late image for another field is dropped.
        image.setTag(imgField);

        // Image is either a remote URL or inline Base64 data
        if (imgField.startsWith("http")) {
            imageLoader = volleySingleton.getImageLoader();
            // Volley may call onResponse at once with a cached or null bitmap and again when the
            // download finishes; a failure leaves the image as it was last set.
            imageLoader.get(imgField, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b)
                {
                    if (imgField.equals(image.getTag()))
                        image.setImageBitmap(imageContainer.getBitmap());
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {

                }
            });
        }
        else {
            try {
                // If decoding fails, the view shows no image rather than a recycled one.
                byte[] decodedBytes = Base64.decode(imgField, Base64.DEFAULT);
                Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

                image.setImageBitmap(bitmap);
            }
            catch(Exception e){
                image.setImageBitmap(null);
            }
        }

        return  categoriesListItemView;
    }

    @Override
    public int getCount()
    {
        // A null list counts as empty instead of throwing.
        return categories == null ? 0 : categories.size();
    }
}
