package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reply of system/setMobileDevice.aspx: the device id the server keeps for this device.
 */
@Root(strict = false)
public class setMobileDevice
{
    @Attribute(name = "success")
    public String success;

    @Attribute(name = "deviceID", required = false)
    public String deviceID;
}
