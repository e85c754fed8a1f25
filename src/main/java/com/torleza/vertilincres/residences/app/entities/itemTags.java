/*
 * Maps one tag element of the marketplace feed into mainMarket.itemT; both attributes stay null
 * when absent.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class itemTags
{
    @Attribute(name = "tagID", required = false)
    public String tagID;

    @Attribute(name = "tag", required = false)
    public String tag;
}
