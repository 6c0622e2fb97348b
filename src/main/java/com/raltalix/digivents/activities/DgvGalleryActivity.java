/*
 * Shows a gallery for the object type whose id arrives in the intent. It looks up that type for
 * the title, then asks EvtGalleryService for galleries filtered by that id and uses the first one
 * returned. It shows that gallery's HTML description and, through fillGallery, loads its items
 * into a grid of square thumbnails. Tapping a thumbnail opens ImageViewActivity with the tapped
 * URL and the URLs and titles of the whole gallery. The field galleryItems is set by the item-load
 * callback and read by both the adapter and the click listener, so the adapter is attached only
 * after it is filled.
 */
package com.raltalix.digivents.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.raltalix.digivents.R;
import com.raltalix.digivents.Utility;
import com.raltalix.digivents.application.TaskCompleteHandler;
import com.raltalix.digivents.domain.models.EvtGallery;
import com.raltalix.digivents.domain.models.EvtGalleryItem;
import com.raltalix.digivents.domain.models.TipoOggetto;
import com.raltalix.digivents.domain.services.EvtGalleryItemService;
import com.raltalix.digivents.domain.services.EvtGalleryService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DgvGalleryActivity extends DeaActivity {

    public static final String PARAM_ID_TO = "ID_TO";


    private List<EvtGalleryItem> galleryItems;

    private ImageView imageView;
    private RelativeLayout layoutPictZoom;

    private GridView gridView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.com_raltalix_gallery);

        imageView = (ImageView) findViewById(R.id.ImageView01);
        layoutPictZoom = (RelativeLayout) findViewById(R.id.layout_pict_zoom);
        gridView = (GridView) findViewById(R.id.miaGriglia);

        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        // Legge l'id del tipo oggetto passato come parametro
        long idTo = getIntent().getLongExtra(PARAM_ID_TO, 0);
        // When the extra is absent, idTo defaults to 0; the type found for that id is used
        // directly for the title text.
        TipoOggetto to = getDigiventsContext().getApplicationData().findTipoOggetto(idTo);
        tvTitle.setText(to.getLabelTipoOggetto());
        Utility.setTextViewTypeface(tvTitle);

        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name) , getString(R.string.please_wait));

        Map<String, Object> findParams = new HashMap<String, Object>();
        // The service filter is keyed by "IdTipoOggetto", so only galleries of the requested
        // object type come back.
        findParams.put("IdTipoOggetto", idTo);

        EvtGalleryService gService = getDigiventsContext().getDomainService(EvtGalleryService.class);
        gService.find(findParams, new TaskCompleteHandler<List<EvtGallery>>() {
            @Override
            public void success(List<EvtGallery> result) {
                EvtGallery item = null;
                // On a null or empty result, item stays null, and the description and grid are
                // left untouched.
                if (result != null && !result.isEmpty()) {
                    // Ne e' previsto uno
                    item = result.get(0);
                }

                if (item != null) {
                    TextView tvDescription = (TextView) findViewById(R.id.tvDescription);
                    Spanned desc = Html.fromHtml(item.getDescription(getApplicationData().LINGUA));
                    // An empty HTML description hides the view instead of leaving a blank gap.
                    if (desc != null && desc.length() > 0)
                        tvDescription.setText(desc);
                    else
                        tvDescription.setVisibility(View.GONE);
                    Utility.setTextViewTypeface(tvDescription);

                    // The item request starts only after a gallery was found, because it needs the
                    // gallery id.
                    fillGallery(item);
                }
            }

            @Override
            protected void complete() {
                // The progress dialog opened before the request is closed here, in the handler's
                // complete() callback.
                progressDialog.dismiss();
            }
        });
    }

    /**
     * Opens a second progress dialog and loads the items of the given gallery. The grid and the
     * click handling are set up only in the success callback.
     */
    private void fillGallery(EvtGallery gallery) {
        final ProgressDialog progressDialog = ProgressDialog.show(this, getString(R.string.app_name) , getString(R.string.please_wait));

        EvtGalleryItemService giService = getDigiventsContext().getDomainService(EvtGalleryItemService.class);
        giService.loadFromIdGallery(gallery.getId(), new TaskCompleteHandler<List<EvtGalleryItem>>() {
            @Override
            public void success(List<EvtGalleryItem> result) {
                // The list must be stored before the adapter is created, because getCount, getItem
                // and getView all read galleryItems.
                galleryItems = result;

                gridView.setAdapter(new DgvGalleryActivity.ImageAdapter(DgvGalleryActivity.this));
                gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // Create an array of URLs (Actually they are URLs of all the images avaiable on web like the gallery):
                        String[] urls = new String[galleryItems.size()];
                        // The titles array runs parallel to the urls array: index i in both refers
                        // to the same gallery item. Both arrays are rebuilt on each tap using the
                        // current language.
                        String[] titles = new String[urls.length];

                        for (int i = 0; i < urls.length; i++) {
                            urls[i] = galleryItems.get(i).getImgUrlMd();
                            titles[i] = galleryItems.get(i).getTitle(getApplicationData().LINGUA);
                        }

                        // Starting the ImageViewActivity
                        Intent i = new Intent(DgvGalleryActivity.this,
                                ImageViewActivity.class);
                        // The "image" extra holds the same URL as urls[position], so the viewer
                        // can tell which entry of the list to start on.
                        i.putExtra("image", galleryItems.get(position).getImgUrlMd()); // Putting url of the
                        // image which needs to
                        // be displayed
                        i.putExtra("urls", urls);
                        i.putExtra("titles", titles);
                        startActivity(i);
                    }
                });
            }

            @Override
            protected void complete() {
                progressDialog.dismiss();
            }
        });
    }

    @Override
    public void	onBackPressed() {
        // While the zoom overlay is visible, Back closes the overlay and releases its bitmap
        // instead of leaving the activity.
        if (layoutPictZoom.getVisibility() == View.VISIBLE) {
            layoutPictZoom.setVisibility(View.GONE);
            imageView.setImageBitmap(null);
        }
        else
            super.onBackPressed();
    }


    @Override
    public boolean showHeaderImage() {
        return false;
    }

    @Override
    protected String getEventBackgroundUrl() {
        return "";
    }

    /**
     * Serves galleryItems to the grid, one square ImageView per item. Item ids are the gallery
     * item ids.
     */
    public class ImageAdapter extends BaseAdapter
    {

        private Context ctx;
        private int imageBackground;
        private int thumbSize;

        public ImageAdapter(Context c)
        {
            ctx = c;
            // Each cell is a third of the display width, using integer division. For example, a
            // 1080 px wide display gives 360 px square cells.
            thumbSize = Utility.getDisplaySize(DgvGalleryActivity.this).x / 3;
        }

        @Override
        public int getCount()
        {
            return galleryItems.size();
        }

        @Override
        public Object getItem(int position)
        {
            return galleryItems.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return galleryItems.get(position).getId();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ImageView imageView;
            // A new ImageView is built only when the grid has no recycled view to offer. Otherwise
            // the recycled view is reused as is.
            if (convertView == null) {
                imageView = new ImageView(ctx);
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setLayoutParams(new AbsListView.LayoutParams(thumbSize, thumbSize));
            } else {
                imageView = (ImageView) convertView;
            }

            // The URL is rebound on every call, so a recycled view gets this position's image
            // rather than keeping the old thumbnail.
            ImageLoader.getInstance().displayImage(((EvtGalleryItem)getItem(position)).getImgUrlMd(), imageView);

            return imageView;
        }

    }


}
