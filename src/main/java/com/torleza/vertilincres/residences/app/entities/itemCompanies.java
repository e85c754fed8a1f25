/*
 * Maps one company element of the marketplace feed, held in mainMarket.itemC. Each attribute fills
 * a String field and stays null when absent. The promotion elements nested directly in the company
 * fill itemP. strict = false lets attributes and elements with no field pass without an error.
 */
package com.torleza.vertilincres.residences.app.entities;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemCompanies
{
    @Attribute(name = "companyID", required = false)
    public String companyID;

    @Attribute(name = "companyName", required = false)
    public String companyName;

    // absolute URL of the logo
    @Attribute(name = "logo", required = false)
    public String logo;

    @Attribute(name = "address", required = false)
    public String address;

    @Attribute(name = "zipCode", required = false)
    public String zipCode;

    @Attribute(name = "telephone", required = false)
    public String telephone;

    @Attribute(name = "website", required = false)
    public String website;

    @Attribute(name = "owner", required = false)
    public String owner;

    @Attribute(name = "companyTags", required = false)
    public String companyTags;

    /**
     * Inline list with no wrapper element, each promotion element parsed into an itemPromotion;
     * with required = false it is left null when the company has none, so check it before
     * iterating.
     */
    @ElementList(inline = true, entry = "promotion", required = false)
    public List<itemPromotion> itemP;
}
