package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Reply of getUserDirectoryFavorites / setUserDirectoryFavorites; also read as the plain
 * "success" reply of setKeyLog and updateBatteryStatus.
 */
@Root(strict = false)
public class mainDirectoryFavority
{
    @Attribute(name = "success")
    public int success;

    // ids in brackets, for example "[12][7][5]"
    @Attribute(name = "favorites", required = false)
    public String favorites;
}
