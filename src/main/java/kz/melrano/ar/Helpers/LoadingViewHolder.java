/*
 * Holds the row view for a loading item and looks up its progress bar by id when it is
 * constructed.
 */
package kz.melrano.ar.Helpers;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import kz.melrano.ar.R;

public class LoadingViewHolder extends RecyclerView.ViewHolder {

    private ProgressBar loadingBar = null;

    public LoadingViewHolder(View itemView) {
        super(itemView);
        loadingBar = (ProgressBar) itemView.findViewById(R.id.newsLoaderItem);
    }

}
