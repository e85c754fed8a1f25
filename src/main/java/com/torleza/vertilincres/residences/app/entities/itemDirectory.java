/*
 * Maps one item element of the residents directory reply, collected into mainDirectory.item. Every
 * attribute arrives as a String with no conversion and stays null when absent, so any parsing
 * falls to the caller. The nested devices element becomes an itemDevices object rather than a
 * String.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemDirectory
{
    @Attribute(name = "directoryID", required = false)
    public String directoryID;

    @Attribute(name = "userID", required = false)
    public String userID;

    @Attribute(name = "calls", required = false)
    public String calls;

    @Attribute(name = "msg", required = false)
    public String msg;

    @Attribute(name = "shareResidence", required = false)
    public String shareResidence;

    @Attribute(name = "shareEmail", required = false)
    public String shareEmail;

    @Attribute(name = "shareTelephone", required = false)
    public String shareTelephone;

    @Attribute(name = "shareCellPhone", required = false)
    public String shareCellPhone;

    @Attribute(name = "fullName", required = false)
    public String fullName;

    @Attribute(name = "residence", required = false)
    public String residence;

    @Attribute(name = "phone", required = false)
    public String phone;

    /**
     * A child element, not an attribute; null when the item carries no devices element.
     */
    @Element(name = "devices", required = false)
    public itemDevices devices;
}
