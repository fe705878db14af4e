/*
 * Plain data row for the drawer: an id, name, subtitle, size, type code and selected flag, set
 * through setters and read back by getters. DrawerAdapter reads isSelected to choose each row's
 * style.
 */
package com.talvivan.inbox.adapter;

public class ListItem {

    /**
     * Boxed Long, so it stays null until setId is called, unlike the int fields, which start at 0.
     */
    private Long id;

    private String name;

    private int size;

    private String  subtitle;

    private int type;

    private boolean selected;


    public Long getId() {
        return id;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public int getSize() {
        return size;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setType(int type) {
        this.type = type;
    }

    // The position is not stored.
    public void setPosition(int position) {
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(int size) {
        this.size = size;
    }
}
