/*
 * Root of the directory reply: the required success attribute plus the item elements sitting
 * straight under the root, each parsed into an itemDirectory.
 */
package com.torleza.vertilincres.residences.app.entities;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Reply of system/getResidentsDirectory.aspx: one item per resident.
 */
@Root(strict = false)
public class mainDirectory
{
    @Attribute(name = "success")
    public int success;

    /**
     * Left null, not empty, when the reply holds no item element.
     */
    @ElementList(inline = true, entry = "item", required = false)
    public List<itemDirectory> item;
}
