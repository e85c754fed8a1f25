/*
 * Backs an expandable list of groups that are names and children that are the strings a map keeps
 * under each name. Counts and lookups go through children(), which turns a group position into its
 * name in groupList and then into that name's list in collection. Rows reuse the recycled view
 * when one is given, else inflate the platform's one-line layouts, and write the item's toString()
 * into text1.
 */
package com.torleza.vertilincres.residences.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Groups are the classified category names; the children of a group are the classified IDs kept
 * for that category in the collection. A category with no entry in the collection has no children.
 */
public class MyExpandableListAdapter extends BaseExpandableListAdapter {

    /**
     * The list and map are kept by reference, so the caller's later changes show when the list
     * view next queries the adapter.
     */
    private Context context;
    private List<String> groupList;
    private Map<String, List<String>> collection;

    public MyExpandableListAdapter(Context context, List<String> groupList, Map<String, List<String>> collection) {
        this.context = context;
        this.groupList = groupList;
        this.collection = collection;
    }

    /**
     * A name missing from the map gives an immutable empty list: the count is 0, and getChild on
     * it throws IndexOutOfBoundsException, not NullPointerException.
     */
    private List<String> children(int groupPosition) {
        List<String> list = collection.get(groupList.get(groupPosition));
        if (list == null) {
            return Collections.emptyList();
        }
        return list;
    }

    @Override
    public int getGroupCount() {
        return groupList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return children(groupPosition).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groupList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children(groupPosition).get(childPosition);
    }

    /**
     * Ids are bare positions, which is why hasStableIds answers false.
     */
    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row of the same kind arrives as convertView; inflating only when it is null
        // avoids a new view per scrolled row.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getGroup(groupPosition).toString());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        TextView text = (TextView) convertView.findViewById(android.R.id.text1);
        text.setText(getChild(groupPosition, childPosition).toString());
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
