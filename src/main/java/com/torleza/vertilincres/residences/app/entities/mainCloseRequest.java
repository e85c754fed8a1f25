/*
 * success is a required attribute, so a reply without it fails to parse instead of defaulting to
 * zero.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reply of setResidentsDirectory / deleteResidentsDirectory.
 */
@Root(strict = false)
public class mainCloseRequest
{
    @Attribute(name = "success")
    public int success;
}
