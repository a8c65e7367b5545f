package it.ralsalor.cesenafc.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * Custom Adapter per la visualizzazione della lista delle news correlate
 */
public class RelatedNewsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Adapter for related news. Each row is a display-high image whose text appears once the image
     * loads or fails to, and tapping the image opens NewsDetailActivity for that item.
     */
    private static final String LOG_RELATED_NEWS_ADAPTER = "RELATED_NEWS_ADAPTER"; // TAG LOG

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<News> relatedNews;

    /**
     * Class Holder
     */
    public static class NewsViewHolder extends RecyclerView.ViewHolder {

        public ImageView ivImg;
        public RelativeLayout rlBottomContent;
        public GothamBoldTextView tvTitle;
        public GothamBookTextView tvPublishDate, tvTagName;

        public NewsViewHolder(View view) {
            super(view);
            ivImg = view.findViewById(R.id.ivImg);
            rlBottomContent = view.findViewById(R.id.rlBottomContent);
            tvPublishDate = view.findViewById(R.id.tvPublishDate);
            tvTagName = view.findViewById(R.id.tvTagName);
            tvTitle = view.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Costruttore
     * @param context context
     * @param relatedNews lista di {@link News} correlate
     */
    public RelatedNewsAdapter(Context context, ArrayList<News> relatedNews) {
        this.context = context;
        // context must be an AppCompatActivity, because onBindViewHolder casts it to read the
        // display size.
        mInflater = LayoutInflater.from(context);
        this.relatedNews = relatedNews;
    }

    /**
     * Metodo di inizializzazione del ViewHolder grazie all'inflate del layout: adapter_related_news_row.xml
     * @param parent parent
     * @param viewType viewType
     * @return NewsViewHolder view holder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // The row layout's root must be a RelativeLayout, since it is cast directly.
        RelativeLayout rl = (RelativeLayout) mInflater.inflate(R.layout.adapter_related_news_row, parent, false);
        RecyclerView.ViewHolder holder = new RelatedNewsAdapter.NewsViewHolder(rl);
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final News newsItem = relatedNews.get(position); // recupero l'oggetto News corrente
        final NewsViewHolder newsViewHolder = (NewsViewHolder) holder; // recupero il NewsViewHolder corrente

        AppCompatActivity ABcontext = (AppCompatActivity) context;
        Display display = ABcontext.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        final int height = size.y; // altezza del display

        // Each image is as tall as the display minus the status bar. For example, a 1920 px
        // display with a 72 px status bar gives 1848 px.
        final int imgFinalHeight = height-Utilities.getStatusBarHeight(context); // altezza dell'immagine in base alla dim della finestra dell'app

        // recupero l'immagine remota con picasso
        Picasso.get()
                .load(newsItem.getImageUrl())
                .into(newsViewHolder.ivImg, new Callback() {
                    @Override
                    public void onSuccess() {
                        // onError does the same, so a recycled row never keeps the previous
                        // item's height, title, date and tag.
                        newsViewHolder.ivImg.getLayoutParams().height = imgFinalHeight;
                        newsViewHolder.tvTitle.setText(newsItem.getTitle());
                        newsViewHolder.tvPublishDate.setText(newsItem.getPublishDateString());

                        newsViewHolder.rlBottomContent.setVisibility(View.VISIBLE);

                        // A null or empty tag hides the label, so a recycled row does not keep a
                        // previous item's tag visible.
                        if(!TextUtils.isEmpty(newsItem.getTag())){
                            newsViewHolder.tvTagName.setText(newsItem.getTag());
                            newsViewHolder.tvTagName.setVisibility(View.VISIBLE);
                        }else{
                            newsViewHolder.tvTagName.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onError(Exception e) {
                        onSuccess();
                    }
                });

        // Listener sull'immagine
        newsViewHolder.ivImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // clicco su ivImg, faccio partire NewsDetailActivity
                Intent intent = new Intent(context, NewsDetailActivity.class);

                //parametri da passare a DetailActivity
                Bundle bundle = new Bundle();
                // The item's id travels under the "news_id" extra key.
                bundle.putString("news_id",relatedNews.get(position).getNewsID());

                intent.putExtras(bundle);
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        Log.i(LOG_RELATED_NEWS_ADAPTER,"getItemCount");
        return relatedNews.size();
    }
}
