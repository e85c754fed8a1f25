package com.torleza.vertilincres.residences.app.util;

public final class AppUtils
{
}
