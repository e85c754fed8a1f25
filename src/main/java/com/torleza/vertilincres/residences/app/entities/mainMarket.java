package com.torleza.vertilincres.residences.app.entities;

import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Reply of the marketplace feed: the tags and the companies with their promotions.
 */
@Root(strict = false)
public class mainMarket
{
    @ElementList(inline = true, entry = "tag", required = false)
    public List<itemTags> itemT;

    @ElementList(inline = true, entry = "company", required = false)
    public List<itemCompanies> itemC;
}
