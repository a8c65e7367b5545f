/*
 * Pages through image URLs in a ViewPager, inflating one row per page and loading its image with
 * Picasso. Each page's key object is the inflated view itself, and isViewFromObject and
 * destroyItem both cast it to RelativeLayout.
 */
package it.ralsalor.cesenafc.gallery;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;

import java.util.ArrayList;

public class GalleryImageAdapter extends PagerAdapter {

    Context context;
    LayoutInflater layoutInflater;

    public ArrayList<String> data;

    public GalleryImageAdapter(Context context, ArrayList<String> data) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The key returned by instantiateItem is the page view, so an identity check is enough.
        return view == ((RelativeLayout) object);
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        // Inflated unattached, then added to the container by hand below, as a PagerAdapter must
        // do.
        View view = layoutInflater.inflate(R.layout.adapter_gallery_item_row, container, false);
        ImageView ivImage = (ImageView) view.findViewById(R.id.ivImage);

        // Picasso loads the URL for this position into the page's ImageView.
        Picasso.get().load(data.get(position)).into(ivImage);

        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Removes the same view that instantiateItem added and returned.
        container.removeView((RelativeLayout) object);
    }
}
