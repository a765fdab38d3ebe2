/*
 * Plain data holder for a product category: fields are set through the constructor or the setters
 * and read back unchanged, with no validation, and toString gives the English name.
 */
package com.bralaria.pos.model;

/**
 * Product category with names in English, Sindhi and Urdu. An id of 0 marks a category that has
 * not been saved yet.
 */
public class Category {
    private int     id;
    private String  nameEn;
    private String  nameSd;
    private String  nameUr;
    /**
     * The colour is kept as given; nothing here checks its format.
     */
    private String  colorHex;
    private boolean active;
    private int     sortOrder;

    /**
     * Leaves every field at its default, so id is 0 and active is false until they are set.
     */
    public Category() {}

    public Category(int id, String nameEn, String nameSd, String nameUr, String colorHex,
                    boolean active, int sortOrder) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameSd = nameSd;
        this.nameUr = nameUr;
        this.colorHex = colorHex;
        this.active = active;
        this.sortOrder = sortOrder;
    }

    public int     getId()                    { return id; }
    public void    setId(int id)              { this.id = id; }

    public String  getNameEn()                { return nameEn; }
    public void    setNameEn(String n)        { this.nameEn = n; }

    public String  getNameSd()                { return nameSd; }
    public void    setNameSd(String n)        { this.nameSd = n; }

    public String  getNameUr()                { return nameUr; }
    public void    setNameUr(String n)        { this.nameUr = n; }

    public String  getColorHex()              { return colorHex; }
    public void    setColorHex(String c)      { this.colorHex = c; }

    public boolean isActive()                 { return active; }
    public void    setActive(boolean a)       { this.active = a; }

    /**
     * Only stored; this class does not sort anything by it.
     */
    public int     getSortOrder()             { return sortOrder; }
    public void    setSortOrder(int s)        { this.sortOrder = s; }

    /**
     * Anything that shows the object through toString shows the English name, or null when nameEn
     * is unset.
     */
    @Override
    public String toString() { return nameEn; }
}
