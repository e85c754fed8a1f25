/*
 * Maps the devices child of an itemDirectory; both attributes are optional and stay null when the
 * reply omits them.
 */
package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * The devices element inside a directory item.
 */
@Root(strict = false)
public class itemDevices
{
    @Attribute(name = "devices", required = false)
    public String devices;

    @Attribute(name = "deviceAPI", required = false)
    public String deviceAPI;
}
