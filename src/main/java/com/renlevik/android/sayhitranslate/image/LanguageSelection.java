/*
 * Holds a list of language items and the position of the chosen one, which starts at 0. The index
 * is not checked when it is set, so getSelectedItem throws if items is null or the index lies
 * outside the list.
 */
package com.renlevik.android.sayhitranslate.image;

import java.util.List;

// A list of language items and the index of the selected one.
public class LanguageSelection {

    private List<LanguageItem> items;
    private int selectedIndex = 0;

    public List<LanguageItem> getItems() {
        return items;
    }

    public LanguageItem getSelectedItem() {
        return items.get(selectedIndex);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setItems(List<LanguageItem> items) {
        this.items = items;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

}
