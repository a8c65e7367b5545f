/*
 * Shows a list of MediaImage items as square thumbnails in a RecyclerView and opens the gallery
 * screen when one is tapped. onCreateViewHolder inflates the row layout, and onBindViewHolder
 * sizes each image to half the screen width, loads its thumbnail URL with Picasso and sets a click
 * handler. That handler turns the whole list into full-size image URLs and starts
 * GalleryImagesActivity with that list and the tapped index as extras. The list and context given
 * to the constructor are the ones read on every bind and click.
 */
package it.ralsalor.cesenafc.media;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.gallery.GalleryImagesActivity;

import java.util.ArrayList;

public class MediaImagesAdapter extends RecyclerView.Adapter<MediaImagesAdapter.MediaImageViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<MediaImage> mediaImages;
    private Context context;

    public MediaImagesAdapter(ArrayList<MediaImage> mediaImages, Context context) {
        this.mediaImages = mediaImages;
        this.context = context;
        this.mInflater = LayoutInflater.from(context);
    }

    @Override
    public MediaImagesAdapter.MediaImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.adapter_media_item_row, parent, false);
        return new MediaImagesAdapter.MediaImageViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(MediaImageViewHolder holder, final int position) {

        final MediaImage mImage = mediaImages.get(position);
        // Recomputed on every bind; on a display 1080 px wide this is 540, so each cell is 540 ×
        // 540 px.
        int width = _getWidthPostImage();

        LinearLayout.LayoutParams llParams = new LinearLayout.LayoutParams(width, width);
        holder.ivMediaImg.setLayoutParams(llParams);
        holder.ivMediaImg.setPadding(0, 0, 0, 0);
        holder.ivMediaImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Picasso resizes to the same square and crops the centre, so a thumbnail of any aspect
        // ratio fills the cell.
        Picasso.get()
                .load(mImage.getImageThumbnail())
                .noFade()
                .resize(width, width)
                .centerCrop()
                .into(holder.ivMediaImg);

        holder.llMainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Bundle extras = new Bundle();
                // Full-size URLs are sent, not thumbnails, and in list order, so the index below
                // names the same image in the gallery.
                extras.putStringArrayList("media_images_gallery", _mediaImagesToArrayString(mediaImages));
                // The adapter position captured when this row was bound.
                extras.putInt("media_selected_image_gallery", position);

                Intent oIntent = new Intent(context, GalleryImagesActivity.class);
                oIntent.putExtras(extras);
                context.startActivity(oIntent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mediaImages.size();
    }

    public static class MediaImageViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivMediaImg;
        public LinearLayout llMainLayout;

        public MediaImageViewHolder(View v) {
            super(v);
            ivMediaImg = (ImageView) v.findViewById(R.id.ivMediaImg);
            llMainLayout = (LinearLayout) v.findViewById(R.id.llMainLayout);
        }
    }

    /**
     * Half the default display's width in pixels, by integer division, so an odd width such as
     * 1081 gives 540.
     */
    private int _getWidthPostImage() {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        int width = metrics.widthPixels / 2;
        return width;
    }

    /**
     * Keeps list order so indexes match adapter positions; an empty list gives an empty result.
     */
    private ArrayList<String> _mediaImagesToArrayString(ArrayList<MediaImage> mediaImages) {

        ArrayList<String> arrayList = new ArrayList<>();
        for (MediaImage mediaImage : mediaImages) {
            arrayList.add(mediaImage.getImageUrl());
        }
        return arrayList;
    }
}
