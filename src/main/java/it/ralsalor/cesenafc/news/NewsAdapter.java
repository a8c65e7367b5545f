/*
 * Feeds a RecyclerView with a list of News items, showing the first item in a large main-row
 * layout and every later item in the standard row layout. getItemViewType picks the type by
 * position, onCreateViewHolder inflates the matching layout into a shared NewsViewHolder, and
 * onBindViewHolder sizes the image to the screen, loads it with Picasso and fills the text once
 * loading ends. Tapping an image opens NewsDetailActivity with that item's id. The list is held by
 * reference, and the context must be an AppCompatActivity.
 */
package it.ralsalor.cesenafc.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import it.ralsalor.cesenafc.R;
import it.ralsalor.cesenafc.utils.GothamBoldTextView;
import it.ralsalor.cesenafc.utils.GothamBookTextView;
import it.ralsalor.cesenafc.utils.Utilities;

import java.util.ArrayList;

public class NewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private static final String LOG_NEWS_ADAPTER = "NEWS_ADAPTER";
    private Context context;
    private LayoutInflater mInflater;
    private ArrayList<News> news;
    private String squadId;

    public enum NewsItemType {
        MAIN_NEWS,
        SECONDARY_NEWS;
    }

    public NewsAdapter(Context context, ArrayList<News> news, String squadId){

        this.context = context;
        this.mInflater = LayoutInflater.from(context);
        this.news = news;
        this.squadId = squadId;

    }

    @Override
    public int getItemViewType(int position) {

        // Return the proper item layout appearance for the ViewHolder
        int layout = NewsItemType.MAIN_NEWS.ordinal();

        // Only position 0 gets MAIN_NEWS. For example, a list of five items yields one main row
        // and four secondary rows. The ordinal is returned so that onCreateViewHolder can compare
        // viewType against the same enum.
        if(position == 0){
            layout = NewsItemType.MAIN_NEWS.ordinal();
        }
        else{
            layout = NewsItemType.SECONDARY_NEWS.ordinal();
        }

        return layout;
    }

    // ***************************************************
    // ViewHolder pattern ********************************
    // ***************************************************

    public static class NewsViewHolder extends RecyclerView.ViewHolder{

        public ImageView ivImg;
        public RelativeLayout rlBottomContent;
        public GothamBookTextView tvPublishDate;
        public GothamBookTextView tvTagName;
        public GothamBoldTextView tvTitle;

        public NewsViewHolder(View v){
            super(v);

            // Both row layouts are bound through this one holder, so each layout must contain
            // views with these ids and types. A missing id leaves the field null, and binding then
            // fails on it.
            ivImg = (ImageView)v.findViewById(R.id.ivImg);
            rlBottomContent = (RelativeLayout)v.findViewById(R.id.rlBottomContent);
            tvPublishDate = (GothamBookTextView) v.findViewById(R.id.tvPublishDate);
            tvTagName = (GothamBookTextView) v.findViewById(R.id.tvTagName);
            tvTitle = (GothamBoldTextView)v.findViewById(R.id.tvTitle);

        }
    }
    // ***************************************************
    // ***************************************************
    // ***************************************************


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Inflate proper layout for the view type
        RelativeLayout layout = (RelativeLayout) mInflater.inflate(R.layout.adapter_news_row, parent, false);
        // The standard row is the default. For MAIN_NEWS it is replaced below by the main-row
        // layout, so any other view type gets the standard row.
        NewsViewHolder holder = new NewsViewHolder(layout);

        if (viewType == NewsItemType.MAIN_NEWS.ordinal()){
            layout = (RelativeLayout) mInflater.inflate(R.layout.adapter_news_main_row, parent, false);
            holder = new NewsViewHolder(layout);
        }

        return holder;
    }


    // Called by RecyclerView to display the data at the specified position.
    // This method should update the contents of the ViewHolder's itemView
    // to reflect the item at the given position.
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        News newsItem = news.get(position);
        final NewsViewHolder newsViewHolder = (NewsViewHolder)holder;

        // The cast requires the adapter's context to be an AppCompatActivity; any other Context
        // makes binding throw a ClassCastException.
        WindowManager wm = ((AppCompatActivity)context).getWindowManager();
        Display display = wm.getDefaultDisplay();
        Point screenSize = new Point();

        display.getSize(screenSize);

        int screenHeight = screenSize.y;
        int statusBarHeight = Utilities.getStatusBarHeight(context);

        // Each image and bottom panel is made as tall as the screen minus the status bar. For
        // example, a 1920-pixel screen with a 72-pixel status bar gives 1848.
        final int imgFinalHeight = screenHeight - statusBarHeight;

        // Sizes, title, date, tag and the bottom panel are applied once the image loads, or fails
        // to, so a recycled holder never keeps the previous item's text.
        Picasso.get().load(newsItem.getImageUrl()).into(newsViewHolder.ivImg, new Callback() {
            @Override
            public void onSuccess() {

                newsViewHolder.ivImg.getLayoutParams().height = imgFinalHeight;
                newsViewHolder.rlBottomContent.getLayoutParams().height = imgFinalHeight;

                newsViewHolder.tvTitle.setText(newsItem.getTitle());
                newsViewHolder.tvPublishDate.setText(newsItem.getPublishDateString());

                newsViewHolder.rlBottomContent.setVisibility(View.VISIBLE);


                if(!TextUtils.isEmpty(newsItem.getTag())){
                    newsViewHolder.tvTagName.setText(newsItem.getTag());
                    newsViewHolder.tvTagName.setVisibility(View.VISIBLE);
                }
                else{
                    newsViewHolder.tvTagName.setVisibility(View.GONE);
                }

            }

            @Override
            public void onError(Exception e) {
                // Binding the text on error as well means the row still shows its title, date and
                // tag when the image cannot be loaded.
                onSuccess();
            }
        });


        // The listener captures the bound position and reads the list at click time, so the id
        // sent is that of whatever item sits at that index when the image is tapped.
        newsViewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentDetail = new Intent(context, NewsDetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("news_id", news.get(position).getNewsID());
                intentDetail.putExtras(bundle);
                context.startActivity(intentDetail);
            }
        });




    }

    @Override
    public int getItemCount () {

        // The count follows the shared list, so any change to that list needs a notify call before
        // the view updates.
        return news.size();
    }



}
