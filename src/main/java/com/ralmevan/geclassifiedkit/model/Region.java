/*
 * Gson-mapped region holding its name, the cities it contains and its country; the cities list is
 * null when the JSON omits it.
 */
package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Region {

    @SerializedName("name")
    private String name;

    @SerializedName("cities")
    private List<City> cities;

    @SerializedName("country")
    private Country country;

    public String getName() {
        return name;
    }

    public List<City> getCities() {
        return cities;
    }

    public Country getCountry() {
        return country;
    }
}
