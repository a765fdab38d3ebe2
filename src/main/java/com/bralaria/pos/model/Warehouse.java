/*
 * Plain bean for one stock location holding id, display name, active flag, sort position and
 * creation timestamp. The four-argument constructor leaves createdAt null.
 */
package com.bralaria.pos.model;

/**
 * Stock location. Warehouse id 1 is the default Shop location and is never deleted.
 */
public class Warehouse {
    private int     id;
    private String  name;
    private boolean active;
    private int     sortOrder;
    private String  createdAt;

    public Warehouse() {}

    public Warehouse(int id, String name, boolean active, int sortOrder) {
        this.id = id;
        this.name = name;
        this.active = active;
        this.sortOrder = sortOrder;
    }

    public int     getId()                  { return id; }
    public void    setId(int id)            { this.id = id; }

    public String  getName()                { return name; }
    public void    setName(String n)        { this.name = n; }

    public boolean isActive()               { return active; }
    public void    setActive(boolean a)     { this.active = a; }

    public int     getSortOrder()           { return sortOrder; }
    public void    setSortOrder(int s)      { this.sortOrder = s; }

    public String  getCreatedAt()           { return createdAt; }
    public void    setCreatedAt(String c)   { this.createdAt = c; }

    /**
     * Returns the bare name, so a combo box or list of Warehouse objects shows the location name
     * directly. A warehouse with no name yields null.
     */
    @Override
    public String toString() { return name; }
}
