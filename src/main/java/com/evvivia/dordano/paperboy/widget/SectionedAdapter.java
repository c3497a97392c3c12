package com.evvivia.dordano.paperboy.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * A list adapter made of captioned sections: each section is a header row, made by
 * {@link #getHeaderView}, followed by the rows of the section's own adapter.
 * A list with one section of one item thus has two rows, the item at position 1.
 */
public abstract class SectionedAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final List<Section> sections = new ArrayList<Section>();

    /**
     * Makes the header row of a section.
     *
     * @param caption the section's caption
     * @param index the section's index
     */
    protected abstract View getHeaderView(String caption, int index, View convertView, ViewGroup parent);

    /** Appends a section showing the rows of the given adapter under the caption. */
    public void addSection(String caption, Adapter adapter) {
        sections.add(new Section(caption, adapter));
    }

    /** @return the section at the given index (not list position) */
    public Section getSection(int index) {
        return sections.get(index);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Section section : sections) {
            total += section.adapter.getCount() + 1;
        }
        return total;
    }

    /**
     * @return the {@link Section} at a header position, the section adapter's item at
     *         any other position
     */
    @Override
    public Object getItem(int position) {
        for (Section section : sections) {
            if (position == 0) {
                return section;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1; // the headers
        for (Section section : sections) {
            total += section.adapter.getViewTypeCount();
        }
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int typeOffset = TYPE_SECTION_HEADER + 1;
        for (Section section : sections) {
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                int type = section.adapter.getItemViewType(position - 1);
                return type < 0 ? type : typeOffset + type;
            }
            position -= size;
            typeOffset += section.adapter.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /** Headers are not clickable. */
    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int sectionIndex = 0;
        for (Section section : sections) {
            if (position == 0) {
                return getHeaderView(section.caption, sectionIndex, convertView, parent);
            }
            int size = section.adapter.getCount() + 1;
            if (position < size) {
                return section.adapter.getView(position - 1, convertView, parent);
            }
            position -= size;
            sectionIndex++;
        }
        return null;
    }

    /** A captioned section; its adapter may be replaced to change its rows. */
    public static class Section {
        public final String caption;
        public Adapter adapter;

        Section(String caption, Adapter adapter) {
            this.caption = caption;
            this.adapter = adapter;
        }
    }
}
