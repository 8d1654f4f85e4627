/*
 * Adapter that shows each folder entry in the browser's dirItems as a row. Each row has a folder
 * label, an image count drawn as three digit images through image levels, and up to five
 * thumbnails looked up in the browser's dirThumbCache by media id. getCount and getItem read
 * dirItems live, so after it changes, refresh must be called for the list to follow. getView
 * recycles rows through a ListItemViews holder kept in the row tag. Any thumbnail that is missing
 * from the cache or already recycled is replaced by a loading icon.
 */
package com.gardenor.photoviewer;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import com.gardenor.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;

class ThumbAdapter extends BaseAdapter {
    final CWThumbBrowser mBrowser;
    ThumbAdapter(CWThumbBrowser browser) {
        mBrowser = browser;
    }

    public int getCount() {
        // A null list counts as empty.
        return mBrowser.dirItems == null ? 0 : mBrowser.dirItems.size();
    }

    public Object getItem(int position) {
        Object result = null;

        // A null list or an out-of-range position gives null instead of throwing.
        if(mBrowser.dirItems != null && position >= 0 && position < mBrowser.dirItems.size())
            result = mBrowser.dirItems.get(position);

        return result;
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever dirItems changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemViews holder;
        View row;
        ThumbDirInfo dirInfo = null;
        int count = 0;
        int hundred = 0;
        int ten = 0;
        int one = 0;
        Bitmap thumb = null;
        Bitmap thumb2 = null;
        Bitmap thumb3 = null;
        Bitmap thumb4 = null;
        Bitmap thumb5 = null;

        // A row is inflated, given its layout animation and looked up only when there is no view
        // to recycle.
        if (convertView == null) {
            row = mBrowser.mInflater.inflate(R.layout.thumb_list_item, null);

            holder = new ListItemViews();
            LinearLayout vgContainer = (LinearLayout) row
                    .findViewById(R.id.vg_container);
            Animation animation = AnimationUtils.loadAnimation(mBrowser.mContext,
                    R.anim.thumb_browser_layout_anim);
            LayoutAnimationController controller = new LayoutAnimationController(
                    animation);
            vgContainer.setLayoutAnimation(controller);

            holder.leftIcon = (ImageView) row.findViewById(R.id.left_icon);
            holder.rightIcon = (ImageView) row.findViewById(R.id.right_icon);
            holder.topIcon = (ImageView) row.findViewById(R.id.top_icon);
            holder.bottomIcon = (ImageView) row.findViewById(R.id.bottom_icon);
            holder.topLeftIcon = (ImageView) row.findViewById(R.id.top_left_icon);

            holder.onesDigitView = (ImageView) row.findViewById(R.id.dir_count_1);
            holder.tensDigitView = (ImageView) row.findViewById(R.id.dir_count_0);
            holder.hundredsDigitView = (ImageView) row.findViewById(R.id.dir_count_00);

            holder.label = (TextView) row.findViewById(R.id.label);
            // Keeping the holder in the tag lets recycled rows skip the findViewById calls.
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (ListItemViews) row.getTag();
        }

        // Same bounds guard as getItem. Without an entry the row is returned untouched, still
        // showing whatever it last displayed.
        if((mBrowser.dirItems != null) && (position >= 0) && (position <mBrowser.dirItems.size()))
            dirInfo = (ThumbDirInfo) mBrowser.dirItems.get(position);
        if(dirInfo == null)
            return row;

        // Label checks run in order: a null path shows the literal "null", then the marker string,
        // the SD card path and the storage directory with a trailing slash each get their own
        // resource, and any other path shows its directory name.
        if(dirInfo.dirPath == null)
            holder.label.setText("null");
        else if(dirInfo.dirPath.equals(";all_images_folder;%^$&#*@(!)<>?"))
            holder.label.setText(mBrowser.getResources().getString(R.string.current_folder));
        else if(dirInfo.dirPath.equals(CWFolderBrowser.SD_CARD_PATH))
            holder.label.setText(mBrowser.getResources().getString(R.string.sd_card_slot));
        else if(dirInfo.dirPath.equals(Environment.getSdcardStorageDirectory().getPath() + "/"))
            holder.label.setText(mBrowser.getResources().getString(R.string.sd_card_slot2));
        else
            holder.label.setText(ImageUtils.getDirectoryName(dirInfo.dirPath));

        count = dirInfo.actualThumbCount;
        // For 257 this gives hundred 2, ten 5 and one 7; for 1000 or more, hundred is 10 or above.
        hundred = count / 100;
        ten = (count % 100) / 10;
        one = count % 10;

        // Each digit picks its drawable by image level rather than by separate images.
        holder.onesDigitView.setImageLevel(one);
        holder.tensDigitView.setImageLevel(ten);
        holder.hundredsDigitView.setImageLevel(hundred);

        // Cache keys are media ids, read from dirInfo.idList in order.
        HashMap<Long, Bitmap> tCache = mBrowser.dirThumbCache;

        // A count of 0 matches no branch, so icon visibility and images stay as the recycled row
        // last had them.
        if(count == 1) {
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.GONE);
            holder.topIcon.setVisibility(View.GONE);
            holder.bottomIcon.setVisibility(View.GONE);
            holder.topLeftIcon.setVisibility(View.GONE);

            // With no cache, thumb stays null and the loading icon is shown.
            if(tCache != null)
                thumb = tCache.get(dirInfo.idList.get(0));

            // A recycled bitmap cannot be drawn, so it is treated like a missing one.
            if(thumb != null && !thumb.isRecycled()) {
                holder.leftIcon.setImageBitmap(thumb);
            } else {
                holder.leftIcon.setImageResource(R.drawable.img_loading_icon);
            }
        } else if(count == 2) {
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.topIcon.setVisibility(View.GONE);
            holder.bottomIcon.setVisibility(View.GONE);
            holder.topLeftIcon.setVisibility(View.GONE);

            if(tCache != null) {
                thumb  = tCache.get(dirInfo.idList.get(0));
                thumb2 = tCache.get(dirInfo.idList.get(1));
            }

            if(thumb != null && !thumb.isRecycled())
                holder.leftIcon.setImageBitmap(thumb);
            else
                holder.leftIcon.setImageResource(R.drawable.img_loading_icon);

            if(thumb2 != null && !thumb2.isRecycled())
                holder.rightIcon.setImageBitmap(thumb2);
            else
                holder.rightIcon.setImageResource(R.drawable.img_loading_icon);
        } else if(count >= 3) {
            // With 3 or more images, idList must hold at least three ids, and more when the extra
            // icons below are used.
            holder.leftIcon.setVisibility(View.VISIBLE);
            holder.rightIcon.setVisibility(View.VISIBLE);
            holder.topIcon.setVisibility(View.VISIBLE);
            holder.bottomIcon.setVisibility(View.GONE);
            holder.topLeftIcon.setVisibility(View.GONE);

            if(tCache != null) {
                thumb  = tCache.get(dirInfo.idList.get(0));
                thumb2 = tCache.get(dirInfo.idList.get(1));
                thumb3 = tCache.get(dirInfo.idList.get(2));
            }

            if(thumb != null && !thumb.isRecycled())
                holder.leftIcon.setImageBitmap(thumb);
            else
                holder.leftIcon.setImageResource(R.drawable.img_loading_icon);

            if(thumb2 != null && !thumb2.isRecycled())
                holder.rightIcon.setImageBitmap(thumb2);
            else
                holder.rightIcon.setImageResource(R.drawable.img_loading_icon);

            if(thumb3 != null && !thumb3.isRecycled())
                holder.topIcon.setImageBitmap(thumb3);
            else
                holder.topIcon.setImageResource(R.drawable.img_loading_icon);

            // In any other orientation only three thumbnails show, since bottom and top-left were
            // set GONE above.
            if(CWThumbBrowser.orientation == Configuration.ORIENTATION_PORTRAIT || CWThumbBrowser.orientation == Configuration.ORIENTATION_SQUARE) {
                // Exactly 4 adds only the bottom icon.
                if(count == 4) {
                    holder.bottomIcon.setVisibility(View.VISIBLE);

                    if(tCache != null)
                        thumb4 = tCache.get(dirInfo.idList.get(3));

                    if(thumb4 != null && !thumb4.isRecycled())
                        holder.bottomIcon.setImageBitmap(thumb4);
                    else
                        holder.bottomIcon.setImageResource(R.drawable.img_loading_icon);
                } else if(count >= 5) {
                    // Five or more adds the bottom and top-left icons; counts above five still
                    // show only five thumbnails.
                    holder.bottomIcon.setVisibility(View.VISIBLE);
                    holder.topLeftIcon.setVisibility(View.VISIBLE);

                    if(tCache != null) {
                        thumb4 = tCache.get(dirInfo.idList.get(3));
                        thumb5 = tCache.get(dirInfo.idList.get(4));
                    }

                    if(thumb4 != null && !thumb4.isRecycled())
                        holder.bottomIcon.setImageBitmap(thumb4);
                    else
                        holder.bottomIcon.setImageResource(R.drawable.img_loading_icon);

                    if(thumb5 != null && !thumb5.isRecycled())
                        holder.topLeftIcon.setImageBitmap(thumb5);
                    else
                        holder.topLeftIcon.setImageResource(R.drawable.img_loading_icon);
                }
            }
        }
        return row;
    }

    public void refresh() {
        // Redraws every row from the current dirItems and cache.
        notifyDataSetChanged();
    }
}
