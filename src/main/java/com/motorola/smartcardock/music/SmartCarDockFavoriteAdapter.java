/*
 * Presents stations from a Cursor as list rows, each showing the station name and bit rate, and
 * returns a row's fields as a Bundle. getItem and getView both move the shared cursor to the
 * requested position before reading. As a result, after any call the cursor sits on the last row
 * asked for.
 */
package com.motorola.smartcardock.music;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.motorola.smartcardock.R;

final class SmartCarDockFavoriteAdapter extends BaseAdapter {

     int playbackMode;

    LayoutInflater mInflator = null;
    Cursor mC = null;
    int mLayout = 0;
    private static final String IRADIO_ID = "station_id";
    private static final String IRADIO_NAME = "name";
    private static final String IRADIO_DESC = "desc";
    private static final String IRADIO_URL = "station_url";
    private static final String IRADIO_STATION_BITRATE = "bitRate";

    public SmartCarDockFavoriteAdapter(Context context, int layout, Cursor c,
            int type) {
        mInflator = LayoutInflater.from(context);
        mC = c;
        mLayout = layout;
        playbackMode = type;
    }

    public int getCount() {
        return mC.getCount();
    }

    /**
     * Copies id, name, description and URL into a Bundle keyed by the same column names, so
     * callers read it back with these constants. The bit rate is not copied.
     */
    public Object getItem(int position) {
        Bundle metaMap = new Bundle();
        int index;

        mC.moveToPosition(position);
        index = mC.getColumnIndex(IRADIO_ID);
        metaMap.putString(IRADIO_ID, mC.getString(index));

        index = mC.getColumnIndex(IRADIO_NAME);
        metaMap.putString(IRADIO_NAME, mC.getString(index));

        index = mC.getColumnIndex(IRADIO_DESC);
        metaMap.putString(IRADIO_DESC, mC.getString(index));

        index = mC.getColumnIndex(IRADIO_URL);
        metaMap.putString(IRADIO_URL, mC.getString(index));

        return metaMap;
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        // A fresh row is inflated on every call and convertView is not reused.
        View view = mInflator.inflate(mLayout, null);

        TextView tv = null;

        mC.moveToPosition(position);

        tv = (TextView) view.findViewById(R.id.station_name);
        tv.setText(mC.getString(mC.getColumnIndex(IRADIO_NAME)));

        tv = (TextView) view.findViewById(R.id.station_bitrate);
        // Example: a bitRate value of 128 is shown as "128 kbps".
        tv.setText(mC.getString(mC.getColumnIndex(IRADIO_STATION_BITRATE))
                + " kbps");

        return view;
    }

}
