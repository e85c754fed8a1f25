package com.torleza.vertilincres.residences.app.entities;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;

import java.util.HashMap;
import java.util.Map;

/**
 * Reply of AuthService.getSession: the resident's data and the community's settings, by name.
 */
@Root(strict = false)
public class session
{
    @Attribute
    public int success;

    @ElementMap(entry = "setting", key = "name", attribute = true, inline = true, required = false)
    public Map<String, String> settings = new HashMap<>();
}
