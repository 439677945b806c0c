package com.ralmevan.geclassifiedkit.model;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A full listing as the server returns it after a fetch, create, update or state change.
 */
public class Classified {

    @SerializedName("id")
    private int id;

    @SerializedName("category")
    private Category category;

    @SerializedName("title")
    private String title;

    @SerializedName("price")
    private int price;

    @SerializedName("currency_symbol")
    private String currencySymbol;

    @SerializedName("status")
    private int status;

    @SerializedName("status_description")
    private String statusDescription;

    @SerializedName("date_created")
    private Date dateCreated;

    @SerializedName("user")
    private DetailedUser user;

    public int getId() {
        return id;
    }

    public Category getCategory() {
        return category;
    }

    public String getTitle() {
        return title;
    }

    public int getPrice() {
        return price;
    }

    public String getCurrencySymbol() {
        return currencySymbol;
    }

    public int getStatus() {
        return status;
    }

    public String getStatusDescription() {
        return statusDescription;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public DetailedUser getUser() {
        return user;
    }
}
