package com.bralaria.pos.model;

import java.util.HashMap;
import java.util.Map;

/**
 * A user role with its granted permissions. Role names are stored uppercase, such as "ADMIN" or
 * "STORE_MANAGER". System roles are the built-in ones and cannot be removed.
 */
public class Role {
    private int     id;
    /**
     * Stored and returned as given; nothing here changes the case.
     */
    private String  name;
    private String  description;
    private boolean system;
    private boolean active;
    /**
     * Permission key to granted flag, as loaded for this role. Never null; a key with no entry is
     * not granted.
     */
    private Map<String, Boolean> permissions = new HashMap<>();

    public int     getId()                       { return id; }
    public void    setId(int id)                 { this.id = id; }

    public String  getName()                     { return name; }
    public void    setName(String n)             { this.name = n; }

    public String  getDescription()              { return description; }
    public void    setDescription(String d)      { this.description = d; }

    public boolean isSystem()                    { return system; }
    public void    setSystem(boolean s)          { this.system = s; }

    public boolean isActive()                    { return active; }
    public void    setActive(boolean a)          { this.active = a; }

    /** A null map is replaced with an empty one, so hasPermission needs no null check. */
    public void setPermissions(Map<String, Boolean> p) { this.permissions = p != null ? p : new HashMap<>(); }

    /** True only if the key is present and granted. */
    public boolean hasPermission(String key) {
        // Boolean.TRUE.equals treats a missing key, a stored null and a stored false all as not
        // granted. Unboxing the looked-up value directly would throw on a missing key.
        return Boolean.TRUE.equals(permissions.get(key));
    }

    /**
     * Shows the role by name; a null name gives null.
     */
    @Override
    public String toString() { return name; }
}
