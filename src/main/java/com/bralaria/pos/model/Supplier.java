/*
 * Holds a supplier's contact details, an active flag, a stored ledger balance and audit fields.
 * The class computes nothing: the ledger balance is whatever value was last set. toString returns
 * the name, so a Supplier can be displayed directly wherever its text form is used.
 */
package com.bralaria.pos.model;

/**
 * Supplier with a ledger (khata) account. ledgerBalance is the running balance of the supplier
 * ledger as stored on the supplier row.
 */
public class Supplier {
    private int     id;
    private String  name;
    private String  phone;
    private String  email;
    private String  address;
    private String  contactPerson;
    private String  notes;
    /**
     * As a primitive boolean, active defaults to false, so a Supplier made with the no-arg
     * constructor is inactive until setActive(true).
     */
    private boolean active;
    /**
     * ledgerBalance defaults to 0 and is never derived from transactions here; callers must set it
     * from the stored row.
     */
    private double  ledgerBalance;
    private int     createdBy;
    private String  createdAt;
    private int     updatedBy;
    private String  updatedAt;
    private String  createdByName;
    private String  updatedByName;

    /**
     * Leaves every field at its default: Strings null, ids 0, balance 0 and active false.
     */
    public Supplier() {}

    /**
     * Sets only the id, contact fields and the active flag; notes, ledgerBalance and all audit
     * fields keep their defaults.
     */
    public Supplier(int id, String name, String phone, String email, String address,
                    String contactPerson, boolean active) {
        this.id = id;
        this.name = name;
        this.phone = phone;
        this.email = email;
        this.address = address;
        this.contactPerson = contactPerson;
        this.active = active;
    }

    public int     getId()                         { return id; }
    public void    setId(int id)                   { this.id = id; }

    public String  getName()                       { return name; }
    public void    setName(String n)               { this.name = n; }

    public String  getPhone()                      { return phone; }
    public void    setPhone(String p)              { this.phone = p; }

    public String  getEmail()                      { return email; }
    public void    setEmail(String e)              { this.email = e; }

    public String  getAddress()                    { return address; }
    public void    setAddress(String a)            { this.address = a; }

    public String  getContactPerson()              { return contactPerson; }
    public void    setContactPerson(String c)      { this.contactPerson = c; }

    public String  getNotes()                      { return notes; }
    public void    setNotes(String n)              { this.notes = n; }

    public boolean isActive()                      { return active; }
    public void    setActive(boolean a)            { this.active = a; }

    public double  getLedgerBalance()              { return ledgerBalance; }
    public void    setLedgerBalance(double b)      { this.ledgerBalance = b; }

    /**
     * createdBy and updatedBy can be set but have no getters, so they cannot be read back through
     * this class.
     */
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
     * Returns the name as stored, so it is null when no name was set; string concatenation then
     * shows the text "null".
     */
    @Override
    public String toString() { return name; }
}
