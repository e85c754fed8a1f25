/*
 * Maps one promotion element nested in a company of the marketplace feed, collected into
 * itemCompanies.itemP. Every attribute is optional and read as raw text with no conversion or
 * validation, so parsing any value falls to the caller, and an absent attribute leaves its field
 * null.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemPromotion
{
    @Attribute(name = "promotionID", required = false)
    public String promotionID;

    @Attribute(name = "typeID", required = false)
    public String typeID;

    @Attribute(name = "from", required = false)
    public String from;

    @Attribute(name = "datePlaced", required = false)
    public String datePlaced;

    @Attribute(name = "until", required = false)
    public String until;

    @Attribute(name = "promotionName", required = false)
    public String promotionName;

    @Attribute(name = "type", required = false)
    public String type;

    @Attribute(name = "discount", required = false)
    public String discount;

    @Attribute(name = "condition", required = false)
    public String condition;

    @Attribute(name = "additionalInformation", required = false)
    public String additionalInformation;

    @Attribute(name = "link", required = false)
    public String link;
}
