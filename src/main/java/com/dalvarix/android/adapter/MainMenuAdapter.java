/*
 * Binds menu items to rows of the list_item_main_menu layout, showing each item's title string
 * resource and icon resource. A holder stored in the view tag lets recycled rows skip the view
 * lookups.
 */
package com.dalvarix.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalvarix.android.menu.MenuItem;
import com.prosegur.android.R;

import java.util.List;

/**
 * Overided ArrayAdapter class to customize the menu items by using the provided
 * Menu Items Classes.
 *
 */
public class MainMenuAdapter extends ArrayAdapter<MenuItem> {
    private LayoutInflater inflater;
    private Context context;
    /**
     * The same list reference given to ArrayAdapter; getView reads items from it directly.
     */
    private List<MenuItem> items;
    private int layoutRes;

    public MainMenuAdapter(Context context, int layoutRes, List<MenuItem> items) {

        super(context, layoutRes, items);
        this.layoutRes = layoutRes;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.items = items;
    }

    private class MenuViewHolder {
        public TextView title;
        public ImageView icon;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        MenuItem item = items.get(position);

        if (convertView == null) {
            // Inflated without a parent, so no layout params from the list are applied to the row
            // root.
            convertView = inflater.inflate(R.layout.list_item_main_menu, null);
            MenuViewHolder holder = new MenuViewHolder();

            holder.icon = (ImageView) convertView.findViewById(R.id.menu_image);
            holder.title = (TextView) convertView.findViewById(R.id.txtTitle);

            convertView.setTag(holder);
        }

        MenuViewHolder holder = (MenuViewHolder) convertView.getTag();
        // Both the title and the icon come from resource ids held on the menu item.
        holder.title.setText(context.getResources().getString(item.getTitleRes()));
        holder.icon.setImageResource(item.getIconRes());

        return convertView;

    }
}
