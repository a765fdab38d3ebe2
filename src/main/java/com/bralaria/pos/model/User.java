package com.bralaria.pos.model;

/**
 * Application user. role holds the role name (such as "ADMIN"); roleId links to the roles table
 * and is 0 when no role row is assigned, in which case the name alone decides access.
 */
public class User {
    private int     id;
    private String  username;
    private String  passwordHash;
    private String  fullName;
    private String  email;
    private String  role;
    /**
     * A primitive int, so "no role row" is 0 and never null. role can still hold a name then.
     */
    private int     roleId;
    /**
     * A primitive boolean, so a User built without setActive starts inactive.
     */
    private boolean active;

    public int     getId()                        { return id; }
    public void    setId(int id)                  { this.id = id; }

    public String  getUsername()                  { return username; }
    public void    setUsername(String u)          { this.username = u; }

    /**
     * The user dialog sets the newly typed password here and leaves it unchanged when the field is
     * left blank.
     */
    public String  getPasswordHash()              { return passwordHash; }
    public void    setPasswordHash(String h)      { this.passwordHash = h; }

    public String  getFullName()                  { return fullName; }
    public void    setFullName(String n)          { this.fullName = n; }

    public String  getEmail()                     { return email; }
    public void    setEmail(String e)             { this.email = e; }

    public String  getRole()                      { return role; }
    public void    setRole(String r)              { this.role = r; }

    public int     getRoleId()                    { return roleId; }
    public void    setRoleId(int r)               { this.roleId = r; }

    public boolean isActive()                     { return active; }
    public void    setActive(boolean a)           { this.active = a; }
}
