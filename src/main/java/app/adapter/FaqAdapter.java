/*
 * Exposes a list of Faq objects to an expandable list: the groups are the questions, and the
 * single child of each group is its answer text, which getChildView renders from HTML. Both view
 * methods reuse convertView when one is given, so a call only rewrites the text.
 */
package app.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import app.config.Faq;

import web.id.isipulsa.appkita.R;

/**
 * FAQ list: each question is a group whose one child is its answer.
 */
public class FaqAdapter extends BaseExpandableListAdapter {
    private final ArrayList<Faq> faqs;

    public FaqAdapter(ArrayList<Faq> faqs) {
        // The list is kept by reference, not copied.
        this.faqs = faqs;
    }

    @Override
    public int getGroupCount() {
        return faqs.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Faq getGroup(int groupPosition) {
        return faqs.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return faqs.get(groupPosition).getContent();
    }

    @Override
    public long getGroupId(int groupPosition) {
        // hasStableIds returns true, so these ids need to be unique per question for the list to
        // keep expanded groups on the right question.
        return faqs.get(groupPosition).getId();
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Every group has exactly one child, so this is always 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_group_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.title)).setText(getGroup(groupPosition).getTitle());
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.faq_child_item, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.content)).setText(Html.fromHtml(getChild(groupPosition, childPosition)));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Answers are display-only, so tapping one does nothing.
        return false;
    }
}
