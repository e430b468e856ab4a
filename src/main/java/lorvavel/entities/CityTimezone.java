/*
 * Plain data for one city and its time zone, filled from a table row or copied field by field by
 * the copy constructor. CityTimezoneView builds on that constructor to add a formatted hour.
 */
package lorvavel.entities;

/**
 * A row of the CityTimezone table; the city is stored in its name column.
 */
public class CityTimezone {
    private int id;
    private String city;
    /**
     * A java.util.TimeZone id.
     */
    private String timezone;
    private String area;
    private String country;
    private int orderCity;

    /**
     * Lets callers build an empty instance and then set the fields one by one, as when reading a
     * row.
     */
    public CityTimezone() {
    }

    /**
     * Every field is a primitive or an immutable String, so the copy shares nothing mutable with
     * the source. A field added to this class must be copied here too, or every CityTimezoneView
     * built from it will lose that field.
     */
    public CityTimezone(CityTimezone cityTimezone) {
        this.id = cityTimezone.id;
        this.city = cityTimezone.city;
        this.timezone = cityTimezone.timezone;
        this.area = cityTimezone.area;
        this.country = cityTimezone.country;
        this.orderCity = cityTimezone.orderCity;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public String getArea() {
        return area;
    }

    public void setArea(String area) {
        this.area = area;
    }

    public String getCountry() {
        return country;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public int getOrderCity() {
        return orderCity;
    }

    public void setOrderCity(int orderCity) {
        this.orderCity = orderCity;
    }
}
