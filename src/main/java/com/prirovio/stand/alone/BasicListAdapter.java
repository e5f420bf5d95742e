/*
 * RecyclerView adapter that shows one thumbnail for each image file path in mData, the list kept
 * by AbstractListAdapter. onCreateViewHolder inflates R.layout.section_item, and onBindViewHolder
 * hands each Entity to its ViewHolder. The ViewHolder loads the file with Picasso and reports taps
 * to the optional OnItemClickListener.
 */
package com.prirovio.stand.alone;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import java.io.File;

public class BasicListAdapter extends AbstractListAdapter<BasicListAdapter.Entity, BasicListAdapter.ViewHolder> {

    private final Context mContext;
    private final LayoutInflater mInflater;
    private OnItemClickListener mOnItemClickListener;

    public BasicListAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new ViewHolder(mInflater.inflate(R.layout.section_item, viewGroup, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.bind(mData.get(position));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    /**
     * Equality and hash depend only on path and both handle null: two entities with the same path
     * are equal, and a null path hashes to 0.
     */
    public static class Entity {
        private final String path;

        public Entity(String path) {
            this.path = path;
        }

        public String getPath() {
            return path;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Entity entity = (Entity) o;

            return (path != null ? path.equals(entity.path) : entity.path == null);
        }

        @Override
        public int hashCode() {
            return path != null ? path.hashCode() : 0;
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView mImageView;

        private Entity mEntity;

        public ViewHolder(View v) {
            super(v);
            mImageView = (ImageView) v.findViewById(R.id.previewImagegal);
            // The listener is attached once per holder and reads mEntity at click time, so after a
            // rebind a tap reports the entity now shown; when no listener is set, taps are
            // ignored.
            mImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnItemClickListener != null)
                        mOnItemClickListener.onItemClick(mEntity);
                }
            });
        }

        public void bind(Entity entity) {
            mEntity = entity;
            // getDimension returns pixels as a float and the cast truncates, so 100.8 becomes 100.
            int dim = (int) (Application.app.getResources().getDimension(R.dimen.preview_image_gallery));
            // The image is scaled to fit a dim by dim square and cropped to its centre;
            // onlyScaleDown keeps images smaller than the square from being enlarged.
            Picasso.with(mContext)
                    .load(new File(entity.getPath()))
                    .resize(dim, dim)
                    .onlyScaleDown()
                    .centerCrop()
                    .into(mImageView);
        }

        public ImageView getView() {
            return mImageView;
        }

        @Override
        public String toString() {
            return "ViewHolder{" +
                    mImageView.getId() +
                    '}';
        }
    }

    public interface OnItemClickListener {

        public void onItemClick(Entity entity);

    }
}
