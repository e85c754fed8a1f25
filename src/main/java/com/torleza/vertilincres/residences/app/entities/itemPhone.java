/*
 * Maps one item element of the phone numbers reply into mainMyphone.item; both attributes stay
 * null when missing.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemPhone
{
    // phone kind, "1" to "4"
    @Attribute(name = "id", required = false)
    public String id;

    @Attribute(name = "phone", required = false)
    public String phone;
}
