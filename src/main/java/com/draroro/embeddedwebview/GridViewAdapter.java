/*
 * Feeds the drawer's GridView from a list of names: each cell reuses a recycled view when it can,
 * then sets its icon and caption from its position.
 */
package com.draroro.embeddedwebview;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * The drawer grid: cell i shows MainActivity.ICO_RES[i] over its name; cells past the last icon
 * (the host's projects) all show the last one.
 */
public class GridViewAdapter extends BaseAdapter {
    /**
     * This is the caller's list itself, not a copy, and getCount, getItem and getView all read it
     * directly.
     */
    private final List<String> datas;

    public GridViewAdapter(List<String> datas) {
        this.datas = datas;
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public Object getItem(int position) {
        return datas.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new cell is inflated only when the grid has no recycled one to reuse. Passing false
        // for attach lets the GridView add the view itself.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_item, parent, false);
        }
        // The index is clamped to the last entry. If ICO_RES held 5 icons, position 6 would use
        // min(6, 4) = 4.
        int icon = MainActivity.ICO_RES[Math.min(position, MainActivity.ICO_RES.length - 1)];
        ((ImageView) convertView.findViewById(R.id.grid_icon)).setImageResource(icon);
        ((TextView) convertView.findViewById(R.id.grid_name)).setText(datas.get(position));
        return convertView;
    }
}
