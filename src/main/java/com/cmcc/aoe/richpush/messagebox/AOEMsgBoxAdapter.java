/*
 * Binds a list of AOERichMessageData to message box rows. Each row, inflated from the layout named
 * "aoemsgbox_item", shows the message title and an icon chosen from mType. Resources are looked up
 * by name through AOEResourcesUtil. Recycled rows keep their title and icon views in a MsgItemView
 * tag, so those views are found once per inflated row. The list is held by reference, so its owner
 * changes it and then calls notifyDataSetChanged.
 */
package com.cmcc.aoe.richpush.messagebox;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cmcc.aoe.richpush.AOERichMessageData;
import com.cmcc.aoe.utils.AOEResourcesUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class AOEMsgBoxAdapter extends BaseAdapter {
    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    /**
     * The list is typed with a wildcard, but getView casts every element to AOERichMessageData, so
     * any other element type throws ClassCastException.
     */
    protected ArrayList<?> mData;
    protected View.OnClickListener mClickListener;
    protected int mResource;
    private static final String TEXT_ICON_FILE_NAME = "messagebox_text_icon";
    private static final String IMAGE_ICON_FILE_NAME = "messagebox_image_icon";
    private static final String VIDEO_ICON_FILE_NAME = "messagebox_video_icon";
    private static final String AUDIO_ICON_FILE_NAME = "messagebox_audio_icon";
    private static final String ADVANCED_ICON_FILE_NAME = "messagebox_advanced_icon";
    
    public AOEMsgBoxAdapter(Context aContext, ArrayList<?> aData) {
        // Resource ids are resolved with the application context, while the inflater comes from
        // the context that was passed in.
        mContext = aContext.getApplicationContext();
        this.mData = aData;
        mLayoutInflater = (LayoutInflater) aContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mResource = AOEResourcesUtil.getLayoutId(mContext, "aoemsgbox_item");
    }
    
    private class MsgItemView {
        TextView mTitle;
        ImageView mIcon;
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, and AOEMessageBoxActivity relies on this to index its
        // own list on click.
        return position;
    }

    @Override
    public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
        View convertView = aConvertView;
        AOERichMessageData data = (AOERichMessageData) mData.get(aPosition);
        if (data != null) {
            MsgItemView view;
            if (aConvertView == null) {
                convertView = mLayoutInflater.inflate(mResource, null);
                view = new MsgItemView();
                view.mTitle = convertView.findViewById(AOEResourcesUtil.getId(
                        mContext, "txtAOEMessageTitle"));
                view.mIcon = convertView.findViewById(AOEResourcesUtil.getId(
                        mContext, "imgAOEMessageIcon"));
                convertView.setTag(view);
            } else {
                // Rows handed back for reuse were inflated by the branch above, so they always
                // carry a MsgItemView tag.
                view = (MsgItemView) convertView.getTag();
            }

            view.mTitle.setText(data.mMsgTitle);
            // Values 0, 1 and 2 pick the text, image and video icons; any other value, e.g. 3,
            // gets the advanced icon.
            if (data.mType == 0) {
                view.mIcon.setImageResource(AOEResourcesUtil.getDrawableId(mContext, TEXT_ICON_FILE_NAME));
            } else if (data.mType == 1) {
                view.mIcon.setImageResource(AOEResourcesUtil.getDrawableId(mContext, IMAGE_ICON_FILE_NAME));
            } else if (data.mType == 2) {
                view.mIcon.setImageResource(AOEResourcesUtil.getDrawableId(mContext, VIDEO_ICON_FILE_NAME));
            } else {
                view.mIcon.setImageResource(AOEResourcesUtil.getDrawableId(mContext, ADVANCED_ICON_FILE_NAME));
            }
        }
        return convertView;
    }
    
    /**
     * Returns null when the asset can't be opened; Drawable.createFromStream also gives null for
     * data it can't decode.
     */
    private Drawable getImageFromAssetsFile(String aFileName) {
        Drawable drawable = null;
        AssetManager am = mContext.getAssets();
        InputStream is;
        try {
            is = am.open(aFileName);
            drawable = Drawable.createFromStream(is, null);
            is.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
         
        return drawable;
    }
}
