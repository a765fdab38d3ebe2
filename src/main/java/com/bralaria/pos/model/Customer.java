/*
 * Mutable record of a customer and their credit account: getters and setters move values in and
 * out with no checks or derived values, and toString gives the name for display.
 */
package com.bralaria.pos.model;

/**
 * Customer with a credit (khata) account. creditBalance is the amount the customer owes; a
 * creditLimit of 0 means no limit is set.
 */
public class Customer {
    private int     id;
    private String  name;
    private String  phone;
    private String  address;
    /**
     * Nothing here keeps the balance under the limit; the setters accept any pair of values.
     */
    private double  creditLimit;
    /**
     * Held as a double in currency units, with no rounding applied by this class.
     */
    private double  creditBalance;
    private String  notes;
    /**
     * A new instance starts inactive, because the field stays false until setActive is called.
     */
    private boolean active;
    /**
     * The id of the creating user has only a setter here, so callers read the creator through
     * createdByName.
     */
    private int     createdBy;
    /**
     * Timestamps are kept as strings, as supplied, with no parsing here.
     */
    private String  createdAt;
    /**
     * Same pattern as createdBy: the id is set here, while updatedByName is what the getters
     * expose.
     */
    private int     updatedBy;
    private String  updatedAt;
    private String  createdByName;
    private String  updatedByName;

    public int     getId()                         { return id; }
    public void    setId(int id)                   { this.id = id; }

    public String  getName()                       { return name; }
    public void    setName(String n)               { this.name = n; }

    public String  getPhone()                      { return phone; }
    public void    setPhone(String p)              { this.phone = p; }

    public String  getAddress()                    { return address; }
    public void    setAddress(String a)            { this.address = a; }

    public double  getCreditLimit()                { return creditLimit; }
    public void    setCreditLimit(double l)        { this.creditLimit = l; }

    public double  getCreditBalance()              { return creditBalance; }
    public void    setCreditBalance(double b)      { this.creditBalance = b; }

    public String  getNotes()                      { return notes; }
    public void    setNotes(String n)              { this.notes = n; }

    public boolean isActive()                      { return active; }
    public void    setActive(boolean a)            { this.active = a; }

    public void    setCreatedBy(int c)             { this.createdBy = c; }

    public String  getCreatedAt()                  { return createdAt; }
    public void    setCreatedAt(String c)          { this.createdAt = c; }

    public void    setUpdatedBy(int u)             { this.updatedBy = u; }

    public String  getUpdatedAt()                  { return updatedAt; }
    public void    setUpdatedAt(String u)          { this.updatedAt = u; }

    public String  getCreatedByName()              { return createdByName; }
    public void    setCreatedByName(String n)      { this.createdByName = n; }

    public String  getUpdatedByName()              { return updatedByName; }
    public void    setUpdatedByName(String n)      { this.updatedByName = n; }

    /**
     * Returns the name, which is null until setName is called.
     */
    @Override
    public String toString() { return name; }
}
