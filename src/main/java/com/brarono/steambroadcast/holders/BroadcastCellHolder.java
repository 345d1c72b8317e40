/*
 * Holds direct references to the views of one broadcast row, so a recycler adapter can bind data
 * without looking views up again. The constructor finds each child view once by resource id, and
 * whoever binds the row then reads and writes the public fields.
 */
package com.brarono.steambroadcast.holders;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarono.steambroadcast.R;

public class BroadcastCellHolder extends RecyclerView.ViewHolder {
    public View container;
    public View topBar;
    public ImageButton backBTN;
    public ImageButton favouriteBTN;
    public ImageButton shareBTN;
    public ImageButton fullscreenBTN;
    public TextView steamNameTV;
    public TextView steamGameTV;
    public TextView streamViewerCountTV;
    public ImageView previewIV;

    public BroadcastCellHolder(View itemView) {
        super(itemView);
        // Each lookup returns null if the inflated layout lacks that id, and each cast throws
        // ClassCastException if the view found is not of the declared type, so the layout must
        // match these ids and types.
        container = itemView.findViewById(R.id.container);
        topBar = itemView.findViewById(R.id.topBar);
        backBTN = (ImageButton) itemView.findViewById(R.id.back);
        favouriteBTN = (ImageButton) itemView.findViewById(R.id.fave);
        shareBTN = (ImageButton) itemView.findViewById(R.id.share);
        fullscreenBTN = (ImageButton) itemView.findViewById(R.id.fullscreen);
        steamNameTV = (TextView) itemView.findViewById(R.id.steam_name);
        steamGameTV = (TextView) itemView.findViewById(R.id.stream_game);
        streamViewerCountTV = (TextView) itemView.findViewById(R.id.stream_viewers);
        previewIV = (ImageView) itemView.findViewById(R.id.stream_image);
    }
}
